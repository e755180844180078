/*
 * Callback that receives a single integer result code.
 */
package si.meldalio.selfcare.Interfaces;

public interface INadprijava {
    void responseNadprijava(int result);
}
