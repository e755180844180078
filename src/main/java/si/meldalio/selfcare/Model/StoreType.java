/*
 * Same shape as Region: a display title and a key string with plain getters and setters.
 */
package si.meldalio.selfcare.Model;

public class StoreType {
    private String title;
    private String key;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
