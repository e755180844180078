package si.meldalio.selfcare.Helper;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterManager;

import si.meldalio.selfcare.Model.Gigaspot;

/** Sets up the gigaspot map: it opens over Slovenia, where the gigaspots are, until the list and the user's location move it. */
public class MapHelper {

    static final LatLngBounds SLOVENIA = new LatLngBounds(new LatLng(45.42, 13.38), new LatLng(46.88, 16.61));

    public MapHelper(Context context, GoogleMap map, ClusterManager<Gigaspot> clusterManager) {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(SLOVENIA, 0));
    }
}
