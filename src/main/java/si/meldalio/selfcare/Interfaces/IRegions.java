/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface IRegions {
    void responseRegions(int result, String response);
}
