/*
 * Holds one FAQ category: its id, name, last-update text and subcategories. The fields are public,
 * and the setters only assign.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class FaqCategory {
    public int categoryID;
    public String categoryName;
    public String lastUpdate;
    public ArrayList<FaqSubcategory> faqSubcategories;

    /**
     * The list starts empty, never null, so subcategories can be added straight away.
     */
    public FaqCategory() {
        faqSubcategories = new ArrayList<>();
    }

    public void setCategoryID(int categoryID) { this.categoryID = categoryID; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
    public void setLastUpdate(String lastUpdate) { this.lastUpdate = lastUpdate; }
}
