/*
 * Callback receiving result, request step, response text, widget id and mobile number.
 */
package si.meldalio.selfcare.Interfaces;

public interface IGetWidgetData {
    void responseWidgetConnection(int result, int step, String response, int appWidgetId, String mobile);
}
