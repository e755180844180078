// Stand-in for the map pin-clustering library's manager: keeps the items, and on cluster() puts
// them on the map as pins, items close together sharing one pin (titled with their count). It
// takes the map's pin taps and hands a shared pin's tap to the cluster listener, a single item's
// to the item listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener {

    /** Told when a pin shared by several items is tapped; true means handled. */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** Told when a single item's pin is tapped; true means handled. */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Items closer than this (degrees, in both latitude and longitude) to a cluster's first item join it. */
    static final double SPAN = 0.01;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, Cluster<T>> pins = new LinkedHashMap<>();
    private OnClusterClickListener<T> clusterListener;
    private OnClusterItemClickListener<T> itemListener;

    /** Takes the map's pin taps from the start. */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        map.setOnMarkerClickListener(this);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemListener = listener;
    }

    /** Adds the items; they show after the next cluster(). */
    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Groups the items and puts one pin per group on the map, replacing the pins it put before. */
    public void cluster() {
        for (Marker pin : pins.keySet()) pin.remove();
        pins.clear();
        List<Cluster<T>> clusters = new ArrayList<>();
        for (T item : items) {
            Cluster<T> home = null;
            for (Cluster<T> cluster : clusters) {
                LatLng first = cluster.items.get(0).getPosition();
                if (Math.abs(first.latitude - item.getPosition().latitude) < SPAN
                        && Math.abs(first.longitude - item.getPosition().longitude) < SPAN) {
                    home = cluster;
                    break;
                }
            }
            if (home == null) {
                home = new Cluster<>();
                clusters.add(home);
            }
            home.items.add(item);
        }
        for (Cluster<T> cluster : clusters) {
            MarkerOptions options = new MarkerOptions();
            if (cluster.items.size() > 1) {
                options.position(cluster.getPosition()).title(String.valueOf(cluster.items.size()));
            } else {
                options.position(cluster.items.get(0).getPosition());
            }
            pins.put(map.addMarker(options), cluster);
        }
    }

    /** The groups don't depend on the zoom here, so a camera move changes none. */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public boolean onMarkerClick(Marker pin) {
        Cluster<T> cluster = pins.get(pin);
        if (cluster == null) return false;
        if (cluster.items.size() > 1) {
            return clusterListener != null && clusterListener.onClusterClick(cluster);
        }
        return itemListener != null && itemListener.onClusterItemClick(cluster.items.get(0));
    }
}
