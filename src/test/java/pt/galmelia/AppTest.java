/*
 * Base class for the app's Robolectric tests. Before each test it starts a stub server with a
 * fresh temporary data folder, points MainActivity.baseUrl at it and clears the static
 * ImageLoader; after each test it stops the server and deletes that folder. The helpers let tests
 * wait on background work, read the latest dialog and find the home screen's tab fragment. Other
 * helpers build accounts, log-ins and hearts through the server's own endpoints rather than
 * through the app's screens.
 */
package pt.galmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.messages.list.ImageLoader;
import app.messages.list.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.GalmeliaServer;

/** Starts the server replacement for each test and points the app at it; a tall screen shows whole lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public abstract class AppTest {
    protected GalmeliaServer server;
    protected Context context;

    @Before public void startServer() throws Exception {
        server = new GalmeliaServer(0, Files.createTempDirectory("galmelia").toFile(), new File("stubs/server/catalogue"));
        server.start();
        // baseUrl is static, so every screen and RequestHandler call made through it reaches this
        // server for the rest of the test.
        MainActivity.baseUrl = server.url();
        // Clearing the static instance stops a loader created in an earlier test from carrying
        // over into this one.
        ImageLoader.imageLoader = null;
        context = RuntimeEnvironment.getApplication();
    }

    @After public void stopServer() throws IOException {
        server.stop();
        try (Stream<Path> files = Files.walk(server.data.toPath())) {
            // Reverse order puts each file ahead of its parent directory, and File.delete can
            // remove a directory only once it is empty.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Runs the main looper, letting background tasks and Picasso's batches finish, until done. */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms and gives up with an AssertionError after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric's paused main looper runs nothing on its own; idleFor advances its clock
            // 100 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected static String text(TextView view) {
        return view.getText().toString();
    }

    /** The text of the dialog shown last, or null when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none, and so does one without a view
        // with the id text.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
        return text == null ? null : text(text);
    }

    /** Clicks a button of the dialog shown last. */
    protected static void clickInDialog(int id) {
        // Fails with a NullPointerException when no dialog has been shown.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The fragment the home screen shows in its tab. */
    protected static Fragment tab(MainActivity home) {
        // Fragment commits run later, so pending ones are flushed before the container is looked
        // up.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected SharedPreferences prefs() {
        // Uses the same file and mode MainActivity opens, so tests see what the app stored.
        return context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    protected static Bitmap photo(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A JPEG file of one colour, as a gallery or camera leaves it. */
    protected static File jpeg(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo(width, height, 0xff33aa55).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An account made through the server's own sign-up and confirmation link. */
    protected GalmeliaServer.Account account(String name, String email, String phone) {
        HashMap<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("pass", "secret");
        form.put("name", name);
        form.put("surname", "Silva");
        form.put("phone", phone);
        form.put("address", "Rua 1");
        form.put("postal", "1000-001");
        form.put("city", "Lisboa");
        form.put("country", "Portugal");
        form.put("image", new MainActivity().encodeToBase64(photo(40, 40, 0xff3366cc)));
        RequestHandler http = new RequestHandler();
        // Signs up through the server's form endpoint with every field filled and the password
        // secret.
        http.sendPostRequest(server.url() + "v1/createprofile.php", form);
        String mail = server.mails.get(server.mails.size() - 1);
        // The confirmation link is taken from the last mail, from its first "http" to the end, and
        // posting to it confirms the account.
        http.sendPostRequest(mail.substring(mail.indexOf("http")), new HashMap<>());
        // The new account is taken as the last one the server holds.
        return server.accounts.get(server.accounts.size() - 1);
    }

    /** The "profile" preferences as a log-in leaves them. */
    protected void logIn(GalmeliaServer.Account account) {
        // Writes the same keys a log-in stores, except the pin and the picture.
        prefs().edit()
                .putString("uid", account.uid).putString("nome", account.nome).putString("apelido", account.apelido)
                .putString("email", account.email).putString("phone", account.phone).putString("pais", account.pais)
                .putString("endereco", account.endereco).putString("codpostal", account.codpostal)
                .putString("cidade", account.cidade).putString("pass", account.pass).commit();
    }

    /** A heart from one account to an email and/or phone, through the server's own call. */
    protected void sendHeart(GalmeliaServer.Account from, String email, String phone) {
        HashMap<String, String> form = new HashMap<>();
        form.put("uid", from.uid);
        form.put("email", email);
        form.put("phone", phone);
        form.put("img1", new MainActivity().encodeToBase64(photo(30, 20, 0xffcc3333)));
        // An empty img2 stands for a heart with only one photo.
        form.put("img2", "");
        new RequestHandler().sendPostRequest(server.url() + "v1/sendlovecoin.php", form);
    }
}
