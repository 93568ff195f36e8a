/*
 * Hosts a payment page in a WebView. The amount and order id come from the launching intent and
 * are added to the page URL as query parameters. The custom web and chrome clients receive this
 * activity.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import app.messages.list.PayWebViewClient;
import app.messages.list.PayChromeClient;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityPayByCredit extends MainActivity {

    public WebView webView;
    public String amount, orderId;
    public boolean paypalLoaded = false, paymentDone = false;

    /**
     * "<br>" tags become line breaks. The type message/rfc822 makes the intent target email apps.
     * The recipient and cc each go in as a one-item array.
     */
    public static Intent createEmailIntent(ActivityPayByCredit activity, String email, String subject, String body, String cc) {
        body = body.replace("<br>", "\n");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves the EXTRA_CC value null instead of an array holding null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Uses plain finish(), unlike back, which finishes after the transition.
     */
    public void closePage(View view) {

        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybycredit);

        // The extra keys "ammount" and "encomenda" must match what the caller puts in the intent.
        amount = getIntent().getStringExtra("ammount");
        orderId = getIntent().getStringExtra("encomenda");

        webView = findViewById(R.id.webView);
        // Passing true also clears disk-cached files, so each visit fetches the page again.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PayWebViewClient(this));
        webView.requestFocus(View.FOCUS_DOWN);

        // The values go into the query string as given, for example e=10.00&encomenda=55.
        webView.loadUrl(baseUrl + "paypal.php?e=" + amount + "&encomenda=" + orderId);

        webView.setWebChromeClient(new PayChromeClient(this));

    }

}
