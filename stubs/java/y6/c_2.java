// Stand-in for the pin-clustering component's manager: keeps the items, and on d() puts them on
// the map as pins, items close together sharing one pin (titled with their count). It takes the
// map's pin taps and hands a shared pin's tap to the cluster listener, a single item's to the item
// listener.
package y6;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c_2<T extends b_2> implements w3.c_2.PinTapListener {

    /** Told when a pin shared by several items is tapped; true means handled. */
    public interface c_3<T extends b_2> {
        boolean t(a_2<T> cluster);
    }

    /** Told when a single item's pin is tapped; true means handled. */
    public interface f_2<T extends b_2> {
        boolean a(T item);
    }

    /** Items closer than this (degrees, in both latitude and longitude) to a cluster's first item join it. */
    static final double SPAN = 0.01;

    private final w3.c_2 map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, a_2<T>> pins = new LinkedHashMap<>();
    private c_3<T> clusterListener;
    private f_2<T> itemListener;

    public c_2(Context context, w3.c_2 map) {
        this.map = map;
    }

    public void j(c_3<T> listener) {
        clusterListener = listener;
    }

    public void l(f_2<T> listener) {
        itemListener = listener;
    }

    /** Adds the items; they show after the next d(). */
    public void c(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Groups the items and puts one pin per group on the map, replacing the pins it put before. */
    public void d() {
        for (Marker pin : pins.keySet()) map.removePin(pin);
        pins.clear();
        List<a_2<T>> clusters = new ArrayList<>();
        for (T item : items) {
            a_2<T> home = null;
            for (a_2<T> cluster : clusters) {
                LatLng first = cluster.items.get(0).getPosition();
                if (Math.abs(first.latitude - item.getPosition().latitude) < SPAN
                        && Math.abs(first.longitude - item.getPosition().longitude) < SPAN) {
                    home = cluster;
                    break;
                }
            }
            if (home == null) {
                home = new a_2<>();
                clusters.add(home);
            }
            home.items.add(item);
        }
        for (a_2<T> cluster : clusters) {
            MarkerOptions options = new MarkerOptions();
            if (cluster.items.size() > 1) {
                options.position(cluster.center()).title(String.valueOf(cluster.items.size()));
            } else {
                options.position(cluster.items.get(0).getPosition());
            }
            pins.put(map.addPin(options), cluster);
        }
    }

    @Override
    public boolean onPinTap(Marker pin) {
        a_2<T> cluster = pins.get(pin);
        if (cluster == null) return false;
        if (cluster.items.size() > 1) {
            return clusterListener != null && clusterListener.t(cluster);
        }
        return itemListener != null && itemListener.a(cluster.items.get(0));
    }
}
