/*
 * Singleton Picasso listener whose failure callback is empty, so failed image loads are dropped
 * without any action.
 */
package app.messages.list;

import android.net.Uri;

import com.squareup.picasso.Picasso;

// Used in ImageLoader
public final class NoOpErrorListener implements Picasso.Listener {
    public static final NoOpErrorListener INSTANCE = new NoOpErrorListener();

    private NoOpErrorListener() {}

    @Override public final void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) { }
}
