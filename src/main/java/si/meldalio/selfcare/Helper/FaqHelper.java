/*
 * Caches the FAQ server response as raw JSON text in the app's private preferences file, and turns
 * that text into a tree of categories, subcategories and questions. saveFAQ writes the string and
 * getFAQ reads it back. That text can then be passed to parseFAQ, which rebuilds the caller's FAQ
 * object in place. The same preferences file holds the notification and other-app caches under
 * their own keys.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import si.meldalio.selfcare.Model.FAQ;
import si.meldalio.selfcare.Model.FaqCategory;
import si.meldalio.selfcare.Model.FaqSubcategory;
import si.meldalio.selfcare.Model.Question;

public class FaqHelper {

    private static final String PREFS_FAQ = "allFaq";

    /**
     * public static void saveFAQ(Context context, String response)
     * Function for saving FAQ to shared preferences
     */
    public static void saveFAQ(Context context, String response) {
        // A null response returns before the editor is opened, so the earlier cached copy is kept
        // rather than erased.
        if (context == null || response == null) return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(PREFS_FAQ, response);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getFAQ call right after this one sees the new text.
            editor.apply();
        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

    /**
     * public static String getFAQ(Context context)
     * Function for getting FAQ from shared preferences
     */
    public static String getFAQ(Context context) {
        if (context == null) return null;

        try {
            SharedPreferences sp = context.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE);
            // Null here also means nothing was ever saved under this key.
            return sp.getString(PREFS_FAQ, null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * public static void parseFAQ(String response, FAQ faq)
     * Function for parsing received FAQ
     */
    public static void parseFAQ(String response, FAQ faq) {
        try {
            JSONArray jArr = new JSONArray(response);
            // The old categories are cleared only after the text parses as a JSON array, so
            // malformed input leaves the previous list untouched. An error later in the loops
            // keeps the categories already added.
            faq.faqCategories.clear();

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jData = jArr.getJSONObject(i);

                FaqCategory faqCategory = new FaqCategory();

                // Each key is optional, and a missing one leaves the model's default. For example,
                // {"Id":3,"Name":"Billing"} gives category 3 named Billing with no subcategories.
                if (jData.has("Id")) faqCategory.setCategoryID(jData.getInt("Id"));
                if (jData.has("Name")) faqCategory.setCategoryName(jData.getString("Name"));
                if (jData.has("__LAST_UPDATE__"))
                    faqCategory.setLastUpdate(jData.getString("__LAST_UPDATE__"));

                JSONArray jArrSubCat = new JSONArray();
                // Without "Categories" the empty array makes the inner loop run zero times, but
                // the category is still added.
                if (jData.has("Categories")) jArrSubCat = jData.getJSONArray("Categories");

                faqCategory.faqSubcategories.clear();

                for (int j = 0; j < jArrSubCat.length(); j++) {
                    JSONObject jDataSubcat = jArrSubCat.getJSONObject(j);

                    FaqSubcategory faqSubcategory = new FaqSubcategory();

                    if (jDataSubcat.has("Id"))
                        faqSubcategory.setSubcategoryID(jDataSubcat.getInt("Id"));
                    if (jDataSubcat.has("ParentId"))
                        faqSubcategory.setParentCategoryID(jDataSubcat.getInt("ParentId"));
                    if (jDataSubcat.has("Name"))
                        faqSubcategory.setSubcategoryName(jDataSubcat.getString("Name"));
                    if (jDataSubcat.has("__LAST_UPDATE__"))
                        faqSubcategory.setLastUpdate(jDataSubcat.getString("__LAST_UPDATE__"));

                    JSONArray jArrQuestions = new JSONArray();
                    if (jDataSubcat.has("Items")) jArrQuestions = jDataSubcat.getJSONArray("Items");

                    faqSubcategory.questions.clear();

                    for (int k = 0; k < jArrQuestions.length(); k++) {
                        JSONObject jDataQuestions = jArrQuestions.getJSONObject(k);

                        Question question = new Question();

                        if (jDataQuestions.has("Question"))
                            question.setQuestion(jDataQuestions.getString("Question"));
                        if (jDataQuestions.has("Answer"))
                            question.setAnswer(jDataQuestions.getString("Answer"));
                        // getBoolean accepts a JSON boolean or the strings "true" and "false"; any
                        // other value throws and ends the whole parse.
                        if (jDataQuestions.has("MostCommon"))
                            question.setMostCommon(jDataQuestions.getBoolean("MostCommon"));

                        faqSubcategory.questions.add(question);
                    }

                    faqCategory.faqSubcategories.add(faqSubcategory);
                }

                faq.faqCategories.add(faqCategory);
            }

        } catch (Exception e1) {
            Common.exception(e1);
        }
    }

}
