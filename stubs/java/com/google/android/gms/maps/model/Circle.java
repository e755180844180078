// Stand-in for the Google Maps renderer's circle on the map: made from its options; its centre and
// whether it is shown can change and be read back.
package com.google.android.gms.maps.model;

public class Circle {
    private LatLng center;
    private boolean visible;

    public Circle(CircleOptions options) {
        center = options.center;
        visible = options.visible;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public boolean isVisible() {
        return visible;
    }
}
