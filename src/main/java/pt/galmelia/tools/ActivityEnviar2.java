/*
 * Lets the user share a message by email or phone, then uploads it to the server after a
 * confirmation. An email is checked if one is typed, and a phone number can be filled from a
 * picked contact. Proceeding opens a share chooser (request code 1). Returning from it shows a
 * confirmation dialog, and confirming starts SendLovecoinTask with the two static photos. The task
 * posts the profile uid, the contact details and both images, then shows a success dialog that
 * leads home, or an error toast. The two request codes keep the chooser path apart from the
 * contact picker.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.messages.list.RequestHandler;

import java.util.HashMap;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityEnviar2 extends MainActivity {

    public EditText emailField, phoneField;
    public Button backButton, infoButton, proceedButton, contactsButton;

    /**
     * Static, so any code can set them before this screen runs. The confirm path hands them to
     * SendLovecoinTask in this order, as bitmaps[0] and bitmaps[1].
     */
    public static Bitmap firstPhoto, secondPhoto;

    /**
     * Shows the explanatory text in the shared dialog layout. It cannot be dismissed by tapping
     * outside, only with its button.
     */
    public void showSendInfoDialog(View view) {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);
        TextView body = dialogView.findViewById(R.id.text);
        body.setText(getString(R.string.enviartext));

        okButton.setText(getString(R.string.agree));
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton.setOnClickListener(v -> alertDialog.cancel());

        alertDialog.show();

    }

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * At least one field must be filled, and a non-empty email must match the platform email
     * pattern. The phone is not checked. For example, email "" with phone "912" passes, email
     * "abc" fails, and both empty fails.
     */
    public void validateAndShare(View view) {

        boolean validEmail = !TextUtils.isEmpty(emailField.getText().toString()) && Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches();

        // Both fields blank gets the same invalid-email toast as a malformed email.
        if(phoneField.getText().toString().equals("") && emailField.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.inputvalidemail), Toast.LENGTH_SHORT).show();
        } else if(!validEmail && !emailField.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.inputvalidemail), Toast.LENGTH_SHORT).show();
        } else {

            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The format arguments go in this order: the inherited profile name (blank if
                // missing), baseUrl, the email text and the phone text. The lovecoinshare string
                // must have matching placeholders.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.lovecoinshare), profilePrefs.getString("nome", ""), baseUrl, emailField.getText().toString(), phoneField.getText().toString()));

                // Request code 1 sends the return from the chooser to the confirmation branch of
                // onActivityResult.
                startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.share)), 1);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1: back from the share chooser, 2: back from the contact picker
        if (requestCode == 1) {

            // The result code is not checked here, so the confirmation follows any return from the
            // chooser, including a backed-out one.
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            ImageView imageView = dialogView.findViewById(R.id.img);
            Button okButton = dialogView.findViewById(R.id.ok), cancelButton = dialogView.findViewById(R.id.cancel);
            TextView body = dialogView.findViewById(R.id.text);

            imageView.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_warning);
            // The layout's cancel button is relabelled "yes" and starts the upload. The ok button
            // is relabelled "no" and only closes the dialog.
            cancelButton.setText(getString(R.string.yes));

            okButton.setText(getString(R.string.no));
            body.setText(getString(R.string.confirmsend));

            builder.setView(dialogView);
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            okButton.setOnClickListener(v -> alertDialog.cancel());

            cancelButton.setOnClickListener(v -> {
                alertDialog.cancel();
                // This opens the inherited loading dialog, which onPostExecute closes through
                // loadingDialog.cancel().
                showLoadingDialog();
                // The field values are read at the moment of confirmation, not when the share was
                // started.
                new SendLovecoinTask(emailField.getText().toString(), phoneField.getText().toString()).execute(firstPhoto, secondPhoto);
            });

            alertDialog.show();

        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                try {

                    Uri contactData = data.getData();

                    // The picked URI points to a phone data row, so the NUMBER column is present.
                    // Any failure, such as an empty cursor, is caught and leaves the field
                    // unchanged.
                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                    cursor.moveToFirst();
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();
                    // Everything but digits is stripped, so "+351 912-345" becomes "351912345".
                    number = number.replaceAll("[^0-9]", "");

                    phoneField.setText(number);

                } catch (Exception e) {e.printStackTrace();}

            } else {
                Log.e("MainActivity", "Failed to pick contact");
            }
        }

    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    public void openHome(View view) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // If MainActivity is already in the back stack, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviar2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        backButton = findViewById(R.id.back);
        infoButton = findViewById(R.id.info);
        emailField = findViewById(R.id.email);
        phoneField = findViewById(R.id.phone);

        proceedButton = findViewById(R.id.proceed);

        contactsButton = findViewById(R.id.contacts);

        infoButton.setOnClickListener(this::showSendInfoDialog);
        backButton.setOnClickListener(this::goBack);
        proceedButton.setOnClickListener(this::validateAndShare);

        // Picking from phone-number entries, not whole contacts, lets onActivityResult read a
        // single NUMBER column.
        contactsButton.setOnClickListener(view -> startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 2));

    }

    public class SendLovecoinTask extends AsyncTask<Bitmap, String, String> {

        public RequestHandler httpClient = new RequestHandler();
        public String email, phone;

        public SendLovecoinTask(String email, String phone) {
            this.email = email;
            this.phone = phone;
        }

        @Override
        public String doInBackground(Bitmap... bitmaps) {

            HashMap<String,String> params = new HashMap<String,String>();
            params.put("uid", profilePrefs.getString("uid", ""));
            params.put("email", email);
            params.put("phone", phone);
            // Each bitmap is sent as text through the inherited encodeToBase64.
            params.put("img1", encodeToBase64(bitmaps[0]));
            params.put("img2", encodeToBase64(bitmaps[1]));
            return httpClient.sendPostRequest(baseUrl + "v1/sendlovecoin.php", params);
        }

        @Override
        public void onPostExecute(String result) {
            loadingDialog.cancel();
            // Only the exact reply "ok" counts as success, and any other reply shows the error
            // toast.
            if(result.equals("ok")) {

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEnviar2.this);

                Button okButton = dialogView.findViewById(R.id.ok);
                TextView body = dialogView.findViewById(R.id.text);
                body.setText(getString(R.string.lovecoinsentsuccess));

                okButton.setText(getString(R.string.agree));
                builder.setView(dialogView);
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // This dialog is not cancelled here. Going home with CLEAR_TOP takes the user off
                // this screen.
                okButton.setOnClickListener(v -> ActivityEnviar2.this.openHome(v));

                alertDialog.show();

            } else {
                Toast.makeText(ActivityEnviar2.this, getString(R.string.lovecoinsenterror), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
