/*
 * Hook for a back press that returns a boolean to its caller.
 */
package si.meldalio.selfcare.Interfaces;

public interface IOnBackPressed {
    boolean onBackPressed();
}
