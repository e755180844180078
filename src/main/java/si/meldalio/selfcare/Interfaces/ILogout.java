/*
 * Callback that is handed just one integer result code.
 */
package si.meldalio.selfcare.Interfaces;

public interface ILogout {
    void responseLogout(int result);
}
