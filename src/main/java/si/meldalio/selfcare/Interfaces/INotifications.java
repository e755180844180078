/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface INotifications {
    void responseNotifications(int result, String response);
}
