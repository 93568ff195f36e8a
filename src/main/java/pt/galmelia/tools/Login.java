/*
 * Signs a user in with email and password and caches the returned profile in the "profile"
 * preferences. onCreate wires the buttons; onLoginClick shows a non-cancelable loading dialog and
 * starts LoginTask, whose onPostExecute closes it. A JSON reply holding "result" and "result2"
 * arrays is stored by saveProfile and saveImage before MainActivity opens; any other reply is
 * matched as a plain string to choose the error shown.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.messages.list.RequestHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class Login extends AppCompatActivity {
    public EditText emailField, passwordField;
    public Button loginButton, registerButton;
    /**
     * Opened in onCreate; saveProfile and saveImage write through it, so they need onCreate to
     * have run first.
     */
    public SharedPreferences prefs;
    /**
     * Created by onLoginClick and cancelled by LoginTask.onPostExecute.
     */
    public AlertDialog loadingDialog;

    public void onLoginClick(View v) {
        // Both fields must be non-empty; otherwise the click does nothing and shows no message.
        if (!emailField.getText().toString().equals("") && !passwordField.getText().toString().equals("")) {
            View inflatedDialogLayout = getLayoutInflater().inflate(R.layout.dialog_loading, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(inflatedDialogLayout);
            dialogBuilder.setCancelable(false);
            loadingDialog = dialogBuilder.create();
            loadingDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            loadingDialog.show();
            // The transparent background is set after show, once the dialog window is in use.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            new LoginTask(
                    emailField.getText().toString(),
                    passwordField.getText().toString()

            ).execute();
        }
    }

    /**
     * The view argument is ignored; it lets the click lambda pass the clicked view straight
     * through.
     */
    public static void dismissDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        registerButton = findViewById(R.id.register);
        loginButton.setOnClickListener(this::onLoginClick);
        registerButton.setOnClickListener(v -> {
            startActivity(new Intent(this, ActivityRegister.class));
        });
    }

    /**
     * Inner task so onPostExecute can reach loadingDialog, the fields and the activity's UI
     * methods.
     */
    public class LoginTask extends AsyncTask {
        public String email, password;
        public RequestHandler requestHandler = new RequestHandler();

        public LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            // Blocking POST on the background thread; the reply string goes to onPostExecute.
            return requestHandler.sendPostRequest(MainActivity.baseUrl + "v1/login.php", params);
        }

        @Override
        public void onPostExecute(Object result) {
            String string = (String) result;
            loadingDialog.cancel(); //hide loading dialog
            Toast toast;
            try {
                // If parsing fails, or either array is missing, JSONException sends control to the
                // catch block, where the raw reply decides the message.
                JSONObject jsonRootObject = new JSONObject(string);
                saveProfile(Login.this, jsonRootObject.getJSONArray("result"));
                saveImage(Login.this, jsonRootObject.getJSONArray("result2"));

                // finish() only marks this activity to close, so the following startActivity still
                // runs and MainActivity replaces the login screen.
                finish();
                startActivity(new Intent(Login.this, MainActivity.class));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
                // "error" means wrong credentials and gives a toast; "error1" opens a cancelable
                // dialog asking to verify the email; any other text gives a generic sign-in error.
                if (string.equals("error")) {
                    toast = Toast.makeText(Login.this, getString(R.string.emailorpasswordwrong), Toast.LENGTH_SHORT);
                    toast.show();
                } else if (string.equals("error1")) {

                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                    Button dialogButton = dialogView.findViewById(R.id.ok);
                    TextView dialogMessage = dialogView.findViewById(R.id.text);

                    // setting values to inflated dialog
                    dialogMessage.setText(getString(R.string.verifyemailaccount));
                    final ImageView dialogIcon = dialogView.findViewById(R.id.warning);
                    dialogIcon.setVisibility(View.VISIBLE);
                    dialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mail));
                    AlertDialog dialog = builder.setView(dialogView).setCancelable(true).create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
                    dialogButton.setOnClickListener(v -> dismissDialog(dialog, v));
                    dialog.show();
                } else {
                    Log.d("fodase", string + "_");
                    toast = Toast.makeText(Login.this, getString(R.string.errorsigningin), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Copies the fields of the first object in the array into prefs, plus the typed password under
     * "pass"; if any key is missing, the exception skips apply, so none of this batch is saved.
     */
    public static void saveProfile(Login login, JSONArray jsonArray) {
        try {
            SharedPreferences.Editor editor = login.prefs.edit();
            editor.putString("uid", jsonArray.getJSONObject(0).getString("uid"));
            editor.putString("nome", jsonArray.getJSONObject(0).getString("nome"));
            editor.putString("apelido", jsonArray.getJSONObject(0).getString("apelido"));
            editor.putString("email", jsonArray.getJSONObject(0).getString("email"));
            editor.putString("phone", jsonArray.getJSONObject(0).getString("phone"));
            editor.putString("pais", jsonArray.getJSONObject(0).getString("pais"));
            editor.putString("endereco", jsonArray.getJSONObject(0).getString("endereco"));
            editor.putString("codpostal", jsonArray.getJSONObject(0).getString("codpostal"));
            editor.putString("cidade", jsonArray.getJSONObject(0).getString("cidade"));
            editor.putString("pass", login.passwordField.getText().toString());
            editor.putString("pin", jsonArray.getJSONObject(0).getString("pin"));
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Stores the "image" value of the first object in the array; a missing key skips apply and
     * leaves the previous value.
     */
    public static void saveImage(Login login, JSONArray jsonArray) {
        try {
            SharedPreferences.Editor editor = login.prefs.edit();
            editor.putString("image", jsonArray.getJSONObject(0).getString("image"));
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }
}
