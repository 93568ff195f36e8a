package app.messages.list;

import android.content.Context;

import b.c.a.c_2;

import com.squareup.picasso.Picasso;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

public class ImageLoader {

    public static Picasso imageLoader;

    public ImageLoader(Context context) {
        c_2 okHttpClient = new c_2();

        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        okHttpClient.b_4.add(Sentinel.INSTANCE);

        imageLoader = new Picasso.Builder(context).listener(NoOpErrorListener.INSTANCE).build();
    }

    public static Picasso getInstance(Context context) {
        if (null == imageLoader) {
            new ImageLoader(context);
        }
        return imageLoader;
    }
}
