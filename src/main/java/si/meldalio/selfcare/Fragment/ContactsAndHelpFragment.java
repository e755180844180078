/*
 * Shows two pages, contacts and frequently asked questions, in a ViewPager whose tabs come from
 * the adapter's page titles. onCreateView wires the adapter, the pager and the tabs in that order.
 * It then walks the built tab views to set a custom font on their labels.
 */
package si.meldalio.selfcare.Fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.R;

public class ContactsAndHelpFragment extends Fragment implements IOnBackPressed {

    TabLayout tabLayout;
    ViewPager mViewPager;
    ContactsHelpAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_and_help, container, false);

        // Pages are held by this fragment's child fragment manager, so they go with this screen.
        adapter = new ContactsHelpAdapter(getChildFragmentManager());

        mViewPager = view.findViewById(R.id.contacts_help_pager);
        mViewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.tabLayout);
        // setupWithViewPager builds one tab per page using getPageTitle, so it has to run before
        // changeTabsFont, which needs those tab views to exist.
        tabLayout.setupWithViewPager(mViewPager);

        changeTabsFont();

        return view;
    }

    /**
     * Relies on TabLayout's first child being the strip that holds one ViewGroup per tab. Only the
     * direct TextView children of each tab get the font.
     */
    private void changeTabsFont() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);

        Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");

        int tabsCount = vg.getChildCount();

        for (int i=0; i<tabsCount; i++) {
            ViewGroup vgTab  = (ViewGroup) vg.getChildAt(i);
            int tabChildsCount = vgTab.getChildCount();

            for (int j=0; j<tabChildsCount; j++) {
                View tabViewChild = vgTab.getChildAt(j);
                if(tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(customFont);
                }
            }
        }
    }

    /**
     * Always returns true, with no action of its own.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Being a state pager adapter, it can destroy off-screen pages with their state saved. getItem
     * makes a fresh fragment whenever the pager asks for one.
     */
    public class ContactsHelpAdapter extends FragmentStatePagerAdapter {

        ContactsHelpAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ContactsFragment();
                case 1:
                    return new FaqFragment();
                // getCount is 2, so the pager only asks for positions 0 and 1 and never reaches
                // this null branch through it.
                default:
                    return null;
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Kontakti";
                case 1:
                    return "Pogosta vprašanja";
                default:
                    return super.getPageTitle(position);
            }
        }

        @Override
        public int getCount() {
            // Must match the cases above; adding a page needs a new case in both getItem and
            // getPageTitle.
            return 2;
        }
    }

}
