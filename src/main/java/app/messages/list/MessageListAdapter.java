/*
 * RecyclerView adapter that shows one folder's messages and narrows them through its Filter.
 * allMessages keeps the full list, messages holds what is shown, and each filter pass replaces
 * messages and reports its size through countListener. Binding formats a relative sent time and
 * downloads the sender photo and up to two thumbnails with Picasso, storing each bitmap on its
 * MessageItem so later binds skip the network. Favorites live in the activity's profilePrefs under
 * folder + "_" + uid, and tapping a thumbnail in the "recebidas" folder asks the server to mark
 * the message read.
 */
package app.messages.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pt.galmelia.MainActivity;
import pt.galmelia.R;
import pt.galmelia.tools.ActivityFullscreenPhoto;

public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Set by casting the constructor's Activity, so that argument must be a MainActivity or
     * construction throws ClassCastException.
     */
    public MainActivity activity;
    public String folder;
    /**
     * Unfiltered source list that every filter pass reads from; it starts as the same list object
     * as messages.
     */
    public List<MessageItem> allMessages;
    /**
     * Rows currently shown; every position used by holders, targets and MarkReadTask indexes this
     * list, not allMessages.
     */
    public List<MessageItem> messages;
    public Context context;

    public Target picassoTarget;

    /**
     * Receives the shown count as a decimal string, for example "3", after each filter pass.
     */
    public MainActivity.StringCallback countListener;
    public MainActivity.NoArgCallback refreshListener;

    /**
     * Holds the views of one list_sent_received row; its click handlers read the row's current
     * adapter position at click time.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView uidView;
        public TextView userView;
        public TextView nameView;
        public TextView dateView;
        public ImageView image1View;
        public ImageView image2View;
        public CardView image1Panel;
        public CardView image2Panel;
        public ImageView photoView;
        public LinearLayout mainPanel;
        public ImageView favoriteButton;

        public MessageViewHolder(View itemView) {
            super(itemView);
            uidView = itemView.findViewById(R.id.uid);
            userView = itemView.findViewById(R.id.user);
            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
            image1View = itemView.findViewById(R.id.img1);
            image2View = itemView.findViewById(R.id.img2);
            image1Panel = itemView.findViewById(R.id.img1pannel);
            image2Panel = itemView.findViewById(R.id.img2pannel);
            favoriteButton = itemView.findViewById(R.id.favorite);
            mainPanel = itemView.findViewById(R.id.mainPannel);
            photoView = itemView.findViewById(R.id.image);
        }

        public void onFavoriteClick(View view) {
            SharedPreferences.Editor editor = activity.profilePrefs.edit();
            // The key joins folder and uid, so folder "recebidas" and uid "42" give
            // "recebidas_42", which keeps favorites separate per folder.
            String id = folder + "_" + messages.get(getAdapterPosition()).getUid();
            // Toggles between "true" and the empty string; any other stored value counts as not
            // favorite and becomes "true".
            if (activity.profilePrefs.getString(id, "").equals("true"))
                editor.putString(id, "");
            else editor.putString(id, "true");
            editor.apply();
            notifyItemChanged(getAdapterPosition());
        }

        public void onImage1Click(View view) {
            // The bitmap reaches ActivityFullscreenPhoto through its static photo field, which is
            // set before the activity is started.
            ActivityFullscreenPhoto.photo = messages.get(getAdapterPosition()).getImage1();
            activity.startActivity(new Intent(activity, ActivityFullscreenPhoto.class));
            // Only received messages are marked read; the task gets the uid and the position the
            // row has now.
            if (folder.equals("recebidas"))
                new MarkReadTask(messages.get(getAdapterPosition()).getUid(), getAdapterPosition()).execute();
        }

        public void onImage2Click(View view) {
            ActivityFullscreenPhoto.photo = messages.get(getAdapterPosition()).getImage2();
            activity.startActivity(new Intent(activity, ActivityFullscreenPhoto.class));
            if (folder.equals("recebidas"))
                new MarkReadTask(messages.get(getAdapterPosition()).getUid(), getAdapterPosition()).execute();
        }
    }

    public MessageListAdapter(Activity activity, List<MessageItem> msgs, String folder, MainActivity.StringCallback countListener, MainActivity.NoArgCallback refreshListener) {
        messages = msgs;
        allMessages = msgs;
        this.countListener = countListener;
        this.refreshListener = refreshListener;
        context = activity;
        this.folder = folder;
        this.activity = (MainActivity) activity;
    }

    @Override public int getItemCount() {
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_sent_received, viewGroup, false);
        return new MessageViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        if (viewHolder instanceof MessageViewHolder) {
            MessageViewHolder holder = ((MessageViewHolder)viewHolder);
            // Listeners are set again on every bind; they call holder methods that look up the
            // position on click, so a recycled holder acts on its new row.
            holder.image1View.setOnClickListener(v -> holder.onImage1Click(v));
            holder.image2View.setOnClickListener(v -> holder.onImage2Click(v));
            holder.favoriteButton.setOnClickListener(v -> holder.onFavoriteClick(v));
            holder.uidView.setText(messages.get(index).uid);
            holder.userView.setText(messages.get(index).user);
            holder.nameView.setText(messages.get(index).name);
            // DATE BASED ON NOW - SENT
            long nowSeconds = messages.get(index).nowSeconds;
            // Elapsed seconds choose the label: 0 or less shows the "now" text, 1 to 59 seconds
            // ago, 60 to 119 one minute, 120 to 3599 whole minutes, and an hour or more a calendar
            // date.
            long sentSeconds = messages.get(index).sentSeconds;
            long elapsed = nowSeconds - sentSeconds;
            String dateText;
            if (elapsed >= 3600L) {
                Calendar sentCalendar = Calendar.getInstance(Locale.getDefault());
                sentCalendar.setTimeInMillis(sentSeconds * 1000L);
                // Setting the time zone after the instant keeps the instant and recomputes the
                // fields, so the year and weekday comparisons use Lisbon local time.
                sentCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
                Calendar nowCalendar = Calendar.getInstance(Locale.getDefault());
                nowCalendar.setTimeInMillis(nowSeconds * 1000L);
                nowCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Lisbon"));
                // Within the same year: a week or more gives "d MMMM", the same weekday under a
                // day gives today, the previous weekday gives yesterday, and anything else the
                // short weekday name.
                if (sentCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                    if (elapsed >= 604800L) {
                        dateText = String.format(activity.getString(R.string.at), DateFormat.format("d MMMM", sentCalendar),
                                DateFormat.format("kk:mm", sentCalendar));
                    } else if (sentCalendar.get(Calendar.DAY_OF_WEEK) == nowCalendar.get(Calendar.DAY_OF_WEEK) && elapsed < 86400L) {
                        dateText = String.format(activity.getString(R.string.at), activity.getString(R.string.today),
                                DateFormat.format("kk:mm", sentCalendar).toString());
                    } else if (sentCalendar.get(Calendar.DAY_OF_WEEK) % 7 + 1 == nowCalendar.get(Calendar.DAY_OF_WEEK)) {
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 + 1 gives the
                        // next weekday and wraps Saturday 7 to Sunday 1; sent Monday 23:00 with
                        // now Tuesday 01:00 is 7200 seconds and lands here.
                        dateText = String.format(activity.getString(R.string.at), activity.getString(R.string.yesterday),
                                DateFormat.format("kk:mm", sentCalendar).toString());
                    } else {
                        dateText = String.format(activity.getString(R.string.at), DateFormat.format("EEE", sentCalendar).toString(),
                                DateFormat.format("kk:mm", sentCalendar).toString());
                    }
                } else {
                    // Different years always show the full date with the year, even under a week,
                    // as across New Year.
                    dateText = String.format(activity.getString(R.string.at), DateFormat.format("d MMMM yyyy", sentCalendar),
                            DateFormat.format("kk:mm", sentCalendar));
                }
            } else if (elapsed >= 120L) {
                // Integer division truncates, so 150 seconds reads as 2 minutes.
                dateText = String.format(activity.getString(R.string.agominutes), "" + elapsed / 60L);
            } else if (elapsed >= 60L) {
                dateText = String.format(activity.getString(R.string.agominute), "" + elapsed / 60L);
            } else if (elapsed > 0L) {
                dateText = String.format(activity.getString(R.string.agoseconds), "" + elapsed);
            } else {
                dateText = activity.getString(R.string.now);
            }
            holder.dateView.setText(dateText);

            // A cached photo is drawn directly; otherwise a download starts with the sender's user
            // as both the file name and the text the target checks before drawing.
            if (messages.get(index).photo == null) {
                final String imageName = messages.get(index).user;
                picassoTarget = new ItemImageTarget(this, index, holder.userView, imageName, holder.photoView);
                try {
                    // Requests baseUrl + "profiles/" + user + ".jpg"; NO_CACHE makes Picasso skip
                    // its memory cache, and the bitmap is kept on the MessageItem instead.
                    RequestCreator loader = ImageLoader.getInstance(context).load(MainActivity.baseUrl + "profiles/" + imageName + ".jpg");
                    loader.memoryPolicy(MemoryPolicy.NO_CACHE);
                    loader.into(picassoTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("fodase", "Erro: " + e.toString());
                }
                // Picasso holds Targets only weakly, so the view tag keeps this one reachable
                // until the load finishes.
                holder.photoView.setTag(picassoTarget);
            } else holder.photoView.setImageBitmap(messages.get(index).photo);
            // MESSAGE 1
            if (messages.get(index).image1 == null) {
                // The image and its card stay hidden until loadThumbnail's target gets a bitmap.
                holder.image1View.setVisibility(View.GONE);
                holder.image1Panel.setVisibility(View.GONE);
                loadThumbnail(index, holder.image1View, holder.image1Panel, holder.uidView, messages.get(index).uid, "1");
            } else {
                holder.image1View.setImageBitmap(messages.get(index).image1);
                holder.image1View.setVisibility(View.VISIBLE);
                holder.image1Panel.setVisibility(View.VISIBLE);
            }
            // MESSAGE 2
            if (messages.get(index).image2 == null) {
                holder.image2View.setVisibility(View.GONE);
                holder.image2Panel.setVisibility(View.GONE);
                loadThumbnail(index, holder.image2View, holder.image2Panel, holder.uidView, messages.get(index).uid, "2");
            } else {
                holder.image2View.setImageBitmap(messages.get(index).image2);
                holder.image2View.setVisibility(View.VISIBLE);
                holder.image2Panel.setVisibility(View.VISIBLE);
            }
            // UNREAD STYLING
            holder.mainPanel.setBackground((!messages.get(index).read) && (!folder.equals("enviadas")) ? ContextCompat.getDrawable(context, R.drawable.unread) : null);
            // FAVORITE STYLING
            holder.favoriteButton.setImageResource(activity.profilePrefs.getString(folder + "_" + messages.get(index).uid, "").equals("true") ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        }
    }

    /**
     * Downloads thumbnail idx of message imageName, for example baseUrl + "enviadas/42_2.jpg" for
     * uid "42" and idx "2". The target caches the bitmap into image1 or image2 and reveals the
     * view and card only if holderUid still shows that uid.
     */
    public final void loadThumbnail(final int index, final ImageView imageView, final CardView layoutView, final TextView holderUid, final String imageName, final String idx) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The size check skips positions that no longer exist because a filter pass shrank
                // messages.
                if (messages.size() > index) {
                    if (idx.equals("1")) {
                        messages.get(index).image1 = bitmap;
                    } else if (idx.equals("2")) {
                        messages.get(index).image2 = bitmap;
                    }
                    if (holderUid.getText().equals(imageName)) {
                        activity.setImageWithFade(imageView, bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        layoutView.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if (messages.size() > index) {
                    if (holderUid.getText().equals(imageName)) {
                        // On failure the logo is set but the view and card stay GONE, since only a
                        // successful load makes them visible.
                        imageView.setImageResource(R.drawable.logo_small);
                    }
                }
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                imageView.setImageResource(R.drawable.logo_small);
            }
        };
        picassoTarget = target;
        try {
            RequestCreator loader = ImageLoader.getInstance(context).load(MainActivity.baseUrl + "enviadas/" + imageName + "_" + idx + ".jpg");
            loader.into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
        // Tagging the view keeps the weakly held Target alive; picassoTarget alone would be
        // replaced by the next load.
        imageView.setTag(target);
    }

    /**
     * Background POST that marks one message read on the server; position indexes messages as it
     * was when the task was created.
     */
    public class MarkReadTask extends AsyncTask<String, Integer, String> {

        public String userId;
        public int position;
        public RequestHandler requestHandler = new RequestHandler();

        public MarkReadTask(String uid, int posicao) {
            userId = uid;
            position = posicao;
        }

        @Override public String doInBackground(String... strings) {
            // Making HTTP Request
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", userId);
            // Posts a single uid field to baseUrl + "v1/read.php"; the returned string goes to
            // onPostExecute.
            return requestHandler.sendPostRequest(MainActivity.baseUrl + "v1/read.php", params);
        }

        @Override public void onPostExecute(String s) {
            // Only an exact "ok" reply marks the item read, rebinds the row to drop the unread
            // background and calls refreshListener; any other reply changes nothing.
            if (s.equals("ok")) {
                messages.get(position).read = true;
                notifyItemChanged(position);
                refreshListener.onCallback();
            }
        }
    }

    @Override public Filter getFilter() {
        return new MessageFilter(this);
    }

    public class MessageFilter extends Filter {

        private final MessageListAdapter adapter;

        public MessageFilter() {
            this(MessageListAdapter.this);
        }

        public MessageFilter(MessageListAdapter adapter) {
            super();
            this.adapter = adapter;
        }

        /**
         * Runs on the Filter's worker thread and always reads allMessages. An empty query restores
         * the full list, the exact word "favorites" keeps items whose preference key holds "true",
         * and other text keeps items whose name, email or phone contains it ignoring case, so
         * "ana" matches "Mariana".
         */
        @Override protected FilterResults performFiltering(CharSequence charSequence) {
            String string = charSequence.toString();
            List<MessageItem> result;
            if (string.isEmpty()) {
                // The full list object itself is returned, not a copy, so after this pass messages
                // and allMessages are the same object again.
                result = adapter.allMessages;
            } else if (string.equals("favorites")) {
                ArrayList<MessageItem> filtered = new ArrayList();
                for (MessageItem message : adapter.allMessages) {
                    if (adapter.activity.profilePrefs.getString(adapter.folder + "_" + message.uid, "").equals("true")) filtered.add(message);
                }
                result = filtered;
            } else {
                // STRING SEARCH
                ArrayList<MessageItem> filtered = new ArrayList();
                for (MessageItem message : adapter.allMessages) {
                    if (message.name.toLowerCase().contains(string.toLowerCase()) || message.email.toLowerCase().contains(string.toLowerCase()) || message.phone.toLowerCase().contains(string.toLowerCase())) {
                        filtered.add(message);
                    }
                }
                result = filtered;
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = result;
            return filterResults;
        }

        @Override protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Called on the main thread; it swaps the shown list, reports its size and redraws
            // every row.
            adapter.messages = (ArrayList<MessageItem>) filterResults.values;
            adapter.countListener.onResult(adapter.messages.size() + "");
            adapter.notifyDataSetChanged();
        }
    }
}
