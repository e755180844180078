// Stand-in for the map component's circle description: centre, radius in metres, colours and
// whether it is shown.
package y3;

import com.google.android.gms.maps.model.LatLng;

public class f_2 {
    LatLng center;
    boolean visible = true;
    double radius;
    int fillColor;
    int strokeColor;

    public f_2 h(LatLng center) {
        this.center = center;
        return this;
    }

    public f_2 O(boolean visible) {
        this.visible = visible;
        return this;
    }

    public f_2 M(double radius) {
        this.radius = radius;
        return this;
    }

    public f_2 i(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public f_2 N(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }
}
