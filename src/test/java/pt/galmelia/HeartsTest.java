/*
 * Robolectric tests for sending, listing and counting hearts against the stub server. They cover
 * taking photos and picking a receiver across the two send screens, the received and sent lists
 * with their unread styling, search, favourites and reloads, and the balance chart and its
 * dialogs. They also cover the fullscreen and about screens and the relative dates the list
 * adapter prints. Accounts and hearts are made through AppTest's server calls; the screens are
 * then built with Robolectric and driven through their public views and fields and through static
 * hand-off fields such as ActivityEnviar2.firstPhoto.
 */
package pt.galmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.messages.list.ImageLoader;
import app.messages.list.MessageItem;
import app.messages.list.MessageListAdapter;
import app.messages.list.RequestHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lecho.lib.hellocharts.model.SliceValue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.galmelia.tools.ActivityAboutHearts;
import pt.galmelia.tools.ActivityBalance;
import pt.galmelia.tools.ActivityEnviar;
import pt.galmelia.tools.ActivityEnviar2;
import pt.galmelia.tools.ActivityFullscreenPhoto;
import pt.galmelia.tools.ActivityReceived;
import pt.galmelia.tools.ActivityRegister;
import pt.galmelia.tools.ActivitySent;

import stub.GalmeliaServer;

public class HeartsTest extends AppTest {

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // first wait for the child count, and the tall test screen keeps all rows laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test public void takePhotosAndProceed() throws Exception {
        ActivityEnviar send = Robolectric.buildActivity(ActivityEnviar.class).setup().get();
        send.proceedButton.performClick();
        // Without a photo, proceeding only shows a toast.
        assertEquals(send.getString(R.string.selectonepicture), ShadowToast.getTextOfLatestToast());

        send.takePhotoButton.performClick();
        // The first press asks for the camera permission instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(send).getLastRequestedPermission().requestedPermissions[0]);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // A fake camera activity answering ACTION_IMAGE_CAPTURE lets the app resolve and start the
        // capture intent.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the granted answer for request code 1 by hand, since Robolectric shows no
        // permission prompt.
        send.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent capture = shadowOf(send).getNextStartedActivityForResult().intent;
        // The permission request was also recorded as started for a result, so earlier entries are
        // skipped until the capture intent turns up.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) { // past the permission request
            capture = shadowOf(send).getNextStartedActivityForResult().intent;
        }
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes through a FileProvider with the app's authority and points at photoPath.
        assertEquals("pt.galmelia.fileprovider", output.getAuthority());
        // No camera runs, so a 2048x1536 JPEG is copied to where the app expects the full-size
        // picture.
        Files.copy(jpeg(2048, 1536).toPath(), new File(send.photoPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A null result intent is what a camera given EXTRA_OUTPUT returns; the app reads the
        // picture from photoPath.
        shadowOf(send).receiveResult(capture, Activity.RESULT_OK, null);

        assertNotNull(send.photo1);
        // The button's top compound drawable becomes a bitmap preview of the photo.
        assertTrue(send.takePhotoButton.getCompoundDrawables()[1] instanceof BitmapDrawable);
        send.proceedButton.performClick();
        assertEquals(ActivityEnviar2.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        // Photos reach the next screen through static fields; with only one photo taken, the
        // second stays null.
        assertSame(send.photo1, ActivityEnviar2.firstPhoto);
        assertNull(ActivityEnviar2.secondPhoto);
    }

    @Test public void sendToAReceiver() throws Exception {
        logIn(account("Ana", "ana@example.com", "911111111"));
        ActivityEnviar2.firstPhoto = photo(64, 48, 0xffff0000);
        ActivityEnviar2.secondPhoto = null;
        ActivityEnviar2 send = Robolectric.buildActivity(ActivityEnviar2.class).setup().get();

        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER));
        row.setResults(new Object[][] {{"+351 912-345 678"}});
        // A fake contacts cursor returns, for the picked contact URI, a number written with a plus
        // sign, spaces and dashes.
        shadowOf(context.getContentResolver()).setCursor(contact, row);
        send.contactsButton.performClick();
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // Everything but the digits is stripped from the picked number.
        assertEquals("351912345678", text(send.phoneField));

        send.emailField.setText("rui@example.com");
        send.proceedButton.performClick();
        Intent chooser = shadowOf(send).getNextStartedActivityForResult().intent;
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the sender's stored name and carries the server address and
        // the receiver's email and phone.
        assertTrue(shared.startsWith("Ana") && shared.contains(server.url()) && shared.contains("rui@example.com 351912345678"));
        shadowOf(send).receiveResult(chooser, Activity.RESULT_OK, null);
        // Returning from the chooser brings up the confirm dialog.
        assertEquals(send.getString(R.string.confirmsend), dialogText());
        // The test expects the button with the id cancel to go on with the send.
        clickInDialog(R.id.cancel);

        waitUntil(() -> send.getString(R.string.lovecoinsentsuccess).equals(dialogText()));
        GalmeliaServer.Heart heart = server.hearts.get(0);
        assertEquals("rui@example.com", heart.receiverEmail);
        assertEquals("351912345678", heart.receiverPhone);
        // The first photo is stored as enviadas/1_1.jpg; with secondPhoto null, no 1_2 file is
        // written.
        assertTrue(new File(server.data, "enviadas/1_1.jpg").isFile());
        assertFalse(new File(server.data, "enviadas/1_2.jpg").exists());
        clickInDialog(R.id.ok);
        Intent home = shadowOf(send).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // OK returns to the home screen with CLEAR_TOP, dropping the send screens above it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test public void receiverNeedsAValidContactAndAnAccount() throws Exception {
        ActivityEnviar2.firstPhoto = photo(64, 48, 0xffff0000);
        ActivityEnviar2 send = Robolectric.buildActivity(ActivityEnviar2.class).setup().get();
        send.proceedButton.performClick();
        // With both fields empty, the email toast comes first.
        assertEquals(send.getString(R.string.inputvalidemail), ShadowToast.getTextOfLatestToast());
        // After the reset, the next assertion can only pass on a fresh toast.
        ShadowToast.reset();
        send.emailField.setText("rui@");
        send.phoneField.setText("912345678");
        send.proceedButton.performClick();
        assertEquals(send.getString(R.string.inputvalidemail), ShadowToast.getTextOfLatestToast());
        // A malformed email is refused even when a valid phone is given, and no chooser starts.
        assertNull(shadowOf(send).getNextStartedActivityForResult());

        send.emailField.setText("");
        send.proceedButton.performClick();
        // An empty email with a phone passes the check, and a cancelled chooser still leads to the
        // confirm dialog.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        clickInDialog(R.id.cancel);
        // No uid is stored in this test, so the send fails with the error toast and the server
        // records nothing.
        waitUntil(() -> send.getString(R.string.lovecoinsenterror).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("nobody is logged in", server.hearts.isEmpty());
    }

    @Test public void receivedListMarksAnOpenedPhotoRead() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        GalmeliaServer.Account rui = account("Rui", "rui@example.com", "922222222");
        // Two hearts reach the second account, one by email and one by phone; the third goes the
        // other way and must not be listed.
        sendHeart(ana, "rui@example.com", "");
        sendHeart(ana, "", "922222222");
        sendHeart(rui, "ana@example.com", "");
        logIn(rui);
        ActivityReceived received = Robolectric.buildActivity(ActivityReceived.class).setup().get();
        waitUntil(() -> received.adapter != null && received.recyclerView.getChildCount() == 2);
        assertEquals("2", text(received.totalText));
        // Both received hearts start unread.
        assertEquals("2", text(received.unreadText));
        View first = row(received.recyclerView, 0);
        assertEquals("Ana Silva", text(first.findViewById(R.id.name)));
        // Unread rows carry a background on the main panel; read rows have none.
        assertNotNull(first.findViewById(R.id.mainPannel).getBackground());
        // Pictures load asynchronously, so the test waits for both the heart's image and the
        // sender's photo.
        waitUntil(() -> received.receivedItems.get(0).image1 != null && received.receivedItems.get(0).photo != null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.img1).getVisibility());
        // img2 was sent empty, so the second image panel is hidden.
        assertEquals(View.GONE, first.findViewById(R.id.img2pannel).getVisibility());

        first.findViewById(R.id.img1).performClick();
        assertEquals(ActivityFullscreenPhoto.class.getName(), shadowOf(received).getNextStartedActivity().getComponent().getClassName());
        // The fullscreen screen gets its bitmap through the static photo field.
        assertSame(received.receivedItems.get(0).image1, ActivityFullscreenPhoto.photo);
        waitUntil(() -> "1".equals(text(received.unreadText)));
        // Row 0 holds the later heart, the one sent by phone, which the server now marks as read.
        assertTrue(server.hearts.get(1).read);
        // Rebinding after the read clears the unread background.
        assertNull(row(received.recyclerView, 0).findViewById(R.id.mainPannel).getBackground());
    }

    @Test public void searchAndFavouritesFilterTheList() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        GalmeliaServer.Account bia = account("Bia", "bia@example.com", "933333333");
        logIn(account("Rui", "rui@example.com", "922222222"));
        sendHeart(ana, "rui@example.com", "");
        sendHeart(bia, "", "922222222");
        ActivityReceived received = Robolectric.buildActivity(ActivityReceived.class).setup().get();
        waitUntil(() -> received.recyclerView.getChildCount() == 2);

        // performFiltering is protected, so it is called by reflection on the test thread, as
        // Filter's worker thread would call it.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(received.adapter.getFilter(), "922222"); // as the filter's own thread does
        // Filtering alone must not touch the adapter's rows or the total; only publishing the
        // results on the UI thread may.
        assertEquals("rows and count stay as the UI thread shows them", 2, received.adapter.getItemCount());
        assertEquals("2", text(received.totalText));
        // Typing in the search field runs the real filter, and part of the phone number matches
        // the heart sent by phone.
        received.searchField.setText("922222");
        waitUntil(() -> received.recyclerView.getChildCount() == 1);
        assertEquals("1", text(received.totalText));
        assertEquals("Bia Silva", text(row(received.recyclerView, 0).findViewById(R.id.name)));
        received.searchField.setText("");
        waitUntil(() -> received.recyclerView.getChildCount() == 2);

        row(received.recyclerView, 1).findViewById(R.id.favorite).performClick();
        // Marking a favourite stores "true" under a key made of the list name and an id, here
        // recebidas_1.
        assertEquals("true", prefs().getString("recebidas_1", null));
        received.favoriteButton.performClick();
        // The favourite toggle shows only favourites and hides the search panel; pressing it again
        // brings both back.
        waitUntil(() -> received.recyclerView.getChildCount() == 1);
        assertEquals("Ana Silva", text(row(received.recyclerView, 0).findViewById(R.id.name)));
        assertEquals(View.GONE, received.searchPanel.getVisibility());
        received.favoriteButton.performClick();
        waitUntil(() -> received.recyclerView.getChildCount() == 2);
        assertEquals(View.VISIBLE, received.searchPanel.getVisibility());
    }

    @Test public void listsTakeFavouritesAndSearchBeforeTheyLoad() throws Exception {
        logIn(account("Rui", "rui@example.com", "922222222"));
        PausedExecutorService loads = new PausedExecutorService();
        // The paused executor holds every AsyncTask's background work, so the clicks and searches
        // below reach both lists before anything has loaded.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityReceived received = Robolectric.buildActivity(ActivityReceived.class).setup().get();
        received.favoriteButton.performClick();
        received.searchField.setText("Ana");
        ActivitySent sent = Robolectric.buildActivity(ActivitySent.class).setup().get();
        sent.favoriteButton.performClick();
        sent.searchInput.setText("Ana");
        loads.runAll();
        // The test passes when both adapters are built after the held loads run, with no crash
        // caused by the early input.
        waitUntil(() -> received.adapter != null && sent.adapter != null);
    }

    @Test public void aReplyThatBreaksOffIsLoadedAgainWithoutRepeats() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        logIn(account("Rui", "rui@example.com", "922222222"));
        sendHeart(ana, "rui@example.com", "");
        ActivityReceived received = Robolectric.buildActivity(ActivityReceived.class).setup().get();
        waitUntil(() -> received.adapter != null);
        HashMap<String, String> mine = new HashMap<>();
        mine.put("email", "rui@example.com");
        // A real reply is fetched for the logged-in email and then given an extra entry that holds
        // only a uid.
        JSONObject reply = new JSONObject(new RequestHandler().sendPostRequest(server.url() + "v1/getreceived.php", mine));
        reply.getJSONArray("result").put(new JSONObject().put("uid", "9"));
        AsyncTask<?, ?, ?> first = received.loadTask;
        // Feeding that reply to a new task's onPostExecute is expected to start another load,
        // which is kept in loadTask.
        received.new LoadReceivedTask().onPostExecute(reply.toString());
        waitUntil(() -> received.loadTask != first && received.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        // After the reload, the list holds the one real heart once, not twice.
        assertEquals(1, received.receivedItems.size());
        assertEquals("1", text(received.totalText));
    }

    @Test public void sentListNamesTheReceiverOrTheContact() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        account("Rui", "rui@example.com", "922222222");
        sendHeart(ana, "rui@example.com", "");
        // The second heart goes to a phone that has no account.
        sendHeart(ana, "", "999999999");
        logIn(ana);
        ActivitySent sent = Robolectric.buildActivity(ActivitySent.class).setup().get();
        waitUntil(() -> sent.listView.getChildCount() == 2);
        assertEquals("2", text(sent.totalText));
        // Without an account the row shows the phone as entered; with one, it shows the receiver's
        // name and surname.
        assertEquals("999999999", text(row(sent.listView, 0).findViewById(R.id.name)));
        assertEquals("Rui Silva", text(row(sent.listView, 1).findViewById(R.id.name)));
        assertNull("sent hearts are not styled unread", row(sent.listView, 0).findViewById(R.id.mainPannel).getBackground());

        waitUntil(() -> sent.sentList.get(1).photo != null);
        assertNull("no account, no picture: the placeholder stays", sent.sentList.get(0).photo);
        // ImageLoader.getInstance returns one shared instance, whatever context it is given.
        assertSame(ImageLoader.getInstance(sent), ImageLoader.getInstance(context));
    }

    @Test public void fullscreenPhotoShowsItsPhoto() {
        ActivityFullscreenPhoto.photo = photo(10, 10, 0xff123456);
        ActivityFullscreenPhoto screen = Robolectric.buildActivity(ActivityFullscreenPhoto.class).setup().get();
        // The image view shows the very bitmap set in the static field.
        assertSame(ActivityFullscreenPhoto.photo, ((BitmapDrawable) screen.imageView.getDrawable()).getBitmap());
        screen.backButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test public void balanceCountsSentAndReceived() throws Exception {
        GalmeliaServer.Account ana = account("Ana", "ana@example.com", "911111111");
        GalmeliaServer.Account rui = account("Rui", "rui@example.com", "922222222");
        sendHeart(ana, "rui@example.com", "");
        sendHeart(ana, "", "999999999");
        sendHeart(rui, "", "911111111");
        logIn(ana);
        ActivityBalance balance = Robolectric.buildActivity(ActivityBalance.class).setup().get();
        // The first account sent two hearts and received one, by phone.
        waitUntil(() -> "2".equals(text(balance.sentText)));
        assertEquals("1", text(balance.receivedText));
        java.util.List<SliceValue> slices = balance.chart.getPieChartData().getValues();
        assertEquals(2f, slices.get(0).getValue(), 0);
        // The first slice holds the sent count and the second the received count.
        assertEquals(1f, slices.get(1).getValue(), 0);
        // The pie is drawn as a ring with a center circle.
        assertTrue(balance.chart.getPieChartData().hasCenterCircle());

        balance.infoButton.performClick();
        assertEquals(balance.getString(R.string.balancetext), dialogText());
    }

    @Test public void balanceAsksALoggedOutUserToCreateAProfile() {
        ActivityBalance balance = Robolectric.buildActivity(ActivityBalance.class).setup().get();
        // With nobody logged in, the screen opens the create-profile dialog at once.
        assertEquals(balance.getString(R.string.createprofiletext), dialogText());
        clickInDialog(R.id.cancel);
        // Cancel opens registration and leaves the balance screen open; OK on a fresh instance
        // just closes it.
        assertEquals(ActivityRegister.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
        assertFalse(balance.isFinishing());
        balance = Robolectric.buildActivity(ActivityBalance.class).setup().get();
        clickInDialog(R.id.ok);
        assertTrue(balance.isFinishing());
    }

    @Test public void aboutHeartsShowsItsText() {
        ActivityAboutHearts about = Robolectric.buildActivity(ActivityAboutHearts.class).setup().get();
        assertEquals(about.getString(R.string.aboutheartstext), text(about.findViewById(R.id.txt1)));
        about.backButton.performClick();
        assertTrue(about.isFinishing());
    }

    @Test public void datesReadRelativeToTheServerClock() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed server time makes each expected text depend only on the offset, not on the
        // device clock.
        long now = 1781708400L; // Wednesday 17 June 2026, 16:00 in Lisbon
        // Offsets are in seconds: 90 gives whole minutes rounded down, 7200 and 93600 switch to a
        // clock time today and yesterday, three days gives a weekday, ten days a day and month,
        // and 200 days adds the year.
        long[] ago = {0, 30, 90, 600, 7200, 93600, 3 * 86400, 10 * 86400, 200 * 86400};
        String[] shown = {"Now", "30 seconds ago", "1 minute ago", "10 minutes ago", "Today at 14:00",
                "Yesterday at 14:00", "Sun at 16:00", "7 June at 16:00", "29 November 2025 at 15:00"};
        ArrayList<MessageItem> items = new ArrayList<>();
        for (long seconds : ago) {
            // Each item is dated now minus its offset and also carries now as the server time.
            items.add(new MessageItem("1", "1", "Ana", "", "", String.valueOf(now - seconds), String.valueOf(now), false, true));
        }
        // The callbacks do nothing, since only the bound date is read.
        MessageListAdapter adapter = new MessageListAdapter(host, items, "recebidas", text -> { }, () -> { });
        String[] dates = new String[ago.length];
        for (int n = 0; n < ago.length; n++) {
            // A fresh holder is made for each row, so no earlier binding can leave text behind.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
            adapter.onBindViewHolder(holder, n);
            dates[n] = text((TextView) holder.itemView.findViewById(R.id.date));
        }
        assertEquals(Arrays.asList(shown), Arrays.asList(dates));
    }
}
