// Stand-in for the pin-clustering component's cluster: items close together that share one pin.
package y6;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a_2<T extends b_2> {
    final List<T> items = new ArrayList<>();

    /** The cluster's items. */
    public Collection<T> b() {
        return items;
    }

    /** The middle of the items' positions. */
    LatLng center() {
        double lat = 0, lng = 0;
        for (T item : items) {
            lat += item.getPosition().latitude;
            lng += item.getPosition().longitude;
        }
        return new LatLng(lat / items.size(), lng / items.size());
    }
}
