/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface IOtherApps {
    void responseOtherApps(int result, String response);
}
