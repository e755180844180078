/*
 * One flat FAQ row that can be a category, a subcategory or a question. faqDataType tells them
 * apart by holding one of the three DATA_TYPE constants. Fields are public and also have getters
 * and setters, so both routes read and write the same values. No setter checks its input.
 */
package si.meldalio.selfcare.Model;

public class FAQdataArr {
    public static final int DATA_TYPE_CATEGORY = 0;
    public static final int DATA_TYPE_SUBCATEGORY = 1;
    public static final int DATA_TYPE_QUESTION = 2;
    public int categoryID;
    public int subategoryID;
    public String faqData;
    public String faqDataAnswer;
    /**
     * Starts false and changes only through setOpen or a direct write.
     */
    public boolean isOpen;
    public int faqDataType;

    public String getFaqData() {
        return faqData;
    }

    public void setFaqData(String faqData) {
        this.faqData = faqData;
    }

    public String getFaqDataAnswer() {
        return faqDataAnswer;
    }

    public void setFaqDataAnswer(String faqDataAnswer) {
        this.faqDataAnswer = faqDataAnswer;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public int getSubategoryID() {
        return subategoryID;
    }

    public void setSubategoryID(int subategoryID) {
        this.subategoryID = subategoryID;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public int getFaqDataType() {
        return faqDataType;
    }

    public void setFaqDataType(int faqDataType) {
        this.faqDataType = faqDataType;
    }
}
