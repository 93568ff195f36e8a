/*
 * A login screen that checks that the email and password fields are both non-empty, shows a
 * loading dialog the user cannot dismiss, and posts the credentials to the server's login endpoint
 * on a background task. Back on the main thread, a JSON reply counts as success: the first object
 * of "result" and the typed password go into the "profile" preferences, and the first object of
 * "result2" supplies the stored image. The host activity is then finished and a new MainActivity
 * is started. A reply that is not JSON is matched against plain-text error codes to choose a toast
 * or an email-verification dialog.
 */
package pt.galmelia.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.common.util.helpers.CommonUtils;
import app.messages.list.RequestHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;
import pt.galmelia.tools.ActivityRecorverPassword;
import pt.galmelia.tools.ActivityRegister;

public class ActivityLogin extends Fragment {

    //DIALOG
    public AlertDialog loadingDialog;
    //MAIN ACTIVITY REFERENCE
    public MainActivity activity;
    //SHARED PREFERENCES
    public SharedPreferences preferences;
    //FIELDS
    public EditText emailField;
    public EditText passwordField;

    /**
     * Copies nine fields from the first element of data into the profile preferences, plus the
     * password field. A missing key or an empty array throws before apply(), so nothing is saved.
     * The exception is logged and swallowed, and the caller goes on to navigate anyway.
     */
    public static void saveUserData(ActivityLogin fragment, JSONArray data) {
        try{
            SharedPreferences.Editor editor = fragment.preferences.edit();
            editor.putString("uid", data.getJSONObject(0).getString("uid"));
            editor.putString("nome", data.getJSONObject(0).getString("nome"));
            editor.putString("apelido", data.getJSONObject(0).getString("apelido"));
            editor.putString("email", data.getJSONObject(0).getString("email"));
            editor.putString("phone", data.getJSONObject(0).getString("phone"));
            editor.putString("pais", data.getJSONObject(0).getString("pais"));
            editor.putString("endereco", data.getJSONObject(0).getString("endereco"));
            editor.putString("codpostal", data.getJSONObject(0).getString("codpostal"));
            editor.putString("cidade", data.getJSONObject(0).getString("cidade"));
            // The field's text at the time of the reply is stored, not the task's copy.
            // ActivityProfile later sends this value as "pass" when the profile is saved.
            editor.putString("pass", fragment.passwordField.getText().toString());
            editor.apply();

        } catch (JSONException e){
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

    }

    /**
     * ActivityProfile decodes the stored "image" string as Base64 into the avatar bitmap. A
     * missing key or an empty array is logged, and nothing is stored.
     */
    public static void saveImage(ActivityLogin fragment, JSONArray data) {
        try{
            SharedPreferences.Editor editor = fragment.preferences.edit();
            editor.putString("image", data.getJSONObject(0).getString("image"));
            editor.apply();
        } catch (JSONException e){
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * The dialog is not cancelable, so it stays up until LoginTask.onPostExecute cancels it. A
     * transparent window background leaves only the inflated layout visible.
     */
    public final void showLoadingDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Closes the email-verification dialog when its OK button is clicked.
     */
    public static void dismissDialog(AlertDialog dialog, View v) {
        dialog.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_login, container, false);
        // This reference backs the window setup, the preferences, both dialog builders and the
        // finish after a successful login.
        if (getActivity() instanceof MainActivity) activity = (MainActivity) getActivity();
        // ADJUST_PAN moves the window so the focused field stays above the keyboard instead of
        // resizing the layout.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // ActivityProfile opens the same "profile" file and reads back the keys written here.
        preferences = activity.getSharedPreferences("profile", Activity.MODE_PRIVATE);
        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);
        Button loginButton = view.findViewById(R.id.login);
        Button registerButton = view.findViewById(R.id.register);
        TextView recoverPassword = view.findViewById(R.id.forgotpassword);

        /**
         * Botão de login
         */
        loginButton.setOnClickListener(v -> {
            // The task starts only when both fields have text; otherwise the click does nothing
            // and shows no message.
            if (!(CommonUtils.textEquals(emailField, "") || CommonUtils.textEquals(passwordField, ""))) {
                showLoadingDialog();
                LoginTask task = new LoginTask(emailField.getText().toString(), passwordField.getText().toString());
                task.execute();
            }
        });

        /**
         * Botão de registo
         */
        registerButton.setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityRegister.class)));

        /**
         * Recuperação da palavra passe
         */
        recoverPassword.setOnClickListener(v -> startActivity(new Intent(getContext(), ActivityRecorverPassword.class)));

        return view;
    }

    /**
     * This is a raw AsyncTask, so doInBackground returns Object and onPostExecute casts it back to
     * String. The result is handled on the main thread, where it touches the outer fragment's
     * dialog and views.
     */
    public class LoginTask extends AsyncTask {

        public String email;
        public String password;
        public RequestHandler connection = new RequestHandler();

        public LoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);

            // Returns the raw server body as a string, which onPostExecute interprets.
            return CommonUtils.sendRequest(new StringBuilder(), MainActivity.baseUrl, "v1/login.php", connection, params);
        }

        @Override
        public void onPostExecute(Object o) {
            String loginResponse = (String) o;
            // The loading dialog is closed before the reply is parsed, so it goes away on every
            // outcome.
            loadingDialog.cancel();

            try {
                //CONVERTER A RESPOSTA DO SERVIDOR EM JSONObject PARA SER TRATADA
                JSONObject info = new JSONObject(loginResponse);
                // A parseable JSON body means success: "result" holds the user record and
                // "result2" the image.
                saveUserData(ActivityLogin.this, info.getJSONArray("result"));
                saveImage(ActivityLogin.this, info.getJSONArray("result2"));

                // The current MainActivity is finished and a new one is started in its place.
                ActivityCompat.finishAfterTransition(activity);

                startActivity(new Intent(getContext(), MainActivity.class));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());

                //EMAIL OU PASSWORD ERRADOS
                if (loginResponse.equals("error")) {
                    Toast.makeText(getContext(), getString(R.string.emailorpasswordwrong), Toast.LENGTH_SHORT).show();
                }
                //CUSTOM DIALOG QUE NOTIFICA QUE TEM DE SER VERIFICADA A CONTA DE E-MAIL
                else if (loginResponse.equals("error1")) {

                    // Builds the verification notice from the dialog_style layout with a mail
                    // icon. It is cancelable, so a back press or an outside tap also closes it.
                    View view = getLayoutInflater().inflate(R.layout.dialog_style, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    Button okButton = view.findViewById(R.id.ok);
                    TextView text = view.findViewById(R.id.text);
                    text.setText(getString(R.string.verifyemailaccount));
                    ImageView warning = view.findViewById(R.id.warning);
                    warning.setVisibility(View.VISIBLE);
                    warning.setImageDrawable(getResources().getDrawable(R.drawable.ic_mail));

                    builder.setView(view);
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
                    okButton.setOnClickListener(v -> dismissDialog(dialog, v));
                    dialog.show();
                } else {
                    // Any other body is logged with a trailing underscore, so an empty body still
                    // shows up in the log.
                    Log.d("fodase", loginResponse + "_");
                    Toast.makeText(getContext(), getString(R.string.errorsigningin), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
