/*
 * Click listener that cancels the dialog it was built with, so any view can act as that dialog's
 * close button.
 */
package app.messages.list;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DialogDismissListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        dialog.cancel();
    }
}
