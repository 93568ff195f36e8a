/*
 * WebView client that shows the activity's loading dialog on every page start, and uses the
 * activity's paypalLoaded and paymentDone flags to decide when a finished page may close it.
 */
package app.messages.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.galmelia.tools.ActivityPayByCredit;

public class PayWebViewClient extends WebViewClient {

    public final ActivityPayByCredit activity;

    public PayWebViewClient(ActivityPayByCredit activity) {
        super();
        this.activity = activity;
    }

    @Override public void onPageFinished(WebView view, String url) {
        // If the page loads completely, close the loading box
        if (!activity.paymentDone) activity.paypalLoaded = true;
        // A finish while paymentDone is set only clears that flag and leaves the dialog up;
        // otherwise paypalLoaded has just become true and the dialog is cancelled.
        if (!activity.paypalLoaded || activity.paymentDone) activity.paymentDone = false;
        else if (activity.loadingDialog != null) activity.loadingDialog.cancel();
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleanup
        activity.paypalLoaded = false;
        activity.showLoadingDialog();
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If there are rules to apply to the loading of certain pages
        if (url.startsWith("mailto:")) {
            // mailto links open an email intent built from the parsed fields instead of loading in
            // the page.
            final MailTo mt = MailTo.parse(url);
            final Intent i = ActivityPayByCredit.createEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            activity.startActivity(i);
            activity.loadingDialog.cancel();
            return true;
        }
        // paymentDone is set when navigation starts while paypalLoaded is false; loading the URL
        // here and returning true keeps every other link inside this WebView.
        if (!activity.paypalLoaded) activity.paymentDone = true;
        activity.paypalLoaded = false;
        view.loadUrl(url);
        return true;
    }
}
