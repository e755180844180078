/*
 * Holder for a list of OtherApp items, created empty at construction.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class OtherApps {
    public ArrayList<OtherApp> otherAppArr;

    public OtherApps() {
        otherAppArr = new ArrayList<>();
    }
}
