/*
 * Holds one notification as plain fields, each with a getter and a setter: a long id, title, lead,
 * body, category, and the created and modified times.
 */
package si.meldalio.selfcare.Model;

public class Notification {
    private long notificationID;
    private String title;
    private String lead;
    private String body;
    private String category;
    /**
     * Created and modified are kept as text. Nothing here parses or checks their format.
     */
    private String created;
    private String modified;

    public long getNotificationID() { return notificationID; }
    public void setNotificationID(long notificationID) { this.notificationID = notificationID; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLead() { return lead; }
    public void setLead(String lead) { this.lead = lead; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getModified() { return modified; }
    public void setModified(String modified) { this.modified = modified; }
}
