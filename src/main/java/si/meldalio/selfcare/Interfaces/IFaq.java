/*
 * Callback receiving an integer result code and the response text.
 */
package si.meldalio.selfcare.Interfaces;

public interface IFaq {
    void responseFAQ(int result, String response);
}
