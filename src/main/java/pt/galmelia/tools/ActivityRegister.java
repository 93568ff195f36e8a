/*
 * Collects a new user's profile fields and a cropped profile photo, then sends them to the server
 * from a background task. Choosing a photo runs through a storage permission request, the system
 * picker (request code 1), then ActivityCropPhoto (request code 2), whose bitmap is read into
 * photoBitmap. The save button starts RegisterTask only when all eight text fields are filled, a
 * country past position 0 is chosen and a photo exists. RegisterTask's onPostExecute closes the
 * loading dialog and, on "ok", shows a verify-email dialog whose button finishes the activity.
 */
package pt.galmelia.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import app.common.util.helpers.CommonUtils;
import app.messages.list.RequestHandler;

import java.util.HashMap;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityRegister extends MainActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Stays null until the crop step returns; the save handler refuses to register while it is
     * null.
     */
    public Bitmap photoBitmap = null;
    /**
     * Created by showLoadingDialog and cancelled in RegisterTask.onPostExecute, so it must be
     * shown before a RegisterTask is started, as the save handler does.
     */
    public AlertDialog loadingDialog3 = null;

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the registration request is running;
     * only onPostExecute closes it.
     */
    @Override
    public void showLoadingDialog() {
        View dialogView1 = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView1);
        builder.setCancelable(false);
        this.loadingDialog3 = builder.create();
        this.loadingDialog3.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        this.loadingDialog3.show();
        // A transparent window background lets only the inflated layout's own shape show around
        // the loading view.
        this.loadingDialog3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public EditText nameInput;
    public EditText surnameInput;
    public EditText phoneInput;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText addressInput;
    public EditText postalInput;
    public EditText cityInput;
    public Spinner countrySpinner;

    public Button saveButton;
    public Button backButton;
    public ImageButton editPhotoButton;

    public CircleImageView profileImage;

    /**
     * With permission missing, this only asks for it under code 1; onRequestPermissionsResult
     * calls pickPhoto again on grant, and the second call reaches the picker. Code 1 is reused for
     * the picker result, which arrives through onActivityResult, a different callback.
     */
    public void pickPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickIntent, 1);
        }
    }

    /**
     * Sets the inherited openProfileOnResume flag before finishing.
     */
    public void closeAndFinish(AlertDialog d, View v) {
        d.cancel();
        openProfileOnResume = true;
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A non-OK result or missing data ends handling here. A plain cancel is silent, for
        // example the user backing out of the picker; any other result shows the cannotopenphoto
        // toast.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(this, this.getString(R.string.cannotopenphoto), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Picker result: the chosen image's URI goes as a string extra to ActivityCropPhoto under
        // code 2. A null URI starts nothing.
        if (requestCode == 1) {
            Uri originalUri = data.getData();
            if (originalUri != null) {
                Intent intent = new Intent(this, ActivityCropPhoto.class);
                intent.putExtra("uri", originalUri.toString());
                startActivityForResult(intent, 2);
            }
        }

        // The bitmap is stored for the save handler and shown in the profile view at once.
        if (requestCode == 2) {
            // the cropped photo is handed back through MainActivity
            this.photoBitmap = MainActivity.cachedBitmap;
            this.profileImage.setImageBitmap(this.photoBitmap);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createprofile);

        // Pans the window instead of resizing it when the keyboard opens, so the long form keeps
        // its layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        getSharedPreferences("profile", MODE_PRIVATE);

        this.phoneInput = findViewById(R.id.phone);
        this.passwordInput = findViewById(R.id.password);
        this.emailInput = findViewById(R.id.email);
        this.nameInput = findViewById(R.id.name);
        this.surnameInput = findViewById(R.id.surname);
        this.countrySpinner = findViewById(R.id.country);
        this.addressInput = findViewById(R.id.address);
        this.postalInput = findViewById(R.id.postal);
        this.cityInput = findViewById(R.id.city);
        this.saveButton = findViewById(R.id.save);
        this.profileImage = findViewById(R.id.profile);
        this.editPhotoButton = findViewById(R.id.edit);
        this.backButton = findViewById(R.id.back);

        // Each selection recolours the spinner's shown text through onItemSelected.
        this.countrySpinner.setOnItemSelectedListener(this);

        this.saveButton.setOnClickListener(v -> {
            // An empty field is detected by comparing its text with "" through
            // CommonUtils.textEquals. Spinner position 0 counts as no country chosen. Any failed
            // check falls through to the toast below.
            if (!CommonUtils.textEquals(this.nameInput, "") && !CommonUtils.textEquals(this.surnameInput, "") && !CommonUtils.textEquals(this.passwordInput, "")
                && !CommonUtils.textEquals(this.emailInput, "") && !CommonUtils.textEquals(this.phoneInput, "") && !CommonUtils.textEquals(this.addressInput, "")
                && !CommonUtils.textEquals(this.postalInput, "") && !CommonUtils.textEquals(this.cityInput, "") && this.countrySpinner.getSelectedItemPosition() != 0) {
                if (this.photoBitmap != null) {
                    showLoadingDialog();
                    // All values are copied to strings on the main thread before the task runs.
                    // The photo is the single execute argument, and the country is sent as the
                    // selected item's toString.
                    new RegisterTask(this.emailInput.getText().toString(), this.passwordInput.getText().toString(), this.phoneInput.getText().toString(),
                                     this.nameInput.getText().toString(), this.surnameInput.getText().toString(), this.addressInput.getText().toString(),
                                     this.postalInput.getText().toString(), this.cityInput.getText().toString(), this.countrySpinner.getSelectedItem().toString()).execute(new Bitmap[]{this.photoBitmap});
                    return;
                }
            }
            // A missing photo is reported before empty fields. With all fields filled and no
            // photo, it shows inputphoto. With a photo but an empty city, it shows fillallfields.
            // With both missing, it shows inputphoto.
            Toast.makeText(this, this.getString(this.photoBitmap == null ? R.string.inputphoto : R.string.fillallfields), Toast.LENGTH_LONG).show();
        });
        this.profileImage.setOnClickListener(v -> pickPhoto());
        this.editPhotoButton.setOnClickListener(v -> pickPhoto());
        this.backButton.setOnClickListener(this::goBack);
    }

    /**
     * Child 0 of the spinner is the view showing the current selection; the cast assumes the item
     * layout is a TextView.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for code 1 reopens the picker; a denial or empty result does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhoto();
        }
    }

    /**
     * Raw AsyncTask: the constructor fills the fields, doInBackground turns them into request
     * parameters, and onPostExecute runs back on the main thread.
     */
    public class RegisterTask extends AsyncTask {
        public RequestHandler requestHandler = new RequestHandler();
        public String email;
        public String phone;
        public String name;
        public String surname;
        public String country;
        public String address;
        public String postal;
        public String city;
        public String password;

        @Override
        public Object doInBackground(Object[] objects) {
            Bitmap[] bitmaps = (Bitmap[]) objects;
            HashMap<String, String> params = new HashMap<>();
            // The photo is the first and only element of the execute array, encoded with
            // encodeToBase64. The password is sent under the key "pass".
            params.put("image", encodeToBase64(bitmaps[0]));
            params.put("email", this.email);
            params.put("pass", this.password);
            params.put("phone", this.phone);
            params.put("name", this.name);
            params.put("surname", this.surname);
            params.put("address", this.address);
            params.put("postal", this.postal);
            params.put("city", this.city);
            params.put("country", this.country);

            // Whatever sendRequest returns for v1/createprofile.php under baseUrl becomes the task
            // result, which onPostExecute casts to String.
            return CommonUtils.sendRequest(new StringBuilder(), baseUrl, "v1/createprofile.php", this.requestHandler, params);
        }

        @Override
        public void onPostExecute(Object r) {
            String result = (String) r;

            // The loading dialog closes first, whatever the outcome.
            loadingDialog3.cancel();

            // "ok" means success and "error1" means the email already exists; any other reply
            // shows the generic error toast.
            if (result.equals("ok")) {

                Activity activity = ActivityRegister.this;
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_style, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                Button okButton = dialogView.findViewById(R.id.ok);

                ((TextView) dialogView.findViewById(R.id.text)).setText(activity.getString(R.string.verifyemailaccount));
                ImageView warning = dialogView.findViewById(R.id.warning);

                warning.setVisibility(View.VISIBLE);
                warning.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_mail));

                builder.setView(dialogView);
                // Cancelable, so back only closes the dialog; only the ok button goes through
                // closeAndFinish and finishes the activity.
                builder.setCancelable(true);

                AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;

                okButton.setOnClickListener(v -> closeAndFinish(dialog, v));
                dialog.show();

                // The datasaved toast is shown at the same time as the dialog.
                Toast.makeText(ActivityRegister.this, ActivityRegister.this.getString(R.string.datasaved), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(ActivityRegister.this, ActivityRegister.this.getString(result.equals("error1") ? R.string.emailalreadyexists : R.string.error), Toast.LENGTH_LONG).show();
        }

        /**
         * Parameter order is email, pass, phone, name, surname, address, postal, city, country,
         * which differs from the field order; the call in the save handler must follow it.
         */
        public RegisterTask(String email, String pass, String phone, String name, String surname, String address, String postal, String city, String country) {
            this.email = email;
            this.password = pass;
            this.phone = phone;
            this.name = name;
            this.surname = surname;
            this.address = address;
            this.postal = postal;
            this.city = city;
            this.country = country;
        }
    }
}
