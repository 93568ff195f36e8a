/*
 * Asks the server to send a password-recovery email. The save button runs only when the email
 * field is not empty. It then opens a loading dialog stored in loadingDialog2 and starts
 * RecoverPasswordTask. The task posts the email, closes that dialog, and maps the reply to a
 * message dialog. On success, dismissing the message also finishes the screen.
 */
package pt.galmelia.tools;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.messages.list.RequestHandler;

import java.util.HashMap;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityRecorverPassword extends MainActivity {

    public Button saveButton, backButton;
    public EditText emailField;

    /**
     * Set by the showLoadingDialog override and cancelled by RecoverPasswordTask. The task
     * therefore needs showLoadingDialog to have run first.
     */
    public AlertDialog loadingDialog2;

    public void showMessageDialog(String message, boolean returnAfterDismiss) {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);
        TextView text = dialogView.findViewById(R.id.text);

        text.setText(message);

        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // With returnAfterDismiss set, the activity finishes and the dialog is then cancelled.
        okButton.setOnClickListener(v -> {

            if(returnAfterDismiss)
                finish();

            alertDialog.cancel();

        });

        alertDialog.show();
    }

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Overridden so this screen keeps its own handle, loadingDialog2, that its task can cancel.
     */
    @Override
    public void showLoadingDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_loading, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);

        loadingDialog2 = builder.create();

        loadingDialog2.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        loadingDialog2.show();
        loadingDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recoverpassword);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        emailField = findViewById(R.id.email);

        saveButton = findViewById(R.id.save);
        backButton = findViewById(R.id.back);

        saveButton.setOnClickListener(v -> {

            // Only emptiness is checked, not format. A blank field does nothing and shows no
            // message.
            boolean emailsOk = !emailField.getText().toString().equals("");

            if(emailsOk) {

                showLoadingDialog();
                new RecoverPasswordTask(emailField.getText().toString()).execute();
            }

        });

        backButton.setOnClickListener(this::goBack);

    }

    public class RecoverPasswordTask extends AsyncTask<Void, String, String> {

        public RequestHandler httpClient = new RequestHandler();
        public String email;

        public RecoverPasswordTask(String email) {
            this.email = email;
        }

        @Override
        public String doInBackground(Void... args) {

            HashMap<String,String> params = new HashMap<String,String>();
            params.put("email", email);

            return httpClient.sendPostRequest(baseUrl + "v1/recoverpassword.php", params);
        }

        @Override
        public void onPostExecute(String result) {
            loadingDialog2.cancel();
            // "ok" shows the check-your-email message and closes the screen on dismiss.
            if(result.equals("ok")) {
                showMessageDialog(getString(R.string.verifyemail), true);
            } else {
                // "error2" means the email was not found. Any other reply shows the generic
                // could-not-send message, and the screen stays open for another try.
                showMessageDialog(result.equals("error2") ? getString(R.string.emailnotfound) : getString(R.string.cannotsendemail), false);
            }
        }
    }

}
