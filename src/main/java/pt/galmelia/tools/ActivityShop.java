/*
 * Shows shop items fetched for the device language and opens ActivityShopCheckout with the chosen
 * items and total price. onCreate builds a ShopAdapter over the items list and calls
 * scheduleLoad(0). ItemsLoadTask refills that same list in place and notifies the adapter,
 * retrying after 5 seconds on JSON errors. The adapter's two lambdas write totalPrice and
 * selectedItems, which the buy button reads. onResume shows a non-cancelable dialog when no
 * profile name is stored.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.util.helpers.CommonUtils;
import app.messages.list.ShopAdapter;
import app.messages.list.ListItem;
import app.messages.list.SavedItem;
import app.messages.list.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityShop extends MainActivity {
    public Button backButton;
    public Button infoButton;
    public Button buyButton;
    public ProgressBar progressBar;
    public ItemsLoadTask loadTask;
    /**
     * Shared by reference with the ShopAdapter, so loads change it in place instead of replacing
     * it.
     */
    public List<ListItem> items = new ArrayList();

    public ArrayList<SavedItem> selectedItems = new ArrayList();

    /**
     * Stays 0 until the adapter reports a total; the buy button acts only above 0.
     */
    public float totalPrice;

    public class ItemsLoadTask extends AsyncTask {
        public RequestHandler requestHandler = new RequestHandler();

        @Override
        public Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<>();
            // Sends the default locale's language code, for example "pt" on a Portuguese locale.
            params.put("lang", Locale.getDefault().getLanguage());

            return CommonUtils.sendRequest(new StringBuilder(), MainActivity.baseUrl, "v1/getitems.php", this.requestHandler, params);
        }

        @Override
        public void onPostExecute(Object r) {
            String result2 = (String) r;

            // With an "error" reply or no context, nothing changes and the progress bar stays as
            // it was.
            if (getApplicationContext() == null || result2.equals("error")) {
                return;
            }

            try {
                JSONArray array = new JSONObject(result2).getJSONArray("result");
                // Cleared before filling so reloads do not duplicate items.
                items.clear();

                for (int i = 0; i < array.length(); i++) {
                    if (getApplicationContext() != null) {
                        JSONObject object = array.getJSONObject(i);

                        // All six keys are read with getString, so a missing key throws and the
                        // whole reply is retried after 5 seconds, which refills the list from the
                        // start.
                        items.add(new ListItem(object.getString("uid"), object.getString("name"),
                                               object.getString("price"), object.getString("breve_descricao"),
                                               object.getString("descricao"), object.getString("editavel")));
                    }
                }

                ((RecyclerView) findViewById(R.id.listView)).getAdapter().notifyDataSetChanged();
                // Hidden only after a successful parse.
                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {
                scheduleLoad(5);

                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }
        }
    }

    /**
     * Starts finishing the activity, then cancels the dialog.
     */
    public void closeDialog(AlertDialog d, View v) {
        ActivityCompat.finishAfterTransition(this);
        d.cancel();
    }

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    public void showInfoDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);

        ((TextView) dialogView.findViewById(R.id.text)).setText(this.getString(R.string.shoptext));

        okButton.setText(this.getString(R.string.agree));

        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton.setOnClickListener(v -> dialog.cancel());

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.profilePrefs.getString("nome", null) == null) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Button okButton = dialogView.findViewById(R.id.ok);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            ((TextView) dialogView.findViewById(R.id.text)).setText(this.getString(R.string.createprofiletext));

            okButton.setText(this.getString(R.string.agree));
            cancelButton.setText(this.getString(R.string.createprofile));
            cancelButton.setVisibility(View.VISIBLE);

            builder.setView(dialogView);
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            okButton.setOnClickListener(v -> this.closeDialog(dialog, v));
            cancelButton.setOnClickListener(v -> {
                Intent sIntent = new Intent(this.getApplicationContext(), ActivityRegister.class);
                this.startActivity(sIntent);
                dialog.cancel();
            });

            dialog.show();
        }
    }

    /**
     * Same pattern as in the other list screens: the progress bar shows only while the list is
     * empty, and any earlier task is cancelled before a new one starts after sec * 1000 ms.
     */
    public void scheduleLoad(int sec) {
        if (this.items.size() == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            loadTask = new ItemsLoadTask();
            loadTask.execute(new String[0]);
        }, sec * 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loja);

        this.progressBar = findViewById(R.id.progress);

        TextView totalPriceText = findViewById(R.id.totalprice);

        // The two lambdas store the adapter's running total and current selection in this
        // activity's fields.
        ShopAdapter adapter = new ShopAdapter(this, this.items, totalPriceText, total -> totalPrice = total, selected -> selectedItems = selected);
        RecyclerView lv = findViewById(R.id.listView);

        lv.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        lv.setLayoutManager(layoutManager);
        lv.setAdapter(adapter);

        this.buyButton = findViewById(R.id.comprar);
        this.backButton = findViewById(R.id.back);
        this.infoButton = findViewById(R.id.info);

        this.backButton.setOnClickListener(this::goBack);
        this.infoButton.setOnClickListener(this::showInfoDialog);
        this.buyButton.setOnClickListener(v -> {
            // With nothing selected, the total stays 0 and the click is ignored. The selection
            // goes as the Serializable ArrayList extra "arr" and the total as the float extra
            // "price".
            if (totalPrice > 0.0F) {
                Intent intent = new Intent(getApplicationContext(), ActivityShopCheckout.class);
                intent.putExtra("arr", selectedItems);
                intent.putExtra("price", totalPrice);
                this.startActivity(intent);
            }
        });

        // Set before onResume reads "nome"; the item request itself does not use it.
        this.profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);
        scheduleLoad(0);
    }

    /**
     * Callback shape for reporting the current list of selected items.
     */
    public interface ItemsCallback {
        void onSelectionChanged(ArrayList<SavedItem> list);
    }

    /**
     * Callback shape for reporting a new total price.
     */
    public interface TotalCallback {
        void onTotalChanged(float total);
    }
}
