package pt.galmelia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opens the app in its host: MainActivity under Robolectric, against the server replacement
 * already running at MainActivity.baseUrl (or -DbaseUrl=...), printing what the home screen shows.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class RunApp {

    @Test public void open() {
        MainActivity.baseUrl = System.getProperty("baseUrl", MainActivity.baseUrl);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity against " + MainActivity.baseUrl);
        print(home.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : text.getHint()));
        } else if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) print(((ViewGroup) view).getChildAt(n), indent + "  ");
        }
    }
}
