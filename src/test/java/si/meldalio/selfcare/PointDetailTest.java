/*
 * Robolectric tests for the point detail screen and for the route parser. store() parses the
 * stores JSON file with SellingPointsHelper and picks one point by name. open() hands that point
 * to a fully set-up PointDetailActivity as the "Point" extra, and map() and text() read the
 * screen's map and labels. Each test starts with a fresh application, so the first test fakes
 * permissions, SIM state and a last known location through shadows before opening the screen. The
 * second test leaves them unset to reach the closed, no-SIM and no-location cases, and the third
 * feeds DirectionsJSONParser a hand-made directions answer.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import si.meldalio.selfcare.Activity.PointDetailActivity;
import si.meldalio.selfcare.Helper.DirectionsJSONParser;
import si.meldalio.selfcare.Helper.SellingPointsHelper;
import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.Model.SellingPoints;

@RunWith(RobolectricTestRunner.class)
public class PointDetailTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class, before any test builds an activity; TestSupport.startServer
        // only calls StubServer.start.
        TestSupport.startServer();
    }

    /** The stand-in's store with this name, as the list hands it to the detail screen. */
    static SellingPoint store(String name) throws Exception {
        SellingPoints points = new SellingPoints();
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the project root.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data/stores.json")), StandardCharsets.UTF_8);
        // Parsing fills points.sellingPointsArray, which is the list the loop below scans.
        SellingPointsHelper.parseSellingPoints(data, points, null, null, null, false);
        // Names are compared exactly and case-sensitively; if two points share a name, the first
        // in the array wins.
        for (SellingPoint p : points.sellingPointsArray) if (p.getPointName().equals(name)) return p;
        // A missing name fails the test, with that name as the message.
        throw new AssertionError(name);
    }

    static PointDetailActivity open(String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointDetailActivity.class);
        // SalesPointsTest reads the same "Point" key, as a serializable SellingPoint, from the
        // intent that the list starts.
        intent.putExtra("Point", store(name));
        return Robolectric.buildActivity(PointDetailActivity.class, intent).setup().get();
    }

    static GoogleMap map(PointDetailActivity detail) {
        // The one-element array lets the lambda store the map; map() returns null unless
        // getMapAsync runs the callback before it returns.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) detail.findViewById(R.id.point_map_view)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    static String text(PointDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsThePointDialsAndDrawsTheRoute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions and a ready SIM are set before the screen is built; in the second test,
        // without a SIM, the call buttons end up invisible.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The passive provider's last known location becomes the start of the route asserted below
        // (46.0569, 14.5058).
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(46.0569);
        here.setLongitude(14.5058);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

        PointDetailActivity detail = open("Center Ljubljana");
        assertEquals("Center Ljubljana", text(detail, R.id.title));
        assertEquals("pon-pet 8-19,\nsob 8-13", text(detail, R.id.text_opening));
        assertEquals("041700701", text(detail, R.id.text_gsm));
        assertEquals("01 234 5678", text(detail, R.id.text_telephone));
        assertEquals("01 234 5679", text(detail, R.id.text_fax));
        assertEquals("Slovenska cesta 5, 1000 LJUBLJANA", text(detail, R.id.address_header));
        // The status text and its drawable must agree: an open point shows "ODPRTO" together with
        // store_open.
        assertEquals("ODPRTO", text(detail, R.id.store_status));
        assertEquals(R.drawable.store_open, shadowOf(((ImageView) detail.findViewById(R.id.store_status_drawable))
                .getDrawable()).getCreatedFromResId());
        GoogleMap map = map(detail);
        // Before routing, the marker checked is the point itself at latitude 46.0511, and the
        // camera zoom is exactly 15.5.
        assertEquals(46.0511, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(15.5f, map.getCameraUpdate().getZoom(), 0);

        detail.findViewById(R.id.btn_gsm_call).performClick();
        // The GSM button starts ACTION_DIAL, which opens the dialler with the number filled in
        // rather than calling it, even though CALL_PHONE is granted.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:041700701", dial.getDataString());

        // the route icon opens the route
        detail.findViewById(R.id.icon_pot).performClick();
        // The route arrives in the background, so the main looper is stepped until a polyline
        // appears; the wait fails after 20 s.
        TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the last known location (46.0569, 14.5058) to the point (46.0511,
        // 14.5051), and both ends are matched within 1e-5.
        assertEquals(46.0569, route.get(0).latitude, 1e-5);
        assertEquals(14.5058, route.get(0).longitude, 1e-5);
        assertEquals(46.0511, route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(14.5051, route.get(route.size() - 1).longitude, 1e-5);
        List<Marker> pins = map.getMarkers();
        // Routing adds a second pin, and the pin for the user's own location comes first.
        assertEquals(2, pins.size());
        assertEquals("Moja lokacija", pins.get(0).getTitle());
        // The camera now frames both ends: the point's latitude 46.0511 is the southern edge and
        // the start's 46.0569 is the northern edge.
        assertEquals(46.0511, map.getCameraUpdate().getBounds().southwest.latitude, 1e-5);
        assertEquals(46.0569, map.getCameraUpdate().getBounds().northeast.latitude, 1e-5);
        // The my-location layer stays off even though the location permission was granted, so the
        // user's position appears only as the pin.
        assertFalse(map.isMyLocationEnabled());
    }

    @Test
    public void closedPointWithoutSimOrLocation() throws Exception {
        // This test grants no permissions and sets no last known location, and the fresh
        // application keeps none from the first test.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        PointDetailActivity detail = open("Center BTC");
        assertEquals("ZAPRTO", text(detail, R.id.store_status));
        // INVISIBLE rather than GONE, so the buttons keep their space in the layout.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_gsm_call).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.btn_telephone_call).getVisibility());

        // With no location to start from, the header click ends in the routing_error toast and no
        // polyline is drawn.
        detail.findViewById(R.id.directions_header).performClick();
        assertEquals(detail.getString(R.string.routing_error), ShadowToast.getTextOfLatestToast());
        assertTrue(map(detail).getPolylines().isEmpty());

        // the web store has no coordinates: no pin, and its address stands alone
        PointDetailActivity web = open("E-trgovina");
        assertTrue(map(web).getMarkers().isEmpty());
        assertEquals("spletna trgovina", text(web, R.id.address_header));
        // Having no coordinates also means the camera is never moved, so getCameraUpdate stays
        // null.
        assertNull(map(web).getCameraUpdate());
    }

    @Test
    public void polylineDecoding() throws Exception {
        // two steps of one leg: the known example of the format, and a step back to the start
        JSONObject answer = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}},"
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U\"}}]}]}]}");
        // parse returns one list per route, and each list holds point maps whose "lat" and "lng"
        // entries are strings.
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(answer);
        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // The points of all steps in the leg are joined in order: three from the first step plus
        // one from the second make four, and the last equals the first.
        assertEquals(4, path.size());
        double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}, {38.5, -120.2}};
        for (int i = 0; i < expected.length; i++) {
            // The values are strings, so they are parsed before being compared within 1e-9.
            assertEquals(expected[i][0], Double.parseDouble(path.get(i).get("lat")), 1e-9);
            assertEquals(expected[i][1], Double.parseDouble(path.get(i).get("lng")), 1e-9);
        }
    }
}
