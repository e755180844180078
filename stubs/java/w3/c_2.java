// Stand-in for the map component's map: draws nothing. It keeps the last camera move, its
// circles and pins, whether the user's location is shown and the state of its two on-screen
// controls, so that a run can read them back, and lets a run tap a pin or the map.
package w3;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class c_2 {

    /** Told when the map itself, not a pin, is tapped. */
    public interface e_2 {
        void a(LatLng point);
    }

    /** Told when a pin is tapped; true means the tap was handled. */
    public interface PinTapListener {
        boolean onPinTap(Marker pin);
    }

    /** The map's on-screen controls: the toolbar (a) and the go-to-my-location button (b). */
    public static class Controls {
        private boolean toolbar = true;
        private boolean locationButton = true;

        public void a(boolean shown) {
            toolbar = shown;
        }

        public void b(boolean shown) {
            locationButton = shown;
        }

        public boolean isToolbarShown() {
            return toolbar;
        }

        public boolean isLocationButtonShown() {
            return locationButton;
        }
    }

    private final List<y3.e_2> circles = new ArrayList<>();
    private final List<Marker> pins = new ArrayList<>();
    private final Controls controls = new Controls();
    private CameraUpdate cameraUpdate;
    private boolean locationShown;
    private PinTapListener pinTapListener;
    private e_2 mapTapListener;

    /** Adds a circle drawn as the options say. */
    public y3.e_2 a(y3.f_2 options) {
        y3.e_2 circle = new y3.e_2(options);
        circles.add(circle);
        return circle;
    }

    /** Moves the camera. */
    public void d(CameraUpdate update) {
        cameraUpdate = update;
    }

    public Controls h() {
        return controls;
    }

    /** Shows or hides the user's location on the map. */
    public void k(boolean shown) {
        locationShown = shown;
    }

    public void l(PinTapListener listener) {
        pinTapListener = listener;
    }

    public void o(e_2 listener) {
        mapTapListener = listener;
    }

    public Marker addPin(MarkerOptions options) {
        Marker pin = new Marker(options);
        pins.add(pin);
        return pin;
    }

    public void removePin(Marker pin) {
        pins.remove(pin);
    }

    // Read-back for runs and tests.

    public List<y3.e_2> getCircles() {
        return circles;
    }

    public List<Marker> getPins() {
        return pins;
    }

    /** The last camera move, or null. */
    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }

    public boolean isLocationShown() {
        return locationShown;
    }

    /** Taps the pin; false when no listener handled it. */
    public boolean tapPin(Marker pin) {
        return pinTapListener != null && pinTapListener.onPinTap(pin);
    }

    /** Taps the map at the point. */
    public void tapMap(LatLng point) {
        if (mapTapListener != null) mapTapListener.a(point);
    }
}
