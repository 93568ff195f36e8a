/*
 * A profile editor that fills its fields and country spinner from the "profile" preferences
 * written at login and decodes the stored Base64 image into the avatar. A new photo takes three
 * steps: a storage permission request (code 1), the system picker (request code 1), then a crop
 * screen (request code 2) that hands the bitmap back through MainActivity.cachedBitmap. Saving
 * requires every field to be filled and a country other than spinner position 0. The fields, the
 * stored uid and password, and the Base64 photo are then sent to the server on a background task.
 * Only an "ok" reply copies the new values into preferences.
 */
package pt.galmelia.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.hdodenhof.circleimageview.CircleImageView;

import app.common.util.helpers.CommonUtils;
import app.messages.list.RequestHandler;

import java.util.HashMap;

import pt.galmelia.MainActivity;
import pt.galmelia.R;
import pt.galmelia.tools.ActivityCropPhoto;

public class ActivityProfile extends Fragment implements AdapterView.OnItemSelectedListener {

    //DIALOG
    public AlertDialog loadingDialog;
    //MAIN ACTIVITY REFERENCE
    public MainActivity activity;
    //FIELDS
    public EditText phoneField;
    public EditText emailField;
    public EditText nameField;
    public EditText surnameField;
    public EditText addressField;
    public EditText postalField;
    public EditText cityField;
    public Spinner countrySpinner;

    //IMAGE OBJECTS
    public SharedPreferences preferences;
    public CircleImageView profileImage;
    public Bitmap photo;

    /**
     * Builds the same non-cancelable loading dialog as the login screen;
     * SaveProfileTask.onPostExecute cancels it.
     */
    public final void showLoadingDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        loadingDialog.show();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Request code 1 is the gallery pick, whose URI is passed as the string extra "uri" to the
     * crop screen under request code 2. Code 2 takes the cropped bitmap from the static
     * MainActivity.cachedBitmap, not from the intent. A cancel is silent. Any other non-OK result,
     * or an OK result with no intent data, shows the cannot-open toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                Uri photoUri = data.getData();
                // A pick result without a URI is ignored without a message.
                if (photoUri != null) {
                    Intent intent = new Intent(activity, ActivityCropPhoto.class);
                    intent.putExtra("uri", photoUri.toString());
                    startActivityForResult(intent, 2);
                }
            } else {
                if (requestCode == 2) {
                    // photo is shared state: onCreateView also sets it from preferences, and the
                    // save button passes it to the task.
                    photo = MainActivity.cachedBitmap;
                    profileImage.setImageBitmap(photo);
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, getString(R.string.cannotopenphoto), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_profile, container, false);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
        // ADJUST_PAN keeps the focused field visible above the keyboard.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        preferences = activity.getSharedPreferences("profile", Activity.MODE_PRIVATE);
        phoneField = view.findViewById(R.id.phone);
        emailField = view.findViewById(R.id.email);
        nameField = view.findViewById(R.id.name);
        surnameField = view.findViewById(R.id.surname);
        Button saveButton = view.findViewById(R.id.save);
        profileImage = view.findViewById(R.id.profile);
        ImageButton editPhoto = view.findViewById(R.id.edit);
        countrySpinner = view.findViewById(R.id.country);
        addressField = view.findViewById(R.id.address);
        postalField = view.findViewById(R.id.postal);
        cityField = view.findViewById(R.id.city);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, getResources().getStringArray(R.array.country_arrays));
        countrySpinner.setAdapter(adapter);
        phoneField.setText(preferences.getString("phone", ""));
        emailField.setText(preferences.getString("email", ""));
        nameField.setText(preferences.getString("nome", ""));
        surnameField.setText(preferences.getString("apelido", ""));
        addressField.setText(preferences.getString("endereco", ""));
        postalField.setText(preferences.getString("codpostal", ""));
        cityField.setText(preferences.getString("cidade", ""));
        String profile = preferences.getString("image", "");
        // getPosition matches the stored country name against the country_arrays entries, so the
        // saved text must equal an entry for the spinner to show it.
        int selectedCountry = adapter.getPosition(preferences.getString("pais", ""));
        countrySpinner.setSelection(selectedCountry);

        // An empty stored image leaves the layout's default avatar. Otherwise the string is
        // Base64-decoded, and BitmapFactory returns null for bytes that are not an image.
        if (!(profile.equals(""))) {
            byte[] decode = Base64.decode(profile, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            profileImage.setImageBitmap(photo);
        }

        saveButton.setOnClickListener(v -> {
            // Any empty field, or spinner position 0, blocks the save and shows the
            // fill-all-fields toast. Position 0 is rejected in the same way as an empty field.
            if (CommonUtils.textEquals(nameField, "") || CommonUtils.textEquals(surnameField, "") || CommonUtils.textEquals(emailField, "") ||
                    CommonUtils.textEquals(phoneField, "") || CommonUtils.textEquals(addressField, "") || CommonUtils.textEquals(postalField, "") ||
                    CommonUtils.textEquals(cityField, "") || countrySpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(getContext(), getString(R.string.fillallfields), Toast.LENGTH_LONG).show();
            } else {
                showLoadingDialog();
                // The field text is captured at click time, so later edits do not change the
                // request.
                SaveProfileTask saveTask = new SaveProfileTask(emailField.getText().toString(), phoneField.getText().toString(), nameField.getText().toString(), surnameField.getText().toString(),
                        addressField.getText().toString(), postalField.getText().toString(), cityField.getText().toString(), countrySpinner.getSelectedItem().toString());
                // The current photo is the single execute argument, which doInBackground reads as
                // bitmaps[0].
                saveTask.execute(photo);
            }
        });

        profileImage.setOnClickListener(v -> pickPhoto());
        editPhoto.setOnClickListener(v -> pickPhoto());
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. On a grant, pickPhoto runs again and now opens the
        // picker; a denial does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPhoto();
        }
    }

    /**
     * Recolors the spinner's first child, the view showing the selection, to colorPrimary.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Without READ_EXTERNAL_STORAGE, asks for it under code 1 and lets onRequestPermissionsResult
     * retry. With the permission, opens ACTION_PICK on external images under request code 1.
     */
    public final void pickPhoto() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
    }

    /**
     * Holds the field values taken at click time. doInBackground builds and sends the request off
     * the main thread, and onPostExecute reports the result on it.
     */
    public class SaveProfileTask extends AsyncTask {

        public RequestHandler connection = new RequestHandler();
        public String email;
        public String phone;
        public String name;
        public String surname;
        public String address;
        public String postalCode;
        public String city;
        public String country;

        public SaveProfileTask(String email, String phone, String name,
                        String surname, String address, String postalCode, String city, String country) {
            this.email = email;
            this.phone = phone;
            this.name = name;
            this.surname = surname;
            this.address = address;
            this.postalCode = postalCode;
            this.city = city;
            this.country = country;
        }

        @Override
        public Object doInBackground(Object[] bitmaps) {
            HashMap<String, String> params = new HashMap<>();
            Bitmap auxBit = (Bitmap) bitmaps[0];
            // The bitmap is encoded with MainActivity.encodeToBase64. uid and pass are the values
            // ActivityLogin.saveUserData stored at login.
            params.put("image", activity.encodeToBase64(auxBit));
            params.put("uid", preferences.getString("uid", ""));
            params.put("pass", preferences.getString("pass", ""));
            params.put("email", email);
            params.put("phone", phone);
            params.put("name", name);
            params.put("surname", surname);
            params.put("address", address);
            params.put("postal", postalCode);
            params.put("city", city);
            params.put("country", country);

            // Returns the raw server body, which onPostExecute compares with "ok".
            return CommonUtils.sendRequest(new StringBuilder(), MainActivity.baseUrl, "v1/saveprofile.php", connection, params);
        }

        @Override
        public void onPostExecute(Object o) {
            String saveProfileResponse = (String) o;
            // The loading dialog is closed first, so it goes away on every outcome.
            loadingDialog.cancel();

            // Only the exact body "ok" counts as success. Any other reply shows the generic error
            // toast and leaves preferences unchanged.
            if (saveProfileResponse.equals("ok")) {
                SharedPreferences.Editor editor = preferences.edit();
                // Re-encodes the current photo field rather than reusing the string built for the
                // request, so the next onCreateView decodes the same picture.
                editor.putString("image", activity.encodeToBase64(photo));
                editor.putString("nome", name);
                editor.putString("apelido", surname);
                editor.putString("email", email);
                editor.putString("phone", phone);
                editor.putString("endereco", address);
                editor.putString("codpostal", postalCode);
                editor.putString("cidade", city);
                editor.putString("pais", country);
                editor.apply();
                Toast.makeText(getContext(), getString(R.string.datasaved), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }

    }
}
