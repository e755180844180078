/*
 * Spinner entry with key, title, id and ItemType; toString returns the title, which ArrayAdapter
 * displays.
 */
package si.meldalio.selfcare.Model;

public class SpinnerItem {
    public final static long NEARBY_ID = 0;

    public String key;
    public String title;
    /**
     * Not set by the constructor, so it stays 0, equal to NEARBY_ID, until assigned.
     */
    public long id;
    public ItemType type;

    public SpinnerItem(String key, String title, ItemType type) {
        this.key = key;
        this.title = title;
        this.type = type;
    }

    @Override
    public String toString() {
        return title;
    }

    public enum ItemType {
        DEFAULT, HEADER, ALL_ITEMS, SERVICE
    }
}
