/*
 * Draws a route on a GoogleMap in two chained AsyncTasks. DownloadTask fetches directions JSON
 * text from the URL given to execute, then starts a ParserTask. ParserTask turns that text into
 * routes through DirectionsJSONParser and, on the UI thread, places start and end markers, adds a
 * polyline and moves the camera to fit the points. Each route is a list of points, and each point
 * is a map holding "lat" and "lng" as strings. A failed download yields an empty string, which
 * JSONObject rejects, so ParserTask gets null and leaves the map unchanged.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import si.meldalio.selfcare.Helper.DirectionsJSONParser;
import si.meldalio.selfcare.R;

public class GetDirectionPointsTask {

    /**
     * Call execute with the directions URL as its first argument; any further arguments are
     * ignored.
     */
    public static class DownloadTask extends AsyncTask<String, Void, String> {

        GoogleMap googleMap;
        Context context;

        public DownloadTask(GoogleMap mMap, Context context) {
            googleMap = mMap;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                // downloadUrl catches its own connection and read errors and returns whatever text
                // it collected. Only an IOException from closing the stream reaches this catch,
                // and data then stays empty.
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A fresh ParserTask is created for each result and started from onPostExecute, on the
            // UI thread, so the JSON parsing runs in the background.
            ParserTask parserTask = new ParserTask(googleMap, context);
            parserTask.execute(result);
        }
    }

    /**
     * The constructor is package-private, so outside this package a ParserTask is only started
     * through DownloadTask.
     */
    public static class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

        GoogleMap googleMap;
        Context context;

        ParserTask(GoogleMap mMap, Context context) {
            googleMap = mMap;
            this.context = context;
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

            JSONObject jObject;
            // Stays null when the text is not valid JSON or the parser throws; onPostExecute
            // treats null as "nothing to draw".
            List<List<HashMap<String, String>>> routes = null;

            try {
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();

                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // Both the null case and the empty case return before clear is called, so an existing
            // drawing survives a failed or empty lookup.
            if (result == null) {
                return;
            }
            if (result.size() < 1) {
                Log.d("KONEC", "Ni podatka");
                return;
            }
            PolylineOptions polyLineOptions = null;

            // Collects every point of every route, so the final camera bounds cover all routes,
            // not only the one whose line is drawn.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Traversing through all the routes
            googleMap.clear();
            // The map was cleared just above, which removes all earlier markers and polylines
            // before the new ones are added.
            for (int i = 0; i < result.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                // A new PolylineOptions replaces the previous one on each pass. After the loop
                // only the last route's options remain, while markers have been added for every
                // route.
                polyLineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    // Coordinates come from the parser as strings and are parsed to doubles here.
                    // Example: "46.05" becomes 46.05.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                    builder.include(position);
                }
                // Both pin images are decoded again for each route. The cast requires these mipmap
                // resources to resolve to BitmapDrawable.
                Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.map_pin_a)).getBitmap();
                Bitmap bitmap2 = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.map_pin_b)).getBitmap();
                // Scale it to 64 x 90
                Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, 64, 90, false);
                // The false flag scales without bilinear filtering.
                Bitmap smallMarker2 = Bitmap.createScaledBitmap(bitmap2, 64, 90, false);

                // Polilinije, markerji
                googleMap.addMarker(new MarkerOptions().position(points.get(0)).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).title("Moja lokacija"));
                // The start pin goes on the first point and carries a title; the end pin goes on
                // the last point and has none.
                googleMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).icon(BitmapDescriptorFactory.fromBitmap(smallMarker2)));
                polyLineOptions.addAll(points);
                polyLineOptions.width(7);
                // The colour string is parsed at runtime; parseColor accepts "#RRGGBB" hex form.
                polyLineOptions.color(Color.parseColor("#00afe9"));
            }

            // Drawing polyline in the Google Map for the last route
            googleMap.addPolyline(polyLineOptions);

            //Block pomanjsava/povecava/premami zemljevid
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 170);
            // The bounds from the preceding line are padded by 170 pixels on every side, and the
            // move is animated rather than instant.
            googleMap.animateCamera(cu);
            Log.d("KONEC", "Update map");


        }
    }

    /**
     * Performs a plain GET and reads the whole body, with line breaks dropped. The status code is
     * never checked: for an HTTP error, getInputStream throws, the error is caught and the result
     * is "". The stream is closed and the connection disconnected in finally whether or not
     * reading succeeded.
     */
    private static String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();
            // Closing the reader also closes iStream; the finally block closes iStream again.
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }
}
