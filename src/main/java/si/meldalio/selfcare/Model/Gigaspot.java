package si.meldalio.selfcare.Model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A gigaspot on the map: a hidden NFC tag worth gigabytes. The claim radius is in metres; the
 * distance is only set on the copies made for sorting by nearness.
 */
public class Gigaspot implements ClusterItem {

    private LatLng position = new LatLng(0, 0);
    private String name;
    private String hint;
    private boolean claimed;
    private float radius;
    private float distance;
    private boolean inRange;

    public Gigaspot() {
    }

    public Gigaspot(LatLng position, float distance) {
        this.position = position;
        this.distance = distance;
    }

    public Gigaspot(String name, LatLng position, String hint, boolean claimed, float radius) {
        this.name = name;
        this.position = position;
        this.hint = hint;
        this.claimed = claimed;
        this.radius = radius;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public double getLatitude() {
        return position.latitude;
    }

    public double getLongitude() {
        return position.longitude;
    }

    public String getName() {
        return name;
    }

    public String getHint() {
        return hint;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public float getRadius() {
        return radius;
    }

    public float getDistance() {
        return distance;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** The hint and the NFC claim are offered only within the radius, and only when there is a hint. */
    public boolean hasNfcHint() {
        return inRange && hint != null && !hint.isEmpty();
    }
}
