/*
 * Binds a list of shop items to rows that show the name, unit price, line total and count, each
 * row with add and remove buttons and a details dialog. Prices and totals are held in cents and
 * shown in euros by dividing by 100. A row whose item has no bitmap starts an image download into
 * an ImageTarget on each bind. The remove listener changes an item's count and total in place,
 * then calls notifyItemChanged and updateTotals. updateTotals recomputes the grand total, shows
 * it, and reports the total and a rebuilt SavedItem list to the two callbacks.
 */
package app.messages.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import pt.galmelia.MainActivity;
import pt.galmelia.R;
import pt.galmelia.tools.ActivityFullscreenPhoto;
import pt.galmelia.tools.ActivityShop;

/**
 * Adapter de Lista
 */
public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the click listeners, which change count and total on these objects directly;
     * getItemCount reports zero when this is null.
     */
    public List<ListItem> items;
    public Context context;
    public TextView totalView;
    public ActivityShop.TotalCallback totalListener;
    public ActivityShop.ItemsCallback itemsListener;
    public MainActivity activity;
    /**
     * Only the target from the latest bind is held here; each row's own target is kept as its
     * image view's tag.
     */
    public Target imageTarget;

    public ShopAdapter(final Activity context, final List<ListItem> items,
                       final TextView totalView, final ActivityShop.TotalCallback totalListener,
                       final ActivityShop.ItemsCallback itemsListener) {
        this.items = items;
        this.context = context;
        this.totalView = totalView;
        this.totalListener = totalListener;
        this.itemsListener = itemsListener;
        // The cast throws ClassCastException unless the activity passed in is a MainActivity; the
        // dialog builder and the fullscreen photo intent use it.
        activity = (MainActivity) context;
    }

    /**
     * Caches the row's views and a link back to the adapter, so listeners can reach the items and
     * updateTotals.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder {

        public final ShopAdapter adapter;
        public ImageView image;
        public TextView uid, name, price, unitPrice, counter;
        public ImageButton infoButton;
        public ImageView addButton, removeButton;

        public ShopViewHolder(final View view) {
            super(view);
            adapter = ShopAdapter.this;
            uid = view.findViewById(R.id.uid);
            name = view.findViewById(R.id.name);
            price = view.findViewById(R.id.price);
            infoButton = view.findViewById(R.id.info);
            unitPrice = view.findViewById(R.id.priceuni);
            counter = view.findViewById(R.id.counter);
            addButton = view.findViewById(R.id.add);
            removeButton = view.findViewById(R.id.remove);
            image = view.findViewById(R.id.image);
        }

        /**
         * The item is looked up by getAdapterPosition at click time rather than the bound
         * position, so it follows the row after inserts or moves; the info button and the image
         * open the same dialog.
         */
        public void onInfoClick(View view) {
            adapter.showDetailDialog(adapter.items.get(getAdapterPosition()).getUid(),
                    adapter.items.get(getAdapterPosition()).getDescription(),
                    adapter.items.get(getAdapterPosition()).getImage());
        }

        public void onImageClick(View view) {
            adapter.showDetailDialog(adapter.items.get(getAdapterPosition()).getUid(),
                    adapter.items.get(getAdapterPosition()).getDescription(),
                    adapter.items.get(getAdapterPosition()).getImage());
        }

    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches rows itself, while parent still
        // supplies the layout params.
        final View view = LayoutInflater.from(context).inflate(R.layout.list_loja, parent, false);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderParent, int position) {

        if (holderParent instanceof ShopViewHolder) {

            ShopViewHolder holder = (ShopViewHolder) holderParent;
            holder.uid.setText(items.get(position).uid);
            holder.name.setText(items.get(position).name);
            // Values are cents: a price of 250 shows as "2.5€/uni." because float-to-string drops
            // trailing zeros.
            holder.unitPrice.setText(items.get(position).price / 100.0F + "€/uni.");
            holder.price.setText(items.get(position).total / 100.0F + "€");
            holder.counter.setText(items.get(position).count + "");

            // A bitmap already on the item is shown directly; otherwise a new download starts each
            // time this row is bound.
            if (items.get(position).image != null) {
                holder.image.setImageBitmap(items.get(position).image);
            } else {
                String uid = items.get(position).uid;
                imageTarget = new ImageTarget(this, holder.image, position, holder.uid, uid);
                try {
                    // The URL is baseUrl followed by items/<uid>.jpg. Errors while building or
                    // starting the request are only logged, and the image view keeps whatever it
                    // showed before.
                    final RequestCreator loader = ImageLoader.getInstance(context).load(MainActivity.baseUrl
                            + "items/" + uid + ".jpg");
                    // NO_CACHE skips the memory cache lookup, so a rebind fetches the image again.
                    loader.memoryPolicy(MemoryPolicy.NO_CACHE);
                    loader.into(imageTarget);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("fodase", "Erro: " + e.toString());
                }

                // Picasso holds a Target only weakly, so tagging it on the view keeps it reachable
                // until the load finishes.
                holder.image.setTag(imageTarget);
            }

            // Listeners are replaced on every bind. They look up the item through getAdapterPosition() when
            // clicked, not through the bound position.
            holder.addButton.setOnClickListener(new VoteClickListener(holder));
            holder.removeButton.setOnClickListener(new RemoveClickListener(holder));
            holder.infoButton.setOnClickListener(view -> holder.onInfoClick(view));
            holder.image.setOnClickListener(view -> holder.onImageClick(view));

        }

    }

    /**
     * Builds a non-cancelable custom dialog with the item's image, uid as the bold title, and
     * description; tapping the photo opens the fullscreen photo screen.
     */
    public void showDetailDialog(String title, String description, Bitmap image) {
        final View dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_style, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final ImageView photo = dialogView.findViewById(R.id.img);
        final Button okBtn = dialogView.findViewById(R.id.ok);
        final TextView text = dialogView.findViewById(R.id.text);
        final TextView textBold = dialogView.findViewById(R.id.textBold);

        photo.setVisibility(View.VISIBLE);
        photo.setImageBitmap(image);
        textBold.setVisibility(View.VISIBLE);
        // The bitmap reaches the fullscreen activity through this static field because the intent
        // carries no extras; each dialog opened overwrites it.
        ActivityFullscreenPhoto.photo = image;

        photo.setOnClickListener(view -> activity.startActivity(
                new Intent(activity, ActivityFullscreenPhoto.class)));

        textBold.setText(title);
        text.setText(description);

        okBtn.setText(activity.getString(R.string.agree));

        // Configure the builder's parameters with the custom dialog view.
        dialogBuilder.setView(dialogView);
        // Back press and outside touches do not close the dialog, so the OK button's listener is
        // the way out.
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        // The window is configured after create() and before show(), so the animation style and
        // transparent background apply from the first display.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        okBtn.setOnClickListener(new DialogDismissListener(alertDialog));
        alertDialog.show();
    }

    /**
     * Sums the total in cents of every item, shows it in euros, and passes the float total and a
     * fresh snapshot list to the two callbacks; runs after each count change.
     */
    public void updateTotals() {

        float total = 0;

        for (int i = 0; i < items.size(); i++) {
            total += items.get(i).total;
        }

        // Division is in float because total is a float: 1250 cents shows as "12.5€". The callback
        // receives cents, not euros.
        totalView.setText(total / 100 + "€");
        totalListener.onTotalChanged(total);

        // The whole list is rebuilt on each change, with names trimmed and totals turned into
        // euro strings. A null name throws here.
        final ArrayList list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(new SavedItem(items.get(i).name.trim(),
                    items.get(i).total / 100.0F + "",
                    items.get(i).count + "",
                    items.get(i).editable));
        }

        itemsListener.onSelectionChanged(list);
    }

}
