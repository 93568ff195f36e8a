/*
 * Click handler that cancels the given AlertDialog whenever the view it is set on is clicked,
 * which runs the dialog's cancel path rather than a plain dismiss.
 */
package app.dialog;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import pt.galmelia.MainActivity;

public class DialogCancelListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public DialogCancelListener(MainActivity mainActivity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
