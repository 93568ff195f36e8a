/*
 * Picasso target that draws a downloaded bitmap into one ShopAdapter row, showing the small logo
 * while the load runs and again on failure.
 */
package app.messages.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import pt.galmelia.R;

public class ImageTarget implements Target {

    public final int position;
    public final TextView textView;
    public final String expectedText;
    public final ShopAdapter adapter;
    public final ImageView imageView;

    public ImageTarget(final ShopAdapter adapter, final ImageView imageView, int position, final TextView textView, final String imageName) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.position = position;
        this.textView = textView;
        this.expectedText = imageName;
    }

    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
        imageView.setImageResource(R.drawable.logo_small);
    }

    @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // The size check skips rows removed since the load began, and the text check skips views
        // recycled for another item, whose label no longer matches expectedText.
        if (adapter.items.size() > position) {
            if (textView.getText().equals(expectedText)) {
                imageView.setImageResource(R.drawable.logo_small);
            }
        }
    }

    /**
     * The bitmap is cached on the item even when the view has been recycled, so a later bind of
     * that row can reuse it.
     */
    @Override public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        if (adapter.items.size() > position) {
            adapter.items.get(position).image = bitmap;
            if (textView.getText().equals(expectedText)) {
                adapter.activity.setImageWithFade(imageView, bitmap);
            }
        }
    }
}
