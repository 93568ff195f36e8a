/*
 * Robolectric tests for the account screens, run against the stub server set up in AppTest. They
 * cover logging in from the home screen's tab and from the separate Login activity, signing up
 * with a picked and cropped photo, cropping on its own, recovering a password, editing the profile
 * and using the settings tab. Each test drives the views directly and waits with waitUntil for
 * background requests. It then checks the "profile" preferences, toasts, dialogs and started
 * intents, along with the accounts, mails and files the server stores.
 */
package pt.galmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pt.galmelia.login.ActivityLogin;
import pt.galmelia.profile.ActivityProfile;
import pt.galmelia.settings.ActivitySettings;
import pt.galmelia.tools.ActivityCropPhoto;
import pt.galmelia.tools.ActivityRecorverPassword;
import pt.galmelia.tools.ActivityRegister;
import pt.galmelia.tools.Login;

import stub.GalmeliaServer;

public class AccountTest extends AppTest {

    @Test public void logInFromTheProfileTab() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No "nome" is stored yet, so the home screen's tab holds the login fragment.
        ActivityLogin login = (ActivityLogin) tab(home);
        login.emailField.setText("ana@example.com");
        login.passwordField.setText("secret");
        home.findViewById(R.id.login).performClick();

        // The request runs off the main thread, so the test idles the looper until the uid
        // arrives.
        waitUntil(() -> prefs().contains("uid"));
        assertEquals(ana.uid, prefs().getString("uid", null));
        assertEquals("Ana", prefs().getString("nome", null));
        // The country is the one account() sent at sign-up, read back from the server's log-in
        // reply.
        assertEquals("Portugal", prefs().getString("pais", null));
        assertEquals("secret", prefs().getString("pass", null));
        assertFalse(prefs().getString("image", "").isEmpty());
        // The home screen finishes and starts a fresh MainActivity, whose onCreate then reads the
        // stored name.
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logInRefusesWrongPasswordUnconfirmedAccountAndEmptyField() throws Exception {
        account("Ana", "ana@example.com", "911111111");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityLogin login = (ActivityLogin) tab(home);

        login.emailField.setText("ana@example.com");
        home.findViewById(R.id.login).performClick();
        // Only the email is filled, so no loading dialog may appear.
        assertNull("nothing is sent with an empty field", dialogText());

        login.passwordField.setText("wrong");
        home.findViewById(R.id.login).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // A wrong password produces a toast rather than a dialog.
        assertEquals(home.getString(R.string.emailorpasswordwrong), ShadowToast.getTextOfLatestToast());

        // Marking the stored account as unconfirmed makes the right password fail with the
        // verify-email dialog, and no uid is stored.
        server.accounts.get(0).confirmed = false;
        login.passwordField.setText("secret");
        home.findViewById(R.id.login).performClick();
        waitUntil(() -> home.getString(R.string.verifyemailaccount).equals(dialogText()));
        assertFalse(prefs().contains("uid"));

        home.findViewById(R.id.register).performClick();
        // The register and forgot-password links start their own activities, which are checked in
        // the order they were started.
        assertEquals(ActivityRegister.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.forgotpassword).performClick();
        assertEquals(ActivityRecorverPassword.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void logInScreenAlsoStoresThePin() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        // The separate Login activity, unlike the tab, is also expected to store the account's
        // pin.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.emailField.setText("ana@example.com");
        login.passwordField.setText("secret");
        login.loginButton.performClick();

        waitUntil(() -> prefs().contains("pin"));
        assertEquals(ana.pin, prefs().getString("pin", null));
        assertEquals("Ana", prefs().getString("nome", null));
        assertTrue(login.isFinishing());
    }

    @Test public void signUpWithACroppedPhoto() throws Exception {
        // With the permission already granted, the photo click opens the picker at once instead of
        // asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        register.profileImage.performClick();
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a 600x400 JPEG as the picked file; the register screen answers by starting the
        // crop activity for a result.
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(600, 400))));

        Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
        ActivityCropPhoto cropper = Robolectric.buildActivity(ActivityCropPhoto.class, crop).setup().get();
        // The save button shows only once the cropper has loaded the picture in the background.
        waitUntil(() -> cropper.saveButton.getVisibility() == View.VISIBLE);
        cropper.saveButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(register).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The cropped picture comes back through the static cachedBitmap, not inside the result
        // intent.
        assertSame(MainActivity.cachedBitmap, register.photoBitmap);

        register.nameInput.setText("Rui");
        register.surnameInput.setText("Costa");
        register.passwordInput.setText("secret");
        register.emailInput.setText("rui@example.com");
        register.phoneInput.setText("922222222");
        register.addressInput.setText("Rua 2");
        register.postalInput.setText("4000-001");
        register.cityInput.setText("Porto");
        // Position 1 is expected to be Portugal, as the assertion on the stored account shows.
        register.countrySpinner.setSelection(1);
        register.saveButton.performClick();

        waitUntil(() -> register.getString(R.string.verifyemailaccount).equals(dialogText()));
        assertEquals(register.getString(R.string.datasaved), ShadowToast.getTextOfLatestToast());
        GalmeliaServer.Account rui = server.accounts.get(0);
        assertEquals("Porto", rui.cidade);
        assertEquals("Portugal", rui.pais);
        // The server keeps the sign-up photo in its data folder, in a file under profiles named
        // after the uid.
        assertTrue(new File(server.data, "profiles/" + rui.uid + ".jpg").length() > 0);
        assertTrue(server.mails.get(0).startsWith("mail to rui@example.com"));

        // OK on the verify dialog sets the static flag that the home screen reads on its next
        // resume, then closes the register screen.
        clickInDialog(R.id.ok);
        assertTrue(MainActivity.openProfileOnResume);
        assertTrue(register.isFinishing());
    }

    /**
     * The checks run in order: the photo first, then the text fields, then the country, and only
     * then the server's test for an email already in use.
     */
    @Test public void signUpNeedsPhotoFieldsAndAFreeEmail() throws Exception {
        account("Ana", "ana@example.com", "911111111");
        ActivityRegister register = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        register.saveButton.performClick();
        assertEquals(register.getString(R.string.inputphoto), ShadowToast.getTextOfLatestToast());

        // Setting photoBitmap directly skips the picker and the cropper.
        register.photoBitmap = photo(50, 50, 0xff000000);
        register.saveButton.performClick();
        assertEquals(register.getString(R.string.fillallfields), ShadowToast.getTextOfLatestToast());

        for (android.widget.EditText field : new android.widget.EditText[] {register.nameInput, register.surnameInput,
                register.passwordInput, register.phoneInput, register.addressInput, register.postalInput, register.cityInput}) {
            field.setText("x");
        }
        register.emailInput.setText("ana@example.com");
        register.saveButton.performClick();
        // Every field is filled, but the spinner still sits at position 0, which counts as no
        // country chosen.
        assertEquals("no country chosen", register.getString(R.string.fillallfields), ShadowToast.getTextOfLatestToast());

        register.countrySpinner.setSelection(2);
        register.saveButton.performClick();
        // The email already belongs to an account, so the server refuses it and no second account
        // appears.
        waitUntil(() -> register.getString(R.string.emailalreadyexists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.accounts.size());
    }

    @Test public void cropKeepsAFreeRectangleWithCode2() throws Exception {
        // With code 2 the test expects the cropper to keep a free rectangle: the 600x400 picture
        // comes back as 300x200, half of each side.
        Intent intent = new Intent(context, ActivityCropPhoto.class)
                .putExtra("uri", Uri.fromFile(jpeg(600, 400)).toString()).putExtra("code", 2);
        ActivityController<ActivityCropPhoto> controller = Robolectric.buildActivity(ActivityCropPhoto.class, intent).create();
        ActivityCropPhoto cropper = controller.get();
        // After create alone the save button stays hidden, since the image has not loaded yet.
        assertEquals(View.GONE, cropper.saveButton.getVisibility());
        controller.start().resume().visible();
        waitUntil(() -> cropper.saveButton.getVisibility() == View.VISIBLE);
        cropper.saveButton.performClick();
        assertEquals(300, MainActivity.cachedBitmap.getWidth());
        assertEquals(200, MainActivity.cachedBitmap.getHeight());
    }

    @Test public void recoverPassword() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        ActivityRecorverPassword recover = Robolectric.buildActivity(ActivityRecorverPassword.class).setup().get();
        recover.saveButton.performClick();
        assertNull("an empty field sends nothing", dialogText());

        recover.emailField.setText("nobody@example.com");
        recover.saveButton.performClick();
        waitUntil(() -> recover.getString(R.string.emailnotfound).equals(dialogText()));
        clickInDialog(R.id.ok);
        // OK on the not-found dialog leaves the screen open for another try.
        assertFalse(recover.isFinishing());

        recover.emailField.setText("ana@example.com");
        recover.saveButton.performClick();
        waitUntil(() -> recover.getString(R.string.verifyemail).equals(dialogText()));
        // The server's recovery mail is expected to end with the account's password.
        assertTrue(server.mails.get(server.mails.size() - 1).endsWith(ana.pass));
        clickInDialog(R.id.ok);
        assertTrue(recover.isFinishing());
    }

    @Test public void profileShowsAndSavesTheStoredUser() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        logIn(ana);
        // encodeToBase64 uses no activity state, so a bare MainActivity instance can encode the
        // stored profile picture.
        prefs().edit().putString("image", new MainActivity().encodeToBase64(photo(20, 20, 0xff0000ff))).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityProfile profile = (ActivityProfile) tab(home);
        assertEquals("Ana", text(profile.nameField));
        assertEquals("Lisboa", text(profile.cityField));
        assertEquals("Portugal", profile.countrySpinner.getSelectedItem());
        // The profile fragment decodes the stored 20x20 picture from the preferences.
        assertEquals(20, profile.photo.getWidth());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.profileImage.performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(60, 60))));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCropPhoto.class.getName(), crop.getComponent().getClassName());
        // Instead of running the cropper, the test places a 30x30 bitmap in cachedBitmap and
        // returns an empty result intent; the profile takes its photo from there.
        MainActivity.cachedBitmap = photo(30, 30, 0xff00ff00);
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertSame(MainActivity.cachedBitmap, profile.photo);

        profile.cityField.setText("");
        home.findViewById(R.id.save).performClick();
        // An empty city is refused before anything is sent.
        assertEquals(home.getString(R.string.fillallfields), ShadowToast.getTextOfLatestToast());

        profile.cityField.setText("Faro");
        profile.nameField.setText("Ana Maria");
        home.findViewById(R.id.save).performClick();
        waitUntil(() -> home.getString(R.string.datasaved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ana Maria", prefs().getString("nome", null));
        byte[] saved = android.util.Base64.decode(prefs().getString("image", ""), android.util.Base64.DEFAULT);
        // The save writes the new 30x30 photo back to the preferences, not the old 20x20 one.
        assertEquals(30, android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        // The server updates the very Account object that account() returned, so its fields show
        // the save.
        assertEquals("Faro", ana.cidade);
        assertEquals("Ana Maria", ana.nome);
    }

    @Test public void settingsOffersShareContactPrivacyAndLogOut() {
        logIn(account("Ana", "ana@example.com", "911111111"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tabsettings).performClick();
        ActivitySettings settings = (ActivitySettings) tab(home);
        View view = settings.getView();
        assertEquals("Version 1.0", text(view.findViewById(R.id.version)));

        view.findViewById(R.id.share).performClick();
        // Share and contact each start a chooser, and the intent wrapped in its EXTRA_INTENT
        // carries the real request.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.url()));
        view.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        view.findViewById(R.id.politica).performClick();
        // The privacy page is opened from the server address, so it follows baseUrl.
        assertEquals(server.url() + "politica.html", shadowOf(home).getNextStartedActivity().getDataString());

        view.findViewById(R.id.loggoff).performClick();
        // Logging off clears the stored name and restarts the home screen; the test rebuilds that
        // screen from the intent it started.
        assertFalse(prefs().contains("nome"));
        assertTrue(home.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertTrue(tab(again) instanceof ActivityLogin);
        again.findViewById(R.id.tabsettings).performClick();
        // With nobody logged in, the settings tab hides its log-off button.
        assertEquals(View.GONE, tab(again).getView().findViewById(R.id.loggoff).getVisibility());
    }
}
