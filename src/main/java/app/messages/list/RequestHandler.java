/*
 * Sends a form-encoded POST over HttpURLConnection and returns the whole reply body as UTF-8 text,
 * turning every failure, from bad input to timeouts and non-200 statuses, into an empty string.
 */
package app.messages.list;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestHandler {

    /**
     * Posts params as a UTF-8 form and returns the reply body; an empty text when the server
     * can't be reached or answers with an error status.
     */
    public String sendPostRequest(String requestUrl, HashMap<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The separator goes only between pairs; an empty map gives an empty body, which
                // is still sent.
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each wait up to 15 seconds; a timeout throws and ends in the catch
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Only status 200 counts: any other code, other 2xx codes included, gives an empty
            // text and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) reply.write(chunk, 0, n);
            }
            // Decoding the collected bytes once keeps intact a multi-byte character that was split
            // between two 8192-byte chunks.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.d("fodase", "Erro: " + e.toString());
            return "";
        }
    }
}
