/*
 * Shows how many hearts the user has sent and received, as two numbers and a two-slice ring chart.
 * onCreate seeds the counts from the "profile" preferences, shows the loading dialog and starts
 * BalanceLoader, which posts the user's identifiers to the balance endpoint off the UI thread and
 * then, back on it, closes the dialog, parses the reply and fills the views. Every onResume checks
 * for a registered name and, without one, blocks the screen with a dialog that either leaves or
 * opens registration.
 */
package pt.galmelia.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.util.helpers.CommonUtils;
import app.messages.list.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;

import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityBalance extends MainActivity
{

    public TextView sentText, receivedText;
    /**
     * Seeded from stored values in onCreate and overwritten by the server reply; the labels and
     * chart are only filled from the reply.
     */
    public int sentCount = 0, receivedCount = 0;
    public PieChartView chart;
    public SharedPreferences prefs;
    public Button backButton, infoButton;

    /**
     * Used by the no-profile dialog's agree button, so agreeing closes the whole balance screen,
     * not just the dialog.
     */
    public void dismissDialog(AlertDialog dialog, View view)
    {
        ActivityCompat.finishAfterTransition(this);
        dialog.cancel();
    }

    public void onInfoClick(View view)
    {
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);
        TextView text = dialogView.findViewById(R.id.text);

        text.setText(getString(R.string.balancetext));
        okButton.setText(getString(R.string.agree));

        // Parametros do dialogo com a vista personalizada
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // The transparent background removes the default dialog frame so only the custom layout is
        // drawn.
        dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton.setOnClickListener(view1 -> dialog.cancel());

        dialog.show();
    }

    public void onBackClick(View view)
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onBackPressed()
    {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onResume()
    {
        // prefs is set in onCreate, which runs before onResume, so it is ready here. Because this
        // runs on every resume, coming back from ActivityRegister without a saved "nome" shows the
        // dialog again.
        super.onResume();

        String nome = prefs.getString("nome", null);

        if (nome == null)
        {
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_style, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Button okButton = dialogView.findViewById(R.id.ok);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            TextView text = dialogView.findViewById(R.id.text);

            text.setText(getString(R.string.createprofiletext));
            okButton.setText(getString(R.string.agree));
            cancelButton.setText(getString(R.string.createprofile));
            cancelButton.setVisibility(View.VISIBLE);

            // Parametros do dialogo com a vista personalizada
            builder.setView(dialogView);
            // Not cancelable, so back presses and outside taps can't skip the choice between
            // leaving and registering.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            okButton.setOnClickListener(view -> dismissDialog(dialog, view));

            // Despite its id, this button carries the create-profile label and opens registration;
            // the balance screen stays underneath.
            cancelButton.setOnClickListener(view ->
            {
                startActivity(new Intent(getApplicationContext(), ActivityRegister.class));
                dialog.cancel();
            });

            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_balance);

        // Must be assigned here, before onResume and BalanceLoader read it.
        prefs = this.getSharedPreferences("profile", MODE_PRIVATE);

        backButton = findViewById(R.id.back);
        infoButton = findViewById(R.id.info);
        chart = findViewById(R.id.chart);
        sentText = findViewById(R.id.enviadas);
        receivedText = findViewById(R.id.recebidas);

        sentCount = prefs.getInt("enviadas", 0);
        receivedCount = prefs.getInt("recebidas", 0);

        infoButton.setOnClickListener(this::onInfoClick);
        backButton.setOnClickListener(this::onBackClick);

        // Mostrar dialogo de loading
        showLoadingDialog();

        // Executar Async Task para obter dados
        new BalanceLoader().execute();
    }

    /**
     * The Bitmap parameter type goes unused: execute is called with no arguments and only the
     * preferences are read.
     */
    public class BalanceLoader extends AsyncTask<Bitmap, Void, String>
    {
        public RequestHandler requestHandler = new RequestHandler();

        public BalanceLoader()
        {

        }

        @Override
        public String doInBackground(Bitmap... bitmaps)
        {
            HashMap<String, String> postParams = new HashMap<>();

            // Missing identifiers are sent as empty strings rather than left out.
            postParams.put("uid", prefs.getString("uid", ""));
            postParams.put("phone", prefs.getString("phone", ""));
            postParams.put("email", prefs.getString("email", ""));

            // Blocking network call on the worker thread; its string result is handed to
            // onPostExecute on the UI thread.
            return CommonUtils.sendRequest(new StringBuilder(), MainActivity.baseUrl, "v1/getBalance.php", requestHandler, postParams);
        }

        @Override
        public void onPostExecute(String result)
        {
            // Closed before parsing so the loading dialog goes away even when the JSON below
            // throws.
            loadingDialog.cancel();

            try
            {
                JSONObject jsonResponse = new JSONObject(result);
                // Expects {"result":[{"enviadas":...,"recebidas":...}]}; only the first array
                // element is read, both values as strings passed through parseIntOrZero.
                JSONArray jsonMainNode = jsonResponse.getJSONArray("result");

                sentCount = parseIntOrZero(jsonMainNode.getJSONObject(0).getString("enviadas"));

                receivedCount = parseIntOrZero(jsonMainNode.getJSONObject(0).getString("recebidas"));

                sentText.setText(sentCount + "");
                receivedText.setText(receivedCount + "");

                // Coracoes enviados e recebidos
                ArrayList<SliceValue> pieData = new ArrayList<>();
                pieData.add(new SliceValue(sentCount, ContextCompat.getColor(ActivityBalance.this, R.color.colorPrimary)));
                pieData.add(new SliceValue(receivedCount, ContextCompat.getColor(ActivityBalance.this, R.color.colorYellow)));

                // Slice sizes are relative, so 3 sent and 1 received draws 75% primary colour and
                // 25% yellow; the center circle at 0.8 scale turns the pie into a ring.
                PieChartData piechartData = new PieChartData(pieData);

                piechartData.setHasCenterCircle(true);
                piechartData.setCenterCircleScale(0.8f);
                chart.setPieChartData(piechartData);

            } catch (JSONException ex)
            {
                // On malformed JSON the labels and chart keep whatever they showed before.
                ex.printStackTrace();
                Log.d("fodase", "Erro: " + ex.toString());
            }
        }
    }
}
