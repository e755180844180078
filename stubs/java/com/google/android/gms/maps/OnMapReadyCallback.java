// Stand-in for the Google Maps renderer: told when the map of a MapView or MapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
