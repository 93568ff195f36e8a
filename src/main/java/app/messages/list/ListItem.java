/*
 * Mutable row model for ShopAdapter items; count and total start at zero and VoteClickListener
 * raises them.
 */
package app.messages.list;

import android.graphics.Bitmap;

public class ListItem {

    public String uid;
    public String name;
    public float price;
    public String description;
    public String fullDescription;
    public Bitmap image;
    public boolean editable;

    public float total;
    public int count;

    public ListItem(String uid, String name, String price, String description, String fullDescription, String editable) {
        this.uid = uid;
        try {
            // A price that isn't a number, such as "abc", becomes 0 instead of failing
            // construction.
            this.price = Float.parseFloat(price);
        } catch (NumberFormatException e) {
            this.price = 0;
        }
        this.name = name;
        this.description = description;
        this.fullDescription = fullDescription;
        // Only the exact string "true" sets editable; "TRUE" or "yes" give false.
        this.editable = editable.equals("true");
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public Bitmap getImage() {
        return image;
    }
}
