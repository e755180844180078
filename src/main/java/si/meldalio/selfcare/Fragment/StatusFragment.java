/*
 * Shows two web pages for one service account in a tab strip over a view pager, and reports each
 * page view to Firebase Analytics. The service type and account come from the fragment arguments,
 * or from the active account list when there are none. The type selects the base URL for both
 * pages, which differ only in their appPart query value. The pager adapter hands out the two
 * prebuilt WebViewFragment instances and titles them by type. Switching tabs logs an event and
 * asks the newly selected page to reload.
 */
package si.meldalio.selfcare.Fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.R;

/**
 * Prikazemo stanje razmerja med ceno in uporabo
 * Uporabljamo tabLayout ter Webview
 */
public class StatusFragment extends Fragment {

    /**
     * Must be set before sendToFabric runs; onCreateView assigns it just before logging the first
     * page.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private TabLayout tabLayout;
    private StatusAdapter adapter;

    /**
     * Built once per onCreateView and returned directly by the adapter, so the pager shows these
     * two instances rather than creating new ones.
     */
    private WebViewFragment tabOne;
    private WebViewFragment tabTwo;

    private String urlOne = null, urlTwo = null;

    private String type;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When arguments are present they supply both Type and Account; otherwise index 0 of the
        // active list is read as the type and index 1 as the account.
        Bundle extras = getArguments();
        ArrayList<String> active = AccountHelper.getActive(getContext());

        if (extras != null)
            type = extras.getString("Type");
        else
            type = active.get(0);

        String account;
        if (extras != null)
            account = extras.getString("Account");
        else
            account =  active.get(1);

        // Any type other than the three below leaves both URLs null. Example: type Mobile and
        // account 123 give the account base URL followed by 123?appPart=1 for the first tab and
        // 123?appPart=2 for the second.
        switch (type) {
            case "Mobile" : {
                urlOne = getResources().getString(R.string.web_view_account_1) + account + "?appPart=1";
                urlTwo = getResources().getString(R.string.web_view_account_1) + account + "?appPart=2";
            } break;
            case "Broadband" : {
                urlOne = getResources().getString(R.string.web_view_broadband_account_1) + account + "?appPart=1";
                urlTwo = getResources().getString(R.string.web_view_broadband_account_1) + account + "?appPart=2";
            } break;
            case "Elektrika" : {
                urlOne = getResources().getString(R.string.web_view_electric_account_1) + account + "?appPart=1";
                urlTwo = getResources().getString(R.string.web_view_electric_account_1) + account + "?appPart=2";
            } break;
        }

        tabOne = new WebViewFragment();
        tabTwo = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString("url", urlOne);

        tabOne.setArguments(args);

        // A fresh Bundle is made for the second tab so the two fragments do not share one
        // arguments object.
        args = new Bundle();
        args.putString("url", urlTwo);

        tabTwo.setArguments(args);

        View v = inflater.inflate(R.layout.fragment_status, container, false);

        adapter = new StatusAdapter(getChildFragmentManager());

        ViewPager vp = v.findViewById(R.id.status_pager);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each tab switch logs one analytics event and then reloads the selected page; the
                // first tab is logged once at the end of onCreateView.
                sendToFabric(type, position);
                WebViewFragment page = (WebViewFragment) adapter.getItem(position);
                page.reloadWebView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = v.findViewById(R.id.status_tabLayout);
        // Tabs are created here from the adapter's page titles, so changeTabsFont must run after
        // this call to find their text views.
        tabLayout.setupWithViewPager(vp);

        changeTabsFont();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        sendToFabric(type, 0);

        return v;
    }

    /**
     * Ali sem na wifije
     */
    public void onStart() {
        super.onStart();
        if(!Common.isConnected(getActivity())) Common.showAlert(getActivity());
    }

    /**
     * Spremenimo fonte na tabu
     */
    private void changeTabsFont() {
        // Assumes the tab layout's first child is the strip holding one view group per tab; only
        // TextView children of each tab get the font.
        ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup)vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView)tabViewChild).setTypeface(font);
                }
            }
        }
    }

    /**
     * Klici na Firebase
     * @param type - katere vrste je nas storitev
     * @param i - prva ali druga stran adaptera
     */
    private void sendToFabric(String type, int i) {
        Log.e("Jan", "Send to firebase");
        String tmp = "";

        // An unknown type leaves tmp empty, and a position other than 0 or 1 leaves the bundle
        // empty, yet the event is still logged. Example: Broadband on position 1 gives WebView =
        // 2_broadband.
        switch (type) {
            case "Mobile" : {
                tmp = "mobile";
            } break;
            case "Broadband" : {
                tmp = "broadband";
            } break;
            case "Elektrika" : {
                tmp = "elektrika";
            } break;
        }
        Bundle bundle = new Bundle();
        switch (i) {
            case 0 : {
                bundle.putString("WebView", "1_" + tmp);
            } break;
            case 1 : {
                bundle.putString("WebView", "2_" + tmp);
            } break;
        }
        mFirebaseAnalytics.logEvent("WebView", bundle);
    }

    /**
     * Adapter za fragmente torej za v tem primeru dve webview
     */
    public class StatusAdapter extends FragmentStatePagerAdapter {

        StatusAdapter(FragmentManager sfm) {
            super(sfm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions outside 0 and 1 return null; getCount keeps the pager to these two.
            switch (i) {
                case 0 : return tabOne;
                case 1 : return tabTwo;
            }
            return null;
        }

        @Nullable
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled by service type; position 1 is always titled Razmerje.
            switch (position) {
                case 0 : {
                    if (type != null && type.equals("Mobile"))
                        return "Poraba in storitve";
                    else if (type != null && type.equals("Broadband"))
                        return "Storitve";
                    else if (type != null && type.equals("Elektrika"))
                        return "Poraba";
                }
                case 1 : {
                    return "Razmerje";
                }
            }
            return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
