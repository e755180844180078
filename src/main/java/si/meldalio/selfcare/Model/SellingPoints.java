/*
 * Holder for a list of SellingPoint items, created empty at construction.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class SellingPoints {
    public ArrayList<SellingPoint> sellingPointsArray;

    public SellingPoints() {
        sellingPointsArray = new ArrayList<>();
    }
}
