/*
 * Shows a checkout form for a cart passed in the launching intent, prefills it from the stored
 * profile, and sends it as an order. onCreate reads the cart and price, builds a summary table
 * and, for each enabled item, one title and one text field per unit. CheckoutTask later rebuilds
 * the same view ids to read those fields back, so both loops must keep the same skip rule and key
 * scheme. The task posts the order and, when the server answers "ok", returns to MainActivity.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.messages.list.RequestHandler;
import app.messages.list.SavedItem;

import java.util.ArrayList;
import java.util.HashMap;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityShopCheckout extends MainActivity {
    public EditText phoneInput, nifInput, emailInput, nameInput, surnameInput, addressInput, postalInput, cityInput;
    public Spinner countrySpinner;
    public TableLayout itemTable;
    public TextView priceView;
    public Button backButton, saveButton;
    public LinearLayout itemPanel;
    /**
     * Replaced in onCreate by the list from the "arr" extra, so this empty list is discarded.
     */
    public ArrayList<SavedItem> cartItems = new ArrayList<>();
    /**
     * price keeps the raw unit from the intent; the on-screen total and the posted "valor" both
     * divide it by 100.
     */
    public float baseTextSize, scaledDensity, price;

    /**
     * Takes a View so it can serve as the back button's click handler by method reference; like
     * onBackPressed it finishes after any shared-element return transition.
     */
    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lojacheckout);
        // Pans the window instead of resizing it so the focused field stays visible above the
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Defaults to 0 when the caller sends no "price" extra, which then shows as "0.0€".
        price = getIntent().getFloatExtra("price", 0);
        baseTextSize = getResources().getDimension(R.dimen.textNormalSize);
        // Dividing the pixel dimension by scaledDensity turns it back into sp for the
        // COMPLEX_UNIT_SP calls below; e.g. 42px at scaledDensity 3 gives 14sp.
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // The cart arrives as a serialized ArrayList under "arr"; the cast is unchecked.
        cartItems = (ArrayList<SavedItem>) getIntent().getSerializableExtra("arr");
        phoneInput = findViewById(R.id.phone);
        nifInput = findViewById(R.id.nif);
        emailInput = findViewById(R.id.email);
        nameInput = findViewById(R.id.name);
        surnameInput = findViewById(R.id.surname);
        countrySpinner = findViewById(R.id.country);
        addressInput = findViewById(R.id.address);
        postalInput = findViewById(R.id.postal);
        cityInput = findViewById(R.id.city);
        itemTable = findViewById(R.id.table);
        itemPanel = findViewById(R.id.itemPannel);
        ArrayAdapter paisesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.country_arrays));
        countrySpinner.setAdapter(paisesAdapter);
        phoneInput.setText(profilePrefs.getString("phone", ""));
        emailInput.setText(profilePrefs.getString("email", ""));
        nameInput.setText(profilePrefs.getString("nome", ""));
        surnameInput.setText(profilePrefs.getString("apelido", ""));
        addressInput.setText(profilePrefs.getString("endereco", ""));
        postalInput.setText(profilePrefs.getString("codpostal", ""));
        cityInput.setText(profilePrefs.getString("cidade", ""));
        // getPosition gives -1 when no entry matches the saved country name.
        int spinnerPosition = paisesAdapter.getPosition(profilePrefs.getString("pais", ""));
        countrySpinner.setSelection(spinnerPosition);

        // Removes every row after the first child, so rebuilding always starts from that single
        // row.
        if (itemTable.getChildCount() > 1) itemTable.removeViews(1, itemTable.getChildCount() - 1); //clean table
        for (int i = 0; i < cartItems.size(); i++) {
            // Items whose value is the string "0" get no row and no message fields; CheckoutTask
            // applies the same test, so i means the same item in both loops.
            if (getApplicationContext() != null && !cartItems.get(i).value.equals("0")) {
                TableRow tableRow = new TableRow(this);
                tableRow.setGravity(Gravity.CENTER);
                TextView rowContent1 = new TextView(this);
                rowContent1.setText(cartItems.get(i).value);
                rowContent1.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize / scaledDensity);
                rowContent1.setTextColor(Color.GRAY);
                rowContent1.setGravity(Gravity.CENTER);
                rowContent1.setSingleLine(true);
                rowContent1.setEllipsize(TextUtils.TruncateAt.END);
                tableRow.addView(rowContent1);
                TextView rowContent2 = new TextView(this);
                rowContent2.setText(cartItems.get(i).id);
                rowContent2.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize / scaledDensity);
                rowContent2.setTextColor(Color.GRAY);
                rowContent2.setGravity(Gravity.CENTER);
                rowContent2.setSingleLine(true);
                rowContent2.setEllipsize(TextUtils.TruncateAt.END);
                rowContent2.setWidth(0);
                tableRow.addView(rowContent2);
                TextView rowContent3 = new TextView(this);
                // The label is shown with a euro sign appended.
                rowContent3.setText(cartItems.get(i).label + "€");
                rowContent3.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize / scaledDensity);
                rowContent3.setTextColor(Color.GRAY);
                rowContent3.setGravity(Gravity.CENTER);
                rowContent3.setSingleLine(true);
                rowContent3.setEllipsize(TextUtils.TruncateAt.END);
                tableRow.addView(rowContent3);
                itemTable.addView(tableRow);
                // Only enabled items get message inputs: one bold title and one EditText per unit,
                // the count coming from parseIntOrZero applied to value.
                if (cartItems.get(i).enabled) {
                    for (int y = 0; y < parseIntOrZero(cartItems.get(i).value); y++) {
                        TextView titleView = new TextView(this);
                        RelativeLayout.LayoutParams textparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textparams.topMargin = 20;
                        titleView.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
                        titleView.setTypeface(null, Typeface.BOLD);
                        titleView.setText(cartItems.get(i).id);
                        titleView.setSingleLine(true);
                        titleView.setGravity(4);
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize / scaledDensity);
                        titleView.setLayoutParams(textparams);
                        itemPanel.addView(titleView);
                        EditText inputText = new EditText(this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.topMargin = 10;
                        inputText.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
                        inputText.setHintTextColor(ContextCompat.getColor(this, R.color.darkGrey));
                        // Each message is capped at 30 characters.
                        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
                        inputText.setHint(getString(R.string.custommessage));
                        inputText.setInputType(InputType.TYPE_CLASS_TEXT);
                        inputText.setSingleLine(true);
                        // The id is the hashCode of "resource" + i + "_" + y, e.g. item 2, unit 1
                        // hashes "resource2_1"; CheckoutTask computes the same string to find this
                        // field, so changing either side breaks the lookup.
                        inputText.setId(("resource" + i + "_" + y).hashCode());//add unique id
                        inputText.setGravity(4);
                        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize / scaledDensity);
                        inputText.setPadding(20, 20, 20, 20);
                        inputText.setBackground(getDrawable(R.drawable.searchview_gary));
                        inputText.setLayoutParams(params);
                        itemPanel.addView(inputText);
                    }
                }
            }
        }

        backButton = findViewById(R.id.back);
        saveButton = findViewById(R.id.save);
        priceView = findViewById(R.id.price);
        // Float division keeps the fraction: a price of 1250 shows as "12.5€".
        priceView.setText(price / 100 + "€");

        // Copies every form value on the UI thread into a new CheckoutTask; the loading dialog
        // shown here is cancelled in onPostExecute.
        saveButton.setOnClickListener((View v) -> {
            showLoadingDialog();
            new CheckoutTask(
                    nameInput.getText().toString(),
                    nifInput.getText().toString(),
                    surnameInput.getText().toString(),
                    emailInput.getText().toString(),
                    phoneInput.getText().toString(),
                    addressInput.getText().toString(),
                    postalInput.getText().toString(),
                    cityInput.getText().toString(),
                    countrySpinner.getSelectedItem().toString()

            ).execute();
        });
        backButton.setOnClickListener(this::goBack);

        //build dialog box
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        // A non-cancelable confirmation dialog appears each time the screen is created, asking the
        // user to check their data; its single button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ImageView dialogIcon = dialogView.findViewById(R.id.img);
        Button dialogButton = dialogView.findViewById(R.id.ok);
        TextView dialogMessage = dialogView.findViewById(R.id.text);
        TextView dialogTitle = dialogView.findViewById(R.id.textBold);

        dialogTitle.setVisibility(View.VISIBLE);
        dialogMessage.setText(getString(R.string.editdata));
        dialogTitle.setText(getString(R.string.confirm));
        dialogButton.setText(getString(R.string.agree));
        dialogIcon.setVisibility(View.VISIBLE);
        dialogIcon.setImageResource(R.drawable.ic_edit_blue);
        AlertDialog dialog = builder.setView(dialogView).setCancelable(false).create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        // The transparent window background lets the inflated dialog layout supply its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogButton.setOnClickListener(v -> dialog.cancel());
        dialog.show();
    }

    /**
     * Inner, non-static task so it can read the activity's cart, price, item panel and
     * profilePrefs while sending the order.
     */
    public class CheckoutTask extends AsyncTask {

        public String name, nif, surname, email, phone, address, postalCode, city, country;
        public RequestHandler requestHandler = new RequestHandler();

        public CheckoutTask(String name, String nif, String surname, String email, String phone, String address, String postalCode, String city, String country) {
            this.name = name;
            this.nif = nif;
            this.surname = surname;
            this.email = email;
            this.phone = phone;
            this.address = address;
            this.postalCode = postalCode;
            this.city = city;
            this.country = country;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<>();
            // Name fields are joined with a space; nome2 and telemovel2 send the stored profile
            // values alongside what was typed in the form.
            params.put("nome", name + " " + surname);
            params.put("nif", nif);
            params.put("nome2", profilePrefs.getString("nome", "") + " " + profilePrefs.getString("apelido", ""));
            params.put("email", email);
            params.put("telemovel", phone);
            params.put("telemovel2", profilePrefs.getString("phone", ""));
            params.put("morada", address);
            params.put("cod_postal", postalCode);
            params.put("cidade", city);
            String cartContent = "";
            for (int i = 0; i < cartItems.size(); i++) {
                if (getApplicationContext() != null && !cartItems.get(i).value.equals("0")) {
                    // Each item line is value + "X " + id, then one parenthesised message per unit
                    // for enabled items, then a newline; e.g. value "2", id "Mug", messages "A"
                    // and "B" give "2X Mug (A) (B) \n".
                    cartContent = cartContent + cartItems.get(i).value + "X " + cartItems.get(i).id + " ";
                    if (cartItems.get(i).enabled) {
                        for (int y = 0; y < parseIntOrZero(cartItems.get(i).value); y++) {
                            // Recomputes the id given in onCreate to fetch each message field from
                            // itemPanel.
                            cartContent = cartContent + "(" + ((EditText) itemPanel.findViewById(("resource" + i + "_" + y).hashCode())).getText().toString() + ") ";
                        }
                    }
                    cartContent += "\n";
                }
            }
            params.put("pedido", cartContent);
            params.put("pais", country);
            // Sends the same figure shown in priceView, as text.
            params.put("valor", price/100 + "");
            // The blocking POST runs on the background thread; its return value is handed to
            // onPostExecute.
            return requestHandler.sendPostRequest(MainActivity.baseUrl + "v1/encomenda.php", params);
        }

        @Override
        public void onPostExecute(Object result) {
            // The reply is treated as a plain string; only the exact text "ok" counts as success.
            String string = (String) result;
            loadingDialog.cancel(); //hide loading dialog
            if (getApplicationContext() != null) {
                if (string.equals("ok")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("ammount2", price/100 + "");
                    // CLEAR_TOP brings an existing MainActivity to the front and finishes the
                    // activities above it, such as this checkout; the paid amount travels as
                    // "ammount2".
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Any other reply keeps the user on the form with a short error toast.
                    Toast.makeText(ActivityShopCheckout.this, getString(R.string.cannotcheckout), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
