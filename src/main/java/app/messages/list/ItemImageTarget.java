/*
 * Picasso target for a message sender's profile photo: it caches the bitmap on the MessageItem at
 * its position and fades it into the view. Prepare and failure do nothing, so the view keeps
 * whatever it already showed.
 */
package app.messages.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ItemImageTarget implements Target {

    public final int position;
    public final TextView textView;
    public final String expectedText;
    public final MessageListAdapter adapter;
    public final ImageView imageView;

    public ItemImageTarget(final MessageListAdapter adapter, int position, final TextView textView, final String imageName, final ImageView imageView) {
        this.adapter = adapter;
        this.position = position;
        this.textView = textView;
        this.expectedText = imageName;
        this.imageView = imageView;
    }

    @Override public void onPrepareLoad(Drawable placeHolderDrawable) { }

    @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        // Updates only if the position still exists, and draws only if textView still shows
        // expectedText, so a holder rebound to another sender keeps its own photo.
        if (adapter.messages.size() > position) {
            adapter.messages.get(position).photo = bitmap;
            if (textView.getText().equals(expectedText)) {
                adapter.activity.setImageWithFade(imageView, bitmap);
            }
        }
    }

    @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) { }
}
