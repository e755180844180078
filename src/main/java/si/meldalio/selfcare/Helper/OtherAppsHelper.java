/*
 * Caches the list of other apps as raw JSON text in the shared private preferences file and parses
 * it into OtherApp entries for an OtherApps container. saveOtherApps and getOtherApps write and
 * read the text. parseOtherApps keeps only entries that carry a download link and drops the one
 * whose name matches the literal below.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import si.meldalio.selfcare.Model.OtherApp;
import si.meldalio.selfcare.Model.OtherApps;

public class OtherAppsHelper {

    private static final String PREFS_OTHER_APPS = "allApps";

    /**
     * public static void saveOtherApps(Context context, String response)
     * Function for saving other apps to shared preferences
     */
    public static void saveOtherApps(Context context, String response) {
        // A null response returns early and leaves the earlier cached list in place.
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_OTHER_APPS, response);
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getOtherApps(Context context)
     * Function for getting other apps from shared preferences
     */
    public static String getOtherApps(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            return sp.getString(PREFS_OTHER_APPS, null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * public static void parseOtherApps(String response, OtherApps otherApps)
     * Function for parsing received other apps
     */
    public static void parseOtherApps(String response, OtherApps otherApps) {
        try {
            JSONArray jArr = new JSONArray(response);
            // The list is cleared only once the text parses as an array, so malformed input keeps
            // the previous list.
            otherApps.otherAppArr.clear();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jData = jArr.getJSONObject(i);

                OtherApp otherApp = new OtherApp();

                if (jData.has("name")) {
                    // Skip this app itself
                    if (jData.getString("name").equals("Moj Telekom")) {
                        // The name comparison is exact and case-sensitive, and continue skips the
                        // rest of the loop body, so this entry is never added.
                        continue;
                    } else {
                        otherApp.setAppTitle(jData.getString("name"));
                    }
                }
                if (jData.has("desc")) otherApp.setAppDescription(jData.getString("desc"));
                if (jData.has("img_url")) otherApp.setAppIcon(jData.getString("img_url"));
                // An entry is added only when "android_url" is present. For example,
                // {"name":"X","desc":"D"} is parsed but dropped, while an entry with only
                // "android_url" is added without a title.
                if (jData.has("android_url")) {
                    otherApp.setDownloadLinkUrl(jData.getString("android_url"));
                    otherApps.otherAppArr.add(otherApp);
                }
            }
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

}
