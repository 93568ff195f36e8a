/*
 * Model of one message row; MessageListAdapter fills in the photo and image bitmaps after download
 * and sets read once the server confirms it.
 */
package app.messages.list;

import android.graphics.Bitmap;

public class MessageItem {

    public String uid;
    public String user;
    public String name;
    public String email;
    public String phone;
    public Bitmap photo;
    public Bitmap image1;
    public Bitmap image2;

    /**
     * Both times are whole seconds; the adapter's date label uses nowSeconds minus sentSeconds.
     */
    public int nowSeconds;
    public int sentSeconds;

    public boolean read;

    public MessageItem(String uid, String user, String name, String email, String phone, String sentSeconds, String nowSeconds, boolean favorite, boolean read) {
        this.uid = uid;
        this.user = user;
        this.name = name;
        this.email = email;
        this.phone = phone;
        try {
            // Non-numeric text becomes 0, so a bad value here makes the elapsed time equal to
            // nowSeconds.
            this.sentSeconds = Integer.parseInt(sentSeconds);
        } catch (NumberFormatException e) {
            this.sentSeconds = 0;
        }
        try {
            this.nowSeconds = Integer.parseInt(nowSeconds);
        } catch (NumberFormatException e) {
            this.nowSeconds = 0;
        }
        this.read = read;
    }

    public String getUid() {
        return uid;
    }

    public Bitmap getImage1() {
        return image1;
    }

    public Bitmap getImage2() {
        return image2;
    }
}
