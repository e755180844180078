/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface IStoreTypes {
    void responseStoreTypes(int result, String response);
}
