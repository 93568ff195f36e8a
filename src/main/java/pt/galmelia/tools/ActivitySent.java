/*
 * Loads the current user's sent messages from the server into a RecyclerView, with a total, an
 * unread count, text search and a favourites filter. onCreate wires the views and calls
 * scheduleLoad(0). After the delay, scheduleLoad cancels any earlier SentLoadTask and starts a new
 * one, whose onPostExecute hands the reply to populateSent. populateSent parses the JSON, rebuilds
 * sentList and the adapter and updates the counters; a parse failure schedules another load in 5
 * seconds. onResume shows a non-cancelable dialog when no profile name is stored, offering to
 * leave or to register.
 */
package pt.galmelia.tools;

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

import app.common.util.helpers.CommonUtils;
import app.messages.list.MessageListAdapter;
import app.messages.list.MessageItem;
import app.messages.list.RequestHandler;
import app.messages.list.SentMessagesListener;
import app.messages.list.ViewTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.galmelia.MainActivity;
import pt.galmelia.R;

public class ActivitySent extends MainActivity {
    public Button backButton, infoButton;
    public ProgressBar progressBar;
    /**
     * Null until the first successful populateSent. toggleFavorites and the search watcher check
     * for null, so they do nothing before data arrives.
     */
    public MessageListAdapter adapter = null;
    /**
     * Shared with the adapter and cleared then refilled on every successful load.
     */
    public List<MessageItem> sentList = new ArrayList();
    public RecyclerView listView;
    public SentLoadTask loadTask;
    public TextView totalText;
    public TextView unreadText;
    public EditText searchInput;
    public LinearLayout searchPanel;
    public ImageButton favoriteButton;
    public TextView favoriteTitle;

    /**
     * False at start; toggleFavorites reads it to pick a branch and flips it at the end.
     */
    public boolean showingFavorites;

    public class SentLoadTask extends AsyncTask {
        public RequestHandler requestHandler = new RequestHandler();

        @Override
        public Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<>();
            // The uid comes from profilePrefs and is empty when none is stored.
            params.put("uid", profilePrefs.getString("uid", ""));
            return CommonUtils.sendRequest(new StringBuilder(), MainActivity.baseUrl, "v1/getsent.php", this.requestHandler, params);
        }

        @Override
        public void onPostExecute(Object result) {
            String result2 = (String) result;

            // An "error" reply is dropped without a retry, and the progress bar is left as it was.
            if (ActivitySent.this.getApplicationContext() != null && !result2.equals("error")) {
                ActivitySent.this.populateSent(result2);
            }
        }
    }

    /**
     * Counts items whose read flag is false; for example, 5 items with 2 unread shows "2". It is
     * handed to the adapter as a callback so the adapter can refresh the count.
     */
    public void updateUnreadCount(){
        int count = 0;

        for(int i = 0; i < sentList.size(); i++){
            if(!sentList.get(i).read){
                count++;
            }
        }

        unreadText.setText(count + "");
    }

    /**
     * Starts finishing the activity, then cancels the dialog.
     */
    public void closeAndExit(AlertDialog d, View v) {
        ActivityCompat.finishAfterTransition(this);
        d.cancel();
    }

    public void showInfoDialog(View view) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button okButton = dialogView.findViewById(R.id.ok);

        ((TextView) dialogView.findViewById(R.id.text)).setText(ActivitySent.this.getString(R.string.senttext));

        okButton.setText(ActivitySent.this.getString(R.string.agree));

        builder.setView(dialogView);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okButton.setOnClickListener(v -> dialog.cancel());

        dialog.show();
    }

    public void goBack(View view) {
        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * The branch follows the state before the flip. Turning favourites on filters with "favorites"
     * and hides the search panel. Turning them off filters with an empty query and shows the panel
     * again.
     */
    public void toggleFavorites(View v) {
        if (this.adapter == null) return;

        if (showingFavorites) {
            this.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_border));
            this.adapter.new MessageFilter().filter("");
            this.searchPanel.setVisibility(View.VISIBLE);
            this.favoriteTitle.setVisibility(View.GONE);
        } else {
            this.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
            this.adapter.new MessageFilter().filter("favorites");
            this.searchPanel.setVisibility(View.GONE);
            this.favoriteTitle.setVisibility(View.VISIBLE);
        }

        // Hidden in both branches; nothing in this class makes it visible again.
        this.unreadText.setVisibility((View.INVISIBLE));

        showingFavorites = !showingFavorites;
    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing "nome" entry is treated as no profile.
        if (this.profilePrefs.getString("nome", null) == null) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_style, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            Button okButton = dialogView.findViewById(R.id.ok);
            Button cancelButton = dialogView.findViewById(R.id.cancel);

            ((TextView) dialogView.findViewById(R.id.text)).setText(ActivitySent.this.getString(R.string.createprofiletext));

            okButton.setText(ActivitySent.this.getString(R.string.agree));
            cancelButton.setText(ActivitySent.this.getString(R.string.createprofile));
            cancelButton.setVisibility(View.VISIBLE);

            builder.setView(dialogView);
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Ok leaves this screen. The second button opens registration and keeps this activity,
            // so onResume runs again on return and shows the dialog again while "nome" is still
            // missing.
            okButton.setOnClickListener(v -> closeAndExit(dialog, v));
            cancelButton.setOnClickListener(v -> {
                Intent sIntent = new Intent(ActivitySent.this.getApplicationContext(), ActivityRegister.class);
                ActivitySent.this.startActivity(sIntent);
                dialog.cancel();
            });

            dialog.show();
        }
    }

    /**
     * The progress bar is shown only while the list is empty, so reloads with data on screen do
     * not flash it. The delay is sec * 1000 ms: 0 runs as soon as the main queue allows, and 5
     * waits 5000 ms.
     */
    public void scheduleLoad(int sec) {
        if (sentList.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            // Cancelling the earlier task stops its onPostExecute, so only the newest reply fills
            // the list.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            loadTask = new SentLoadTask();
            loadTask.execute(new String[0]);
        }, sec * 1000);
    }

    public void setTotal(String s) {
        this.totalText.setText(s);
    }

    public void populateSent(String result) {
        try {
            // The reply must be an object holding a "result" array; anything else throws and leads
            // to the retry below.
            JSONArray array = new JSONObject(result).getJSONArray("result");
            this.sentList.clear();

            int i = 0;
            while (i < array.length()) {
                if (ActivitySent.this.getApplicationContext() != null) {
                    JSONObject object = array.getJSONObject(i);

                    // The shown name is name plus surname unless name reads as the text "null". In
                    // that case it falls back to the receiver phone, or to the receiver email when
                    // the phone is empty. Favourite status comes from the stored preference
                    // "enviadas_" + uid equalling "true", and read status comes from the server's
                    // "read" field.
                    this.sentList.add(new MessageItem(object.getString("uid"), object.getString("user"),
                                                      !object.getString("name").equals("null") ? object.getString("name") + " " + object.getString("surname") : object.getString("receiver_phone").equals("") ? object.getString("receiver_email") : object.getString("receiver_phone"),
                                                      object.getString("receiver_email"), object.getString("receiver_phone"),
                                                      object.getString("date"), object.getString("millis"),
                                                      this.profilePrefs.getString("enviadas_" + object.getString("uid"), "").equals("true"),
                                                      object.getString("read").equals("true")));
                }
                i++;
            }

            // A fresh adapter is built on each load over the same list, with the "enviadas" label,
            // a SentMessagesListener and updateUnreadCount as its refresh callback.
            adapter = new MessageListAdapter(this, this.sentList, "enviadas", new SentMessagesListener(this), () -> {updateUnreadCount();});
            listView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);

            setTotal((sentList.size() + ""));

            // Computes the same count as updateUnreadCount.
            int count = 0;

            for(int i2 = 0; i2 < sentList.size(); i2++){
                if(!sentList.get(i2).read){
                    count++;
                }
            }

            unreadText.setText(count + "");
        } catch (JSONException e) {
            // The retry refills sentList from the start.
            scheduleLoad(5);

            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviadas);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.progressBar = findViewById(R.id.progress);

        this.listView = findViewById(R.id.listView);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions.
        this.listView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        this.listView.setLayoutManager(layoutManager);

        // Assigned before scheduleLoad, whose task reads it in the background, and before onResume
        // reads "nome".
        this.profilePrefs = getSharedPreferences("profile", MODE_PRIVATE);

        this.backButton = findViewById(R.id.back);
        this.infoButton = findViewById(R.id.info);
        this.totalText = findViewById(R.id.total);
        this.unreadText = findViewById(R.id.unread);
        this.searchInput = findViewById(R.id.search);
        this.searchPanel = findViewById(R.id.searchpannel);
        this.favoriteButton = findViewById(R.id.favorite);
        this.favoriteTitle = findViewById(R.id.favoriteTitle);

        this.infoButton.setOnClickListener(this::showInfoDialog);
        this.backButton.setOnClickListener(this::goBack);
        this.favoriteButton.setOnClickListener(this::toggleFavorites);
        // Each text change filters again with the whole current text, not only the changed part.
        this.searchInput.addTextChangedListener(new ViewTextWatcher(this.searchInput) {
            @Override
            public void onTextChange(Object t, Editable editable) {
                if (ActivitySent.this.adapter != null) ActivitySent.this.adapter.new MessageFilter().filter(ActivitySent.this.searchInput.getText().toString());
            }
        });

        // First load, with no delay.
        scheduleLoad(0);
    }
}
