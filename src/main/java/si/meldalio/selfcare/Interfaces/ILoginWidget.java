/*
 * Callback with a result plus the mobile number and widget id.
 */
package si.meldalio.selfcare.Interfaces;

public interface ILoginWidget {
    void responseLoginWidget(int result, String mobileNumber, int appWidgetId);
}
