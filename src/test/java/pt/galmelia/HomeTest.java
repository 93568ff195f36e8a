/*
 * Robolectric tests of the home activity, which hosts a tab that starts as the login screen,
 * switches to settings or profile on the tab buttons, and starts a separate activity for each tool
 * button. The tests use the context, server and helpers such as tab, logIn and account that they
 * inherit from AppTest. One test checks a static flag that is read and cleared on resume. Another
 * checks that an amount extra on the starting intent opens the payment page with that amount in
 * its URL.
 */
package pt.galmelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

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

public class HomeTest extends AppTest {

    @Test public void homeLeadsToEveryScreenAndHostsTheTabs() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("pt.galmelia");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(tab(home) instanceof ActivityLogin);

        // buttons and screens are parallel arrays, so index n pairs a button with the activity its
        // click must start; for example, n = 0 pairs sendhearts with ActivityEnviar.
        int[] buttons = {R.id.sendhearts, R.id.received, R.id.sent, R.id.balance, R.id.shop, R.id.abouthearts};
        Class<?>[] screens = {ActivityEnviar.class, ActivityReceived.class, ActivitySent.class,
                ActivityBalance.class, ActivityShop.class, ActivityAboutHearts.class};
        for (int n = 0; n < buttons.length; n++) {
            home.findViewById(buttons[n]).performClick();
            // getNextStartedActivity consumes the intent it returns, so each pass sees only the
            // activity started by the click just made.
            assertEquals(screens[n].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        home.findViewById(R.id.tabsettings).performClick();
        assertTrue(tab(home) instanceof ActivitySettings);
        home.findViewById(R.id.tabprofile).performClick();
        assertTrue(tab(home) instanceof ActivityLogin);

        logIn(account("Ana", "ana@example.com", "911111111"));
        // The first home was set up while logged out, so a new one is built after logIn, and its
        // tab shows ActivityProfile instead of the login screen.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(tab(home) instanceof ActivityProfile);
    }

    @Test public void signUpConfirmedShowsTheProfileTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.findViewById(R.id.tabsettings).performClick();
        // The flag is static, so it is set between setup and the pause and resume cycle that reads
        // it; the assertions below show that it is reset to false after one resume.
        MainActivity.openProfileOnResume = true;
        controller.pause().resume();
        assertTrue(tab(home) instanceof ActivityLogin);
        assertFalse(MainActivity.openProfileOnResume);
    }

    @Test public void afterCheckoutTheAmountOpensThePaymentPage() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("ammount2", "8.5")).setup().get();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityPayByCredit.class.getName(), pay.getComponent().getClassName());

        ActivityPayByCredit page = Robolectric.buildActivity(ActivityPayByCredit.class, pay).setup().get();
        ShadowWebView web = shadowOf(page.webView);
        // The 8.5 from the ammount2 extra reaches the e parameter, and encomenda reads null
        // because this intent carries no order.
        assertEquals(server.url() + "paypal.php?e=8.5&encomenda=null", web.getLastLoadedUrl());
        // The payment page is its own activity, so it has no container from the home layout.
        assertNull("a screen has no home layout", page.findViewById(R.id.container));
    }
}
