/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface ISellingPoints {
    void responseSellingPoints(int result, String response);
}
