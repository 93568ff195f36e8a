package app.messages.list;

import android.graphics.Bitmap;

public class ListItem {

    public String title;
    public String owner;
    public float price;
    public String description;
    public String location;
    public Bitmap image;
    public boolean favorite;

    public float total;
    public int count;

    public ListItem(String title, String owner, String price, String description, String location, String favorite) {
        this.title = title;
        try {
            this.price = Float.parseFloat(price.toString());
        } catch (NumberFormatException e) {
            this.price = 0;
        }
        this.owner = owner;
        this.description = description;
        this.location = location;
        this.favorite = favorite.equals("true");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public Bitmap getImage() {
        return image;
    }
}
