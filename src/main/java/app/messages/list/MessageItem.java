package app.messages.list;

import android.graphics.Bitmap;

public class MessageItem {

    public String uid;
    public String user;
    public String name;
    public String date;
    public String text;
    public Bitmap photo;
    public Bitmap image1;
    public Bitmap image2;

    public int views;
    public int likes;

    public boolean read;

    public MessageItem(String uid, String user, String name, String date, String text, String likes, String views, boolean favorite, boolean read) {
        this.uid = uid;
        this.user = user;
        this.name = name;
        this.date = date;
        this.text = text;
        try {
            this.likes = Integer.parseInt(likes.toString());
        } catch (NumberFormatException e) {
            this.likes = 0;
        }
        try {
            this.views = Integer.parseInt(views.toString());
        } catch (NumberFormatException e) {
            this.views = 0;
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
