/*
 * Turns a directions JSON answer into drawable paths. parse walks routes, legs and steps, decodes
 * each step's "polyline.points" with decodePoly, and appends all points of a route, across its
 * legs, to one list of lat/lng maps. A missing key throws JSONException to the caller.
 */
package si.meldalio.selfcare.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads a directions answer: one list of points ("lat", "lng") per route, from each step's encoded polyline. */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    // Coordinates are stored as Double.toString text, so callers must parse them
                    // back.
                    for (double[] point : decodePoly(polyline)) {
                        HashMap<String, String> hm = new HashMap<>();
                        hm.put("lat", Double.toString(point[0]));
                        hm.put("lng", Double.toString(point[1]));
                        path.add(hm);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /** Decodes an encoded polyline: each value is a zig-zag signed delta in 1e-5 degrees, written in 5-bit chunks. */
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] coordinate = new int[2];
            for (int c = 0; c < 2; c++) {
                int shift = 0, result = 0, b;
                do {
                    // Each char minus 63 is a 6-bit chunk: the low 5 bits are data, placed at the
                    // growing shift, and 0x20 means another chunk follows. A string that ends
                    // mid-value makes charAt throw.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // An odd result is negative: "A" is 2 and decodes to 1, while "@" is 1 and decodes
                // to -1.
                coordinate[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point, so "A@" decodes to the single point
            // (0.00001, -0.00001).
            lat += coordinate[0];
            lng += coordinate[1];
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
