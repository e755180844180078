/*
 * Subcategory of an FAQ category, linked to its parent by parentCategoryID and holding its
 * questions. The questions list is created empty in the constructor and has no accessor, so it is
 * reached only through the public field.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class FaqSubcategory {
    public int subcategoryID;
    public int parentCategoryID;
    public String subcategoryName;
    /**
     * Kept as a raw string; nothing here parses it.
     */
    public String lastUpdate;
    public ArrayList<Question> questions;

    public FaqSubcategory(){
        questions = new ArrayList<>();
    }

    public int getSubcategoryID() {
        return subcategoryID;
    }

    public void setSubcategoryID(int subcategoryID) {
        this.subcategoryID = subcategoryID;
    }

    public int getParentCategoryID() {
        return parentCategoryID;
    }

    public void setParentCategoryID(int parentCategoryID) {
        this.parentCategoryID = parentCategoryID;
    }

    public String getSubcategoryName() {
        return subcategoryName;
    }

    public void setSubcategoryName(String subcategoryName) {
        this.subcategoryName = subcategoryName;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
