package si.meldalio.selfcare.Interfaces;

/** Gets the answer of GigaspotLoadTask: the HTTP status (-1 when no answer came) and the body. */
public interface GigaspotCallback {
    void onLoadResponse(int responseCode, String response);
}
