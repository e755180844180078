// Stand-in for the pin-clustering component's item: anything with a place on the map.
package y6;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng getPosition();
}
