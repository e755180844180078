package p9;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import s9.Gigaspot;
import w3.b_2;

/** Sets up the gigaspot map: it opens over Slovenia, where the gigaspots are, until the list and the user's location move it. */
public class MapHelper {

    static final LatLngBounds SLOVENIA = new LatLngBounds(new LatLng(45.42, 13.38), new LatLng(46.88, 16.61));

    public MapHelper(Context context, w3.c_2 map, y6.c_2<Gigaspot> clusterManager) {
        map.d(b_2.a(SLOVENIA, 0));
    }
}
