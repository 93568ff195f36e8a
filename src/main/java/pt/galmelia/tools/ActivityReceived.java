/*
 * Lists the messages received for the stored profile email and phone. scheduleLoad starts
 * LoadReceivedTask after a delay and cancels any earlier task. The result rebuilds receivedItems,
 * a new MessageListAdapter and the total and unread counters. The adapter's filter serves both the
 * search box and the favorites toggle. A reply that is not valid JSON retries after five seconds.
 * onResume offers profile creation when no name is stored.
 */
package pt.galmelia.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messages.list.MessageListAdapter;
import app.messages.list.MessageItem;
import app.messages.list.RequestHandler;
import app.messages.list.ViewTextWatcher;
import app.messages.list.ReceivedMessagesListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivityReceived extends MainActivity {

    public ProgressBar progressBar;
    /**
     * Holds the latest load so scheduleLoad can cancel it before starting another.
     */
    public LoadReceivedTask loadTask;
    public MessageListAdapter adapter;

    public TextView totalText, unreadText, favoriteTitle;
    public EditText searchField;
    public RecyclerView recyclerView;
    public Button backButton, infoButton;
    public LinearLayout searchPanel;
    public ImageButton favoriteButton;
    /**
     * False at start. toggleFavorites reads it before flipping it, so it always names the mode
     * currently shown.
     */
    public boolean favoritesOnly;

    /**
     * Shared by the adapter and updateUnreadCount. It is cleared and refilled in place on each
     * successful load.
     */
    public List<MessageItem> receivedItems = new ArrayList<MessageItem>();

    public class LoadReceivedTask extends AsyncTask<String, String, String> {

        public RequestHandler httpClient = new RequestHandler();

        @Override
        public String doInBackground(String... args) {

            HashMap<String,String> params = new HashMap<String,String>();
            params.put("email", profilePrefs.getString("email", ""));
            params.put("phone", profilePrefs.getString("phone", ""));

            // The server is queried with the stored email and phone, each blank if missing.
            return httpClient.sendPostRequest(baseUrl + "v1/getreceived.php", params);
        }

        @Override
        public void onPostExecute(String result) {
            if(getApplicationContext() != null) {
                // The literal reply "error" is ignored: nothing is retried and the progress bar
                // stays as it was.
                if(!result.equals("error")) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        JSONArray messages = jsonObj.getJSONArray("result");
                        receivedItems.clear();

                        for (int i = 0; i < messages.length(); i++) {
                            if(getApplicationContext() != null) {
                                JSONObject c = messages.getJSONObject(i);
                                // Favorite state is kept on the device under "recebidas_" plus the
                                // message uid and is true only when stored as "true". The read
                                // state comes from the server's "read" field, compared with
                                // "true".
                                receivedItems.add(new MessageItem(c.getString("uid"), c.getString("sender_id"), c.getString("name"), c.getString("receiver_email"), c.getString("receiver_phone"), c.getString("date"), c.getString("millis"), (profilePrefs.getString("recebidas_" + c.getString("uid"), "").equals("true")), (c.getString("read").equals("true"))));
                            }
                        }

                        // updateUnreadCount is passed as a callback so the adapter can refresh the
                        // unread counter after it changes an item.
                        adapter = new MessageListAdapter(ActivityReceived.this, receivedItems, "recebidas", new ReceivedMessagesListener(ActivityReceived.this), () -> updateUnreadCount());
                        recyclerView.setAdapter(adapter);
                        progressBar.setVisibility(View.GONE);

                        setTotalText(receivedItems.size() + "");

                        updateUnreadCount();

                    } catch (final JSONException e) {
                        // retry in 5 seconds
                        scheduleLoad(5);
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Counts the items whose read flag is false, for example 3 of 5 unread shows "3".
     */
    public void updateUnreadCount() {

        int unreadCount = 0;
        for(int i=0; i<receivedItems.size(); i++) {
            if(!receivedItems.get(i).read)
                unreadCount++;
        }

        unreadText.setText(unreadCount + "");

    }

    /**
     * Used by the no-profile dialog's ok button: the screen finishes, then the dialog is
     * cancelled.
     */
    public void closeOnDismiss(AlertDialog alertDialog, View view) {

        ActivityCompat.finishAfterTransition(this);
        alertDialog.cancel();

    }

    public void showInfoDialog(View view) {

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);
        TextView body = dialogView.findViewById(R.id.text);

        body.setText(getString(R.string.receivedtext));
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

    public void toggleFavorites(View view) {

        // Nothing happens before the first load, because the filter belongs to the adapter.
        if(adapter == null) return;

        if(favoritesOnly) {
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border));
            // Leaving favorites applies an empty filter, which shows the full list whatever text
            // is still in the search box.
            adapter.new MessageFilter().filter("");
            searchPanel.setVisibility(View.VISIBLE);
            favoriteTitle.setVisibility(View.GONE);
            unreadText.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
            // The "favorites" keyword is passed to the same filter as search text, and the search
            // panel is hidden so the two are not mixed.
            adapter.new MessageFilter().filter("favorites");
            searchPanel.setVisibility(View.GONE);
            favoriteTitle.setVisibility(View.VISIBLE);
            unreadText.setVisibility(View.INVISIBLE);
        }

        favoritesOnly = !favoritesOnly;

    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // no profile yet: offer to create one
        if (profilePrefs.getString("nome", null) == null) {

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Button okButton = dialogView.findViewById(R.id.ok);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            TextView body = dialogView.findViewById(R.id.text);
            body.setText(getString(R.string.createprofiletext));

            okButton.setText(getString(R.string.agree));
            cancelButton.setText(getString(R.string.createprofile));
            cancelButton.setVisibility(View.VISIBLE);

            builder.setView(dialogView);
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();

            alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            okButton.setOnClickListener(v -> closeOnDismiss(alertDialog, v));

            cancelButton.setOnClickListener(v -> {
                startActivity(new Intent(getApplicationContext(), ActivityRegister.class));
                alertDialog.cancel();
            });

            alertDialog.show();

        }

    }

    public void scheduleLoad(int seconds) {

        // The spinner is shown only when the list is empty, so reloads over existing data happen
        // without it.
        if(receivedItems.size() == 0)
            progressBar.setVisibility(View.VISIBLE);

        // The Handler is bound to the calling thread's looper. Even a 0-second delay runs after
        // the current call returns, and 5 becomes 5000 ms.
        new Handler().postDelayed(() -> {
            if(loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            loadTask = new LoadReceivedTask();
            loadTask.execute();

        }, seconds * 1000);
    }

    public void setTotalText(String total) {
        totalText.setText(total);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recebidas);
        progressBar = findViewById(R.id.progress);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(llm);

        // Set here, before scheduleLoad(0), because the load task and the favorite flags read
        // these preferences.
        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);

        backButton = findViewById(R.id.back);
        infoButton = findViewById(R.id.info);

        totalText = findViewById(R.id.total);
        unreadText = findViewById(R.id.unread);
        searchField = findViewById(R.id.search);
        searchPanel = findViewById(R.id.searchpannel);

        favoriteButton = findViewById(R.id.favorite);
        favoriteTitle = findViewById(R.id.favoriteTitle);

        infoButton.setOnClickListener(this::showInfoDialog);
        backButton.setOnClickListener(this::goBack);
        favoriteButton.setOnClickListener(this::toggleFavorites);

        searchField.addTextChangedListener(new ViewTextWatcher(searchField) {
            @Override
            public void onTextChange(Object v, Editable editable) {
                // Each text change re-filters the current adapter. Typing before the first load
                // does nothing.
                if(adapter != null) adapter.new MessageFilter().filter(searchField.getText().toString());

            }
        });

        scheduleLoad(0);

    }
}
