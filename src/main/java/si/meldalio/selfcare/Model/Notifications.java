/*
 * Holder for a list of Notification items, created empty at construction.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class Notifications {
    public ArrayList<Notification> notificationsArr;

    public Notifications() {
        notificationsArr = new ArrayList<>();
    }
}
