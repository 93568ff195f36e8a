/*
 * Serializable record of an id, a label, a value and an enabled flag, all four set by the
 * constructor.
 */
package app.messages.list;

import java.io.Serializable;

public class SavedItem implements Serializable {

    public String id;
    public String label;
    public String value;
    public boolean enabled;

    public SavedItem(String id, String label, String value, boolean enabled) {
        this.label = label;
        this.id = id;
        this.value = value;
        this.enabled = enabled;
    }
}
