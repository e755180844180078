// Stand-in for the map component's camera-update factory: makes the camera moves (a point with a
// zoom, or an area with padding) that the map keeps.
package w3;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class b_2 {

    /** A move that fits the area on screen, with the padding in pixels. */
    public static CameraUpdate a(LatLngBounds bounds, int padding) {
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }

    /** A move to the point at the zoom level. */
    public static CameraUpdate b(LatLng point, float zoom) {
        return CameraUpdateFactory.newLatLngZoom(point, zoom);
    }
}
