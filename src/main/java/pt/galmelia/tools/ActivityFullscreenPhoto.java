/*
 * Shows the bitmap held in the static photo field full screen. The on-screen back button and the
 * system back both finish with the shared-element transition.
 */
package pt.galmelia.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityFullscreenPhoto extends MainActivity {

    public Button backButton;
    public ImageView imageView;
    /**
     * Static and read once in onCreate, so it must be set before this activity starts. Setting it
     * later does not refresh the view.
     */
    public static Bitmap photo;

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreenphoto);

        backButton = findViewById(R.id.back);
        imageView = findViewById(R.id.imageView);

        // If photo is still null, the image view is set to show nothing.
        imageView.setImageBitmap(photo);

        backButton.setOnClickListener(this::goBack);

    }
}
