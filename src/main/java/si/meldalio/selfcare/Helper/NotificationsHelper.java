/*
 * Caches the notifications response as raw JSON text under its own key in the shared private
 * preferences file. It also parses that text into a flat list of Notification objects held by a
 * Notifications container. saveNotifications writes the text, getNotifications reads it back, and
 * parseNotifications refills the container in place.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import si.meldalio.selfcare.Model.Notification;
import si.meldalio.selfcare.Model.Notifications;

public class NotificationsHelper {

    private static final String PREFS_NOTIFICATIONS = "allNotifications";

    /**
     * public static void saveNotifications(Context context, String response)
     * Function for saving notifications to shared preferences
     */
    public static void saveNotifications(Context context, String response) {
        // Null input returns early, so a missing response never replaces the cached copy.
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_NOTIFICATIONS, response);
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getNotifications(Context context)
     * Function for getting notifications from shared preferences
     */
    public static String getNotifications(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            // Null means nothing has been saved under this key, the context was null, or the read
            // threw.
            return sp.getString(PREFS_NOTIFICATIONS, null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * public static void parseNotifications(String response, Notifications notifications)
     * Function for parsing received notifications
     */
    public static void parseNotifications(String response, Notifications notifications) {
        try {
            JSONArray jArr = new JSONArray(response);
            // The list is cleared only after the text parses as an array, so invalid JSON keeps
            // the previous notifications.
            notifications.notificationsArr.clear();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jData = jArr.getJSONObject(i);

                Notification notification = new Notification();

                // getInt throws if "Id" is not a number or numeric string, which ends the parse
                // with only the earlier entries added.
                if (jData.has("Id"))
                    notification.setNotificationID(jData.getInt("Id"));
                if (jData.has("Title"))
                    notification.setTitle(jData.getString("Title"));
                if (jData.has("Lead"))
                    notification.setLead(jData.getString("Lead"));
                if (jData.has("Body"))
                    notification.setBody(jData.getString("Body"));
                if (jData.has("Category"))
                    notification.setCategory(jData.getString("Category"));
                // Created and Modified are kept as the server's strings; no date parsing happens
                // here.
                if (jData.has("Created"))
                    notification.setCreated(jData.getString("Created"));
                if (jData.has("Modified"))
                    notification.setModified(jData.getString("Modified"));

                // Every array element becomes one notification, even if it has none of the known
                // keys.
                notifications.notificationsArr.add(notification);
            }

        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

}
