/*
 * Builds and hands out one shared Picasso instance, which passes load failures to
 * NoOpErrorListener and so does nothing with them.
 */
package app.messages.list;

import android.content.Context;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class ImageLoader {

    public static Picasso imageLoader;

    public ImageLoader(Context context) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        clientBuilder.interceptors().add(Sentinel.INSTANCE);

        imageLoader = new Picasso.Builder(context).listener(NoOpErrorListener.INSTANCE).build();
    }

    /**
     * The constructor stores the Picasso it builds in the static field, so the first call creates
     * it with that call's context and every later call returns the same object.
     */
    public static Picasso getInstance(Context context) {
        if (null == imageLoader) {
            new ImageLoader(context);
        }
        return imageLoader;
    }
}
