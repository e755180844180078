/*
 * Callback that receives an integer result code and a response string.
 */
package si.meldalio.selfcare.Interfaces;

public interface ICheckVersion {
    void responseCheckVersion(int result, String response);
}
