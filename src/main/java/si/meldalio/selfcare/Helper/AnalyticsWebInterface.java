/*
 * Bridges page script to Firebase Analytics. A web view's script calls logEvent or
 * setUserProperty. logEvent turns its JSON parameter string into a Bundle through bundleFromJson
 * before logging.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.Iterator;

/** Lets a page's script log to Firebase Analytics (added to the web views as "AnalyticsWebInterface"). */
public class AnalyticsWebInterface {

    private final FirebaseAnalytics mAnalytics;

    public AnalyticsWebInterface(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        mAnalytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        mAnalytics.setUserProperty(name, value);
    }

    /**
     * Null or empty text gives an empty Bundle. Text that isn't a JSON object logs the exception
     * and also gives an empty Bundle, since the parse fails before any put.
     */
    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        if (json == null || json.isEmpty()) return result;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Number) {
                    result.putDouble(key, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    result.putBoolean(key, (Boolean) value);
                }
            }
        } catch (Exception e) {
            Common.exception(e);
        }
        return result;
    }
}
