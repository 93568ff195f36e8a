/*
 * Shows a static explanatory text screen; both the on-screen back button and system back close it
 * with finishAfterTransition, so any return transition can play.
 */
package pt.galmelia.tools;

import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityAboutHearts extends MainActivity
{
    public Button backButton;

    public void onBackClick(View view)
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed()
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_abouthearts);

        // Texto com 'justify'
        TextView text = findViewById(R.id.txt1);

        // Justification modes exist only from API 26, so older devices keep the default
        // unjustified layout.
        if (Build.VERSION.SDK_INT >= 26)
        {
            text.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this::onBackClick);
    }
}
