/*
 * Callback with a result, mobile number and widget id to resume a refresh.
 */
package si.meldalio.selfcare.Interfaces;

public interface INadprijavaWidget {
    void responseNadprijavaWidget(int result, String mobileNumber, int appWidgetId);
}
