/*
 * Hosts a two-page swipe view with tabs: a list of sales points and a map. The pager adapter
 * creates both pages through the child fragment manager, and the tab strip is tied to the pager so
 * its labels come from getPageTitle. Each page change makes the adapter re-check its pages, which
 * prompts the map page to refresh, and then reapplies the tab font.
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

public class PointsAndMapFragment extends Fragment implements IOnBackPressed {

    PointsMapAdapter adapter;
    TabLayout tabLayout;
    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_points_and_map, container, false);

        // The child fragment manager is used because the pages live inside this fragment's view.
        adapter = new PointsMapAdapter(getChildFragmentManager());

        mViewPager = view.findViewById(R.id.points_pager);
        mViewPager.setAdapter(adapter);

        tabLayout = view.findViewById(R.id.points_tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        changeTabsFont();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Makes the pager ask getItemPosition for each live page, which is where the map
                // gets refreshed. TabLayout, being tied to the pager, rebuilds its tab views on
                // this change, so the font is set again right after.
                mViewPager.getAdapter().notifyDataSetChanged();
                changeTabsFont();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    private void changeTabsFont() {
        // Walks the TabLayout's first child, the container of tab views, and styles every TextView
        // inside each tab. Size 25 is in scaled pixels, the unit setTextSize(float) uses.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        Typeface mediumFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");

        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    TextView textv = ((TextView) tabViewChild);
                    textv.setTypeface(mediumFont);
                    textv.setTextSize(25);

                }
            }
        }
    }

    @Override

    public boolean onBackPressed() {
        // Return true if back button is consumed, else return false.
        return true;
    }

    public class PointsMapAdapter extends FragmentStatePagerAdapter {

        PointsMapAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new SalesPointsFragment();
                case 1:
                    return new MapFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Called for its side effect on the map page; returning super's result,
            // POSITION_UNCHANGED, keeps both pages from being recreated.
            if (object instanceof MapFragment) {
                ((MapFragment) object).updateMap();
            }

            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Seznam";
                case 1:
                    return "Zemljevid";
                default:
                    return super.getPageTitle(position);
            }
        }
    }

}
