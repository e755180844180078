/*
 * Shows a three-level FAQ list (categories, subcategories, questions) as one flat ListView. The
 * FAQ text is fetched online through FaqTask, stored with FaqHelper.saveFAQ and parsed into
 * faqData by fillData. faqArr is the single list shared by the fragment and its ListAdapter: click
 * handling rebuilds or edits it in place and then calls notifyDataSetChanged. Each rebuild derives
 * the visible rows from faqData, where only the rows under the one clicked branch are expanded,
 * and no separate tree state is kept.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import si.meldalio.selfcare.Connection.FaqTask;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.FaqHelper;
import si.meldalio.selfcare.Interfaces.IFaq;
import si.meldalio.selfcare.Model.FAQ;
import si.meldalio.selfcare.Model.FAQdataArr;
import si.meldalio.selfcare.Model.FaqCategory;
import si.meldalio.selfcare.Model.FaqSubcategory;
import si.meldalio.selfcare.Model.Question;
import si.meldalio.selfcare.R;

public class FaqFragment extends Fragment implements AdapterView.OnItemClickListener, IFaq {

    /**
     * Created in onCreate around faqArr, so edits to faqArr reach the ListView only after
     * notifyDataSetChanged.
     */
    private ListAdapter adapter;
    /**
     * Flat list of visible rows in display order: each category, followed by its subcategories
     * when open, followed by that subcategory's questions when open.
     */
    private List<FAQdataArr> faqArr;
    /**
     * Parsed tree from the last successful fillData; onItemClick rebuilds rows from it.
     */
    private FAQ faqData;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        ListView lv = view.findViewById(R.id.myListViewFAQ);
        // The adapter already exists here because the Fragment lifecycle runs onCreate before
        // onCreateView.
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // Get the current instance of the Firebase Analytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Log the FAQ view event, once each time the view is created
        String message = "Kontakti_in_pomo\u010d_FAQ";
        Bundle bundle = new Bundle();
        bundle.putString(message, "");
        mFirebaseAnalytics.logEvent(message, bundle);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        faqArr = new ArrayList<>();
        // faqArr is passed by reference, so later clear and add calls change the adapter's data
        // directly.
        adapter = new ListAdapter(getActivity(), R.layout.faq_listview_row, faqArr);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Online the FAQ is fetched, and responseFAQ saves it and fills the list; otherwise the
        // alert is shown and the list is filled from whatever getFAQ returns.
        if (Common.isConnected(context)) {
            new FaqTask(context, this).execute();
        } else {
            Common.showAlert(getActivity());
            fillData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Becoming visible again online refills from the stored text without fetching, which
        // collapses any expanded rows.
        if (!hidden) {
            if (Common.isConnected(getActivity())) {
                fillData();
            }
        }
    }

    private void fillData() {


        // Returns early on null, leaving both faqArr and faqData as they were.
        String faqString = FaqHelper.getFAQ(context);

        if (faqString == null) {
            return;
        }

        faqData = new FAQ();

        FaqHelper.parseFAQ(faqString, faqData);


        // Resets to the top level: one closed row per category, with subategoryID -1.
        faqArr.clear();
        for (FaqCategory cat : faqData.faqCategories) {
            FAQdataArr faq = new FAQdataArr();

            faq.faqData = cat.categoryName;
            faq.categoryID = cat.categoryID;
            faq.subategoryID = -1;
            faq.isOpen = false;
            faq.faqDataType = FAQdataArr.DATA_TYPE_CATEGORY;
            faqArr.add(faq);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {

        // position indexes faqArr directly because the adapter is built on that same list.
        FAQdataArr item = faqArr.get(position);

        int categoryID = item.categoryID;
        int subcategoryID = item.subategoryID;

        {
            // The new state of the clicked row is the flip of its current state.
            boolean open = !item.isOpen;

            // A question row only toggles its answer in place, which keeps the rest of the tree
            // unchanged.
            if (item.faqDataType == FAQdataArr.DATA_TYPE_QUESTION) {
                item.isOpen = open;
                faqArr.set(position, item);
            }
            else {
                // Category and subcategory clicks rebuild the whole list, so any other open branch
                // closes. A category click carries subategoryID -1, so unless some subcategory ID
                // is -1, its subcategories all appear closed.
                faqArr.clear();
                for (FaqCategory cat : faqData.faqCategories) {
                    FAQdataArr faq = new FAQdataArr();

                    faq.faqData = cat.categoryName;
                    faq.faqDataType = FAQdataArr.DATA_TYPE_CATEGORY;
                    faq.categoryID = cat.categoryID;
                    faq.subategoryID = -1;
                    faq.isOpen = false;
                    if (categoryID == cat.categoryID) {
                        // Only the category that owns the clicked row takes the new state. For
                        // example, clicking a closed subcategory gives open true, so its parent
                        // category opens.
                        faq.isOpen = open;
                    }
                    faqArr.add(faq);

                    // Subcategories are listed only while the clicked row's category is being
                    // opened. Clicking an open subcategory gives open false, which collapses its
                    // whole category.
                    if (open && categoryID == cat.categoryID) {
                        for (FaqSubcategory sub : cat.faqSubcategories) {

                            FAQdataArr faq1 = new FAQdataArr();

                            faq1.faqData = sub.subcategoryName;
                            faq1.faqDataType = FAQdataArr.DATA_TYPE_SUBCATEGORY;
                            faq1.categoryID = sub.parentCategoryID;
                            faq1.subategoryID = sub.subcategoryID;
                            faq1.isOpen = false;
                            if (subcategoryID == sub.subcategoryID) {
                                // This marks the parent category row as open, not the subcategory
                                // row.
                                faq.isOpen = true;
                            }
                            faqArr.add(faq1);

                            if (faq.isOpen && subcategoryID == sub.subcategoryID) {
                                // faq1 was just set to false, so this always makes the clicked
                                // subcategory open before its questions are listed.
                                faq1.isOpen = !faq1.isOpen;

                                for (Question q : sub.questions) {
                                    FAQdataArr faq2 = new FAQdataArr();

                                    faq2.faqData = q.question;
                                    faq2.faqDataAnswer = q.answer;
                                    faq2.faqDataType = FAQdataArr.DATA_TYPE_QUESTION;
                                    // Question rows keep their category and subcategory IDs so
                                    // that a later click on them can be traced back to their
                                    // branch.
                                    faq2.categoryID = sub.parentCategoryID;
                                    faq2.subategoryID = sub.subcategoryID;
                                    faq2.isOpen = false;
                                    faqArr.add(faq2);
                                }
                            }
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void responseFAQ(int responseStatusCode, String JSON) {
        // 200 stores the body first, so that fillData, which reads the stored text, sees the new
        // data. 401 and all other codes only show a toast with a fixed message, and the list is
        // left as it is.
        switch (responseStatusCode) {
            case 200: // OK
            {

                FaqHelper.saveFAQ(context, JSON);

                fillData();
            }
            break;
            case 401: {
                Common.toastRelese(context, "Seja potekla");
            }
            break;
            default:
                Common.toastRelese(context, "Error");
        }
    }

    /**
     * Styles one row according to its type and open state.
     */
    public class ListAdapter extends ArrayAdapter<FAQdataArr> {
        private Context mContext;
        private int resourceLayout;

        ListAdapter(Context context, int layoutResource, List<FAQdataArr> data) {
            super(context, layoutResource, data);
            this.resourceLayout = layoutResource;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // convertView is reused when given; otherwise a row is inflated without a parent.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(mContext);
                v = vi.inflate(resourceLayout, null);
            }

            FAQdataArr p = getItem(position);

            if (p != null) {
                Common.log(p.faqDataAnswer);

                RelativeLayout header = v.findViewById(R.id.rl_faq_row);
                TextView tv = v.findViewById(R.id.tv_faq_row_title);
                TextView tvAnswer = v.findViewById(R.id.tv_faq_row_answer);
                ImageView iv = v.findViewById(R.id.iv_faq_row_icon);

                // Recycled views may still show an earlier question's answer, so the answer is
                // hidden first and shown again only for an open question.
                tvAnswer.setVisibility(View.GONE);

                if ((tv != null) && (header != null) && (iv != null)) {

                    // Both typefaces are loaded from assets on every bound row, using the
                    // fragment's context.
                    Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Rg.otf");
                    Typeface tfMed = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Md.otf");

                    if (p.faqDataType == FAQdataArr.DATA_TYPE_CATEGORY) {
                        header.setBackgroundResource(R.color.colorWhite);
                        tv.setText(p.getFaqData());
                        tv.setTypeface(tfMed);
                        tv.setTextSize(18);
                        tv.setAllCaps(true);
                        iv.setImageResource(R.mipmap.download);
                        // Rotation is reset before checking isOpen because recycled icons keep
                        // their last rotation; open categories flip to 180.
                        iv.setRotation(0);
                        if (p.isOpen) {
                            header.setBackgroundResource(R.color.colorWhite);
                            iv.setRotation(180);
                        }
                    } else if (p.faqDataType == FAQdataArr.DATA_TYPE_SUBCATEGORY) {
                        header.setBackgroundResource(R.color.colorLightBlueGreyBackground);
                        tv.setText(p.getFaqData());
                        tv.setTypeface(tfReg);
                        tv.setTextSize(16);
                        tv.setAllCaps(false);
                        iv.setImageResource(R.mipmap.arrow);
                        iv.setRotation(-90);
                        // Subcategory and question arrows point at -90 when closed and 90 when
                        // open.
                        if (p.isOpen)
                            iv.setRotation(90);
                        else
                            iv.setRotation(-90);
                    } else if (p.faqDataType == FAQdataArr.DATA_TYPE_QUESTION) {
                        header.setBackgroundResource(R.color.colorWhite);
                        // Question and answer text are rendered as HTML, while category and
                        // subcategory names are set as plain text.
                        tv.setText(Html.fromHtml(p.getFaqData()));
                        tv.setTypeface(tfReg);
                        tv.setTextSize(15);
                        tv.setAllCaps(false);
                        iv.setImageResource(R.mipmap.arrow);
                        iv.setRotation(-90);
                        if (p.isOpen) {
                            iv.setRotation(90);

                            tvAnswer.setBackgroundResource(R.color.background_gray);
                            tvAnswer.setText(Html.fromHtml(p.getFaqDataAnswer()));
                            tvAnswer.setVisibility(View.VISIBLE);
                            tvAnswer.setTypeface(tfReg);
                            tvAnswer.setTextSize(15);
                        }
                    }
                } else {
                    // If the row layout is missing the title, header or icon view, no view is
                    // returned.
                    return null;
                }
            }

            return v;
        }
    }
}
