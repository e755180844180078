/*
 * Shows a swipeable guide with tabs whose page count depends on whether the GPS provider is
 * enabled. onCreate first records in shared preferences that the intro was seen. It then computes
 * the page count before building the adapter and wiring the tabs and pager. Back moves one page
 * left until the first page. The cancel icon closes the guide, first opening CollectGBActivity
 * unless the launching intent flagged that it came from the map.
 */
package si.meldalio.selfcare.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import guide.GuidePageFourFragment;
import guide.GuidePageOneFragment;
import guide.GuidePageThreeFragment;
import guide.GuidePageTwoFragment;

import si.meldalio.selfcare.R;

public class GuideActivity extends FragmentActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;
    /**
     * Holds a page count (3 or 4), not an on/off flag. It is static, so it is shared by every
     * instance, and the adapter's getCount reads it directly.
     */
    private static int gpsState;
    private ImageView cancelIcon;
    private TextView infoTitle;

    private void updateGpsState() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean active = false;
        // If the provider query throws, active stays false and the guide shows four pages.
        try {
            active = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        // Number of guide pages: one extra page is shown while GPS is off.
        gpsState = active ? 3 : 4;

    }

    /**
     * Returns false when the intent carries no extras or lacks the key, since getBoolean defaults
     * to false.
     */
    public boolean isFromMap() {
        if (getIntent().getExtras() != null) {
            return getIntent().getExtras().getBoolean("fromMap");
        }
        return false;
    }

    public int getGpsState() {
        return gpsState;
    }

    public void setCurrentPage(int page, boolean smoothScroll) {
        viewPager.setCurrentItem(page, smoothScroll);
    }

    @Override
    public void onBackPressed() {
        // On the first page back leaves the activity; otherwise it steps one page left, for
        // example from page 2 to page 1.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        SharedPreferences settings = getSharedPreferences("moj_telekom_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("introInfo", true);
        editor.apply();

        // Must run before the adapter is attached, because getCount returns gpsState.
        updateGpsState();

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new GuideActivity.GuidePagerAdapter(getSupportFragmentManager());

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(pagerAdapter);

        cancelIcon = findViewById(R.id.ivCancel);
        infoTitle = findViewById(R.id.info_title);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        infoTitle.setTypeface(tf);
        infoTitle.setText("Osvoji GB za vedno");

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFromMap()) {
                    Intent i = new Intent(GuideActivity.this, CollectGBActivity.class);
                    // If CollectGBActivity is already in the task, the activities above it are
                    // cleared rather than a second copy being stacked.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
                finish();
            }
        });

    }


    private class GuidePagerAdapter extends FragmentPagerAdapter {

        public GuidePagerAdapter(FragmentManager fm) {
            // Only the visible fragment reaches the resumed state; neighbouring pages stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // With a count of 3 positions run 0 to 2, so the fourth page is only requested when
            // GPS is off.
            return gpsState;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new GuidePageOneFragment();
                case 1:
                    return new GuidePageTwoFragment();
                case 2:
                    return new GuidePageThreeFragment();
                case 3:
                    return new GuidePageFourFragment();
                default:
                    return null;
            }
        }
    }

}
