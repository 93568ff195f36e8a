package app.dialog;

import a.b.k.g_2;

import android.view.View;

import pt.galmelia.MainActivity;

public class DialogCancelListener implements View.OnClickListener {

    public final g_2 dialog;

    public DialogCancelListener(MainActivity mainActivity, g_2 dialog) {
        this.dialog = dialog;
    }

    /**
     * Cancels the dialog given at construction, whichever view was clicked.
     */
    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
