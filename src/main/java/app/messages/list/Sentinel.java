/*
 * OkHttp interceptor singleton that forwards each request unchanged and returns the response as it
 * comes back.
 */
package app.messages.list;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

// Used in ImageLoader
public final class Sentinel implements Interceptor {
    public static final Sentinel INSTANCE = new Sentinel();
    private Sentinel() {}

    @Override public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
