/*
 * Holder for a list of FaqCategory items, created empty at construction.
 */
package si.meldalio.selfcare.Model;

import java.util.ArrayList;

public class FAQ {
    public ArrayList<FaqCategory> faqCategories;

    public FAQ() {
        faqCategories = new ArrayList<>();
    }
}
