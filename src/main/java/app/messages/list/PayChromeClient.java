/*
 * Chrome client for the credit payment page that turns a JavaScript alert containing "Transaction
 * completed" into a native success dialog whose button closes the payment page. Any other alert
 * gets the default WebView handling.
 */
package app.messages.list;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import pt.galmelia.R;
import pt.galmelia.tools.ActivityPayByCredit;

public class PayChromeClient extends WebChromeClient {

    public final ActivityPayByCredit activity;

    public PayChromeClient(ActivityPayByCredit activity) {
        super();
        this.activity = activity;
    }

    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Capture successful payments and close the page
        if (message.contains("Transaction completed")) {
            final LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_style, null);
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
            final Button dismiss = dialogView.findViewById(R.id.ok);

            TextView info = dialogView.findViewById(R.id.text);
            info.setText(activity.getString(R.string.paymentsuccess));
            dismiss.setText(activity.getString(R.string.agree));
            builderSingle.setView(dialogView);
            // Not cancelable, so the user can leave only through the button, which calls
            // closePage.
            builderSingle.setCancelable(false);
            final Dialog dialog = builderSingle.create();
            // Window styling comes after create() because the dialog's window is only available
            // then.
            dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dismiss.setOnClickListener(v -> activity.closePage(v));
            dialog.show();
            // Confirming releases the page's script, which waits on the alert, and returning true
            // tells the WebView that no default alert is needed.
            result.confirm();
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }
}
