/*
 * Callback that receives only an integer result code.
 */
package si.meldalio.selfcare.Interfaces;

public interface ILogin {
    void responseLogin(int result);
}
