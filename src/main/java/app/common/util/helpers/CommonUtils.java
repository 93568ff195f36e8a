/*
 * Two small helpers: one appends baseUrl and path to the caller's builder and posts the form
 * through the given handler, returning its reply; the other compares an edit field's current text
 * with a string.
 */
package app.common.util.helpers;

import android.widget.EditText;

import app.messages.list.RequestHandler;

import java.util.HashMap;

public class CommonUtils {

    /**
     * Posts params to baseUrl + path through handler; url collects the address.
     */
    public static String sendRequest(StringBuilder url, String baseUrl, String path, RequestHandler handler, HashMap<String, String> params) {
        url.append(baseUrl).append(path);
        return handler.sendPostRequest(url.toString(), params);
    }

    public static boolean textEquals(EditText field, String text) {
        return field.getText().toString().equals(text);
    }
}
