/*
 * Fills a caller's GigaspotData from the gigaspot JSON. parse resets the stats first, then reads
 * the stats object and appends each readable gigaspot to data.gigaspots. JSON errors are logged
 * instead of thrown.
 */
package si.meldalio.selfcare.Helper;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.meldalio.selfcare.Model.Gigaspot;
import si.meldalio.selfcare.Model.GigaspotData;

/**
 * Reads the gigaspot answer: {"Status":200, "Stats":{"Id","Current","Total"},
 * "Gigaspots":[{"Name","Latitude","Longitude","Hint","Claimed","Radius"}]}.
 * Missing stats count as 0 of 0; a gigaspot that can't be read is skipped.
 */
public class GigaspotParser {

    public static void parse(String json, GigaspotData data) {
        // Resetting first keeps data.stats set even when the text can't be parsed.
        data.stats = new GigaspotData.Stats("", 0, 0);
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject stats = obj.optJSONObject("Stats");
            if (stats != null) {
                data.stats = new GigaspotData.Stats(stats.optString("Id"),
                        stats.optDouble("Current", 0), stats.optDouble("Total", 0));
            }
            JSONArray spots = obj.optJSONArray("Gigaspots");
            // Spots are appended without clearing the list, so parsing twice into the same
            // GigaspotData doubles them.
            for (int i = 0; spots != null && i < spots.length(); i++) {
                try {
                    JSONObject s = spots.getJSONObject(i);
                    // Name, Latitude and Longitude are required. Hint defaults to an empty string,
                    // Claimed to false and Radius to 0.
                    data.gigaspots.add(new Gigaspot(s.getString("Name"),
                            new LatLng(s.getDouble("Latitude"), s.getDouble("Longitude")),
                            s.optString("Hint"), s.optBoolean("Claimed"), (float) s.optDouble("Radius", 0)));
                } catch (JSONException e) {
                    Common.exception(e);
                }
            }
        } catch (JSONException e) {
            Common.exception(e);
        }
    }
}
