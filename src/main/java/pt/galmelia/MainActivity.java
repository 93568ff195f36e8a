/*
 * The home activity and also the base class of the app's other activities: onCreate opens the
 * "profile" preferences for every subclass, but it wires the home buttons and tabs only when the
 * instance is exactly MainActivity. The profile tab shows the login fragment or the profile
 * fragment, depending on whether a name ("nome") is stored. Static fields carry state between
 * screens: baseUrl for requests, cachedBitmap for a cropped photo, and openProfileOnResume, which
 * the next resume of the home screen consumes. The remaining methods are shared helpers for a
 * loading dialog and for bitmap encoding, scaling and rotation.
 */
package pt.galmelia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import pt.galmelia.login.ActivityLogin;
import pt.galmelia.profile.ActivityProfile;
import pt.galmelia.settings.ActivitySettings;
import pt.galmelia.tools.ActivityAboutHearts;
import pt.galmelia.tools.ActivityBalance;
import pt.galmelia.tools.ActivityEnviar;
import pt.galmelia.tools.ActivityPayByCredit;
import pt.galmelia.tools.ActivityReceived;
import pt.galmelia.tools.ActivitySent;
import pt.galmelia.tools.ActivityShop;

/**
 * The home screen, and the base of every screen: it holds the server address, the "profile"
 * preferences, the loading dialog and the bitmap helpers the screens share.
 */
public class MainActivity extends AppCompatActivity {

    //SERVER ADDRESS (the server replacement in stubs/ on this machine)
    public static String baseUrl = "http://127.0.0.1:8080/";
    //CROPPED PHOTO HANDED BACK BY ActivityCropPhoto
    public static Bitmap cachedBitmap;
    //SET BY ActivityRegister: THE HOME SCREEN THEN SHOWS THE PROFILE TAB
    public static boolean openProfileOnResume;

    /**
     * Opened in onCreate, so it is null for any use before that call.
     */
    public SharedPreferences profilePrefs;
    /**
     * Holds the dialog built by the latest showLoadingDialog call.
     */
    public AlertDialog loadingDialog;

    public interface StringCallback {
        void onResult(String text);
    }

    public interface NoArgCallback {
        void onCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before the class check below, so subclasses that return early still get
        // profilePrefs.
        profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);

        // The screens that extend this one set their own layout
        if (getClass() != MainActivity.class) return;

        setContentView(R.layout.activity_main);
        findViewById(R.id.sendhearts).setOnClickListener(v -> startActivity(new Intent(this, ActivityEnviar.class)));
        findViewById(R.id.received).setOnClickListener(v -> startActivity(new Intent(this, ActivityReceived.class)));
        findViewById(R.id.sent).setOnClickListener(v -> startActivity(new Intent(this, ActivitySent.class)));
        findViewById(R.id.balance).setOnClickListener(v -> startActivity(new Intent(this, ActivityBalance.class)));
        findViewById(R.id.shop).setOnClickListener(v -> startActivity(new Intent(this, ActivityShop.class)));
        findViewById(R.id.abouthearts).setOnClickListener(v -> startActivity(new Intent(this, ActivityAboutHearts.class)));
        findViewById(R.id.tabprofile).setOnClickListener(v -> showProfileTab());
        findViewById(R.id.tabsettings).setOnClickListener(v -> showTab(new ActivitySettings()));
        // Only on first creation: after a recreation the fragment manager restores the tab it
        // held, and replacing that tab again would drop its state.
        if (savedInstanceState == null) showProfileTab();

        // After a checkout: the payment page for the amount
        String amount = getIntent().getStringExtra("ammount2");
        // An "ammount2" extra starts the payment screen and passes the value on under the key
        // "ammount".
        if (amount != null) {
            Intent intent = new Intent(this, ActivityPayByCredit.class);
            intent.putExtra("ammount", amount);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is static and is cleared before use, so only one resume acts on it; subclasses
        // never clear it.
        if (openProfileOnResume && getClass() == MainActivity.class) {
            openProfileOnResume = false;
            showProfileTab();
        }
    }

    public void showProfileTab() {
        // A missing "nome" means no one is logged in, so the login fragment is shown; any stored
        // name, even an empty one, shows the profile.
        showTab(profilePrefs.getString("nome", null) == null ? new ActivityLogin() : new ActivityProfile());
    }

    public void showTab(Fragment fragment) {
        // commit() runs later on the main thread, so the new fragment is not yet in the container
        // right after this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void showLoadingDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        loadingDialog = builder.create();
        // The animation style is set on the window attributes before show(), so it applies when
        // the dialog appears.
        loadingDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setImageWithFade(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // The alpha is reset before animating, so a view that already showed a picture fades in
        // again.
        imageView.setAlpha(0f);
        imageView.animate().alpha(1f).setDuration(300);
    }

    /** JPEG as Base64, as the server stores it; a missing photo is an empty text. */
    public String encodeToBase64(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 100 keeps as much detail as JPEG allows; DEFAULT Base64 wraps the resulting text
        // with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /** Scales down so that the longer side is at most maxSide. */
    public Bitmap scaleBitmap(Bitmap bitmap, float maxSide, boolean filter) {
        // The smaller of the two ratios fits both sides: 600x400 with maxSide 300 gives a ratio of
        // 0.5 and a 300x200 result, while 200x100 gives 1.5 and comes back as the same object.
        float ratio = Math.min(maxSide / bitmap.getWidth(), maxSide / bitmap.getHeight());
        if (ratio >= 1) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.round(ratio * bitmap.getWidth()), Math.round(ratio * bitmap.getHeight()), filter);
    }

    /** Turns the bitmap upright by the orientation the camera wrote in the file. */
    public Bitmap correctOrientation(String path, Bitmap bitmap) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Only the three rotation tags turn the bitmap; a missing tag, a normal one and any
        // mirrored orientation leave it as it is.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public int parseIntOrZero(String text) {
        try {
            // A null, empty, non-numeric or out-of-int-range text throws NumberFormatException and
            // yields 0.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
