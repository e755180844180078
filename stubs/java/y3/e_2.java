// Stand-in for the map component's circle on the map: made from its description; its centre and
// whether it is shown can change and be read back.
package y3;

import com.google.android.gms.maps.model.LatLng;

public class e_2 {
    private LatLng center;
    private boolean visible;
    private final double radius;

    public e_2(f_2 options) {
        center = options.center;
        visible = options.visible;
        radius = options.radius;
    }

    /** Moves the circle. */
    public void a(LatLng center) {
        this.center = center;
    }

    /** Shows or hides the circle. */
    public void b(boolean visible) {
        this.visible = visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public boolean isVisible() {
        return visible;
    }

    public double getRadius() {
        return radius;
    }
}
