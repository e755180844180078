/*
 * Shows the stored notifications as swipeable pages in a ViewPager and opens at the index given in
 * the "POSITION" intent extra. onCreate fills notificationsArr through fillData, which parses the
 * stored notification string, before it attaches CustomPagerAdapter. The adapter reads that same
 * list to build each page's title, date and WebView body. The starting notification is marked read
 * in fillData, and each later selected page is marked read in onPageSelected, which also updates
 * the "n/total" counter. Links tapped inside a page body lead to a browser confirmation dialog, an
 * email confirmation dialog or the dialer, depending on the URL scheme.
 */
package si.meldalio.selfcare.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.NotificationsHelper;
import si.meldalio.selfcare.Model.Notification;
import si.meldalio.selfcare.Model.Notifications;
import si.meldalio.selfcare.R;

public class NotificationDetailActivity extends AppCompatActivity {

    /**
     * Read by getItem and by the adapter's arrow handlers to move one page at a time.
     */
    public ViewPager viewPager;
    public Context context;
    ProgressBar progressBar;
    TextView appBarTitle;
    TextView pageCounter;
    /**
     * Index of the page opened first. It is 0 when the extra is missing, and fillData also uses it
     * for the first read mark and the counter.
     */
    int startingPos = 0;
    /**
     * Shared backing list: fillData fills it once, and it is read by the adapter for the page
     * count and content and by the page listener for the counter and read marking.
     */
    private List<Notification> notificationsArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");

        appBarTitle = findViewById(R.id.title);
        appBarTitle.setTypeface(myTypeface);
        appBarTitle.setText("Obvestila");

        progressBar = findViewById(R.id.loading);

        pageCounter = findViewById(R.id.page_counter);
        Typeface counterTypeface = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");
        pageCounter.setTypeface(counterTypeface);

        LinearLayout linearLayout = findViewById(R.id.action_menu_buttons);
        // Hides the row of action menu buttons that the shared layout provides on this screen.
        linearLayout.setVisibility(View.GONE);

        Intent intent = getIntent();
        context = this;
        notificationsArr = new ArrayList<>();
        startingPos = intent.getIntExtra("POSITION", 0);
        viewPager = findViewById(R.id.viewpager);
        // The list is filled before setAdapter, because the adapter's count is its size and
        // ViewPager throws when the count changes after setAdapter without notifyDataSetChanged.
        fillData();
        viewPager.setAdapter(new CustomPagerAdapter(this));
        // This runs before the listener is attached, so the jump does not fire onPageSelected.
        // fillData has already marked the starting item read and set its counter.
        viewPager.setCurrentItem(startingPos);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter is 1-based: position 2 of 5 notifications shows "3/5".
                pageCounter.setText(String.valueOf(position + 1) + "/" + notificationsArr.size());
                // Marks the notification now in view as read through AccountHelper, keyed by its
                // notification ID.
                AccountHelper.addToRead(NotificationDetailActivity.this, notificationsArr.get(position).getNotificationID());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Logs an analytics event for opening this screen, with one parameter of the same name and
        // an empty value.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("Obvestila", "");
        mFirebaseAnalytics.logEvent("Obvestila", params);
    }

    /**
     * Loads the stored notifications string, parses it into a fresh Notifications model and copies
     * its list into notificationsArr. When nothing is stored it returns early: the list stays
     * empty, the progress bar stays visible and the adapter reports zero pages.
     */
    private void fillData() {
        String data;
        Notifications notifications;
        data = NotificationsHelper.getNotifications(context);
        if (data == null) {
            return;
        }
        notifications = new Notifications();
        NotificationsHelper.parseNotifications(data, notifications);
        // Clearing before addAll leaves only the freshly parsed entries in the list.
        notificationsArr.clear();
        notificationsArr.addAll(notifications.notificationsArr);
        // The progress bar is hidden only once parsed data is present.
        progressBar.setVisibility(View.GONE);
        // startingPos must be a valid index into the parsed list, because get is called on it
        // directly.
        AccountHelper.addToRead(this, notificationsArr.get(startingPos).getNotificationID());
        // With startingPos 0 and 4 entries this shows "1/4". The default locale decides which
        // digits are used.
        pageCounter.setText(String.format(Locale.getDefault(), "%d/%d", startingPos + 1, notificationsArr.size()));
    }

    /**
     * Returns the current page index shifted by i. For example, current page 2 and i = -1 give 1.
     * ViewPager clamps out-of-range values to the first or last page.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Closes the screen when the user navigates up.
     */
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    /**
     * Any toolbar menu item, including home, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void addSendEmailAlert(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", url.substring(7), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        // Cancel only logs a line. The dialog closes as usual for an AlertDialog button.
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation before opening a web link in an external app through ACTION_VIEW.
     */
    private void addOpenBrowserAlert(final String alertUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertUrl));
                startActivity(browserIntent);
            }
        });
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the dialer prefilled with the tel: URL without placing the call, so no call permission
     * is needed. If starting the activity fails, for example because no dialer exists, the
     * exception is printed and ignored.
     */
    private void openDialer(final String phoneUrl) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(phoneUrl));
            startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page per entry in notificationsArr. Pages are inflated on demand in
     * instantiateItem and removed in destroyItem, so only the pages that ViewPager keeps alive
     * exist at any time.
     */
    public class CustomPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private Context mContext;

        CustomPagerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewGroup layout;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The layout is inflated without attaching it, because it is added to the container
            // explicitly before it is returned.
            layout = (ViewGroup) inflater.inflate(R.layout.activity_notification_detail_pager, collection, false);

            TextView tv_notification_title = layout.findViewById(R.id.tv_notification_title);
            TextView tv_notification_date = layout.findViewById(R.id.tv_notification_date);
            WebView wv_notification_body = layout.findViewById(R.id.wv_notification_body);
            ImageView btn_viewpager_left = layout.findViewById(R.id.btn_viewpager_left);
            ImageView btn_viewpager_right = layout.findViewById(R.id.btn_viewpager_right);
            // JavaScript is enabled so that the script appended from Common.getJSforAddingLinks
            // can run. File and content access are turned off.
            wv_notification_body.getSettings().setJavaScriptEnabled(true);
            wv_notification_body.getSettings().setAllowFileAccess(false);
            wv_notification_body.getSettings().setAllowContentAccess(false);
            wv_notification_body.getSettings().setLoadWithOverviewMode(true);
            wv_notification_body.getSettings().setUseWideViewPort(true);

            tv_notification_title.setText(notificationsArr.get(position).getTitle());

            // Shows only the first 10 characters of the modified value. substring throws if that
            // value is shorter than 10 characters.
            tv_notification_date.setText(notificationsArr.get(position).getModified().substring(0, 10));

            // Wraps the notification's HTML body in a page with fixed styling (grey text, blue
            // links, images scaled to full width), then appends the link script before the body
            // closes.
            String data = "<html><head><meta charset=\"utf-8\"><style>*{font-family:Geogtq-Rg.otf; font-size:34; color: #7B7B7B;} a {color: #00a4ea;} img{display: inline;height: auto;width: 100%;} </style></head><body>" + notificationsArr.get(position).getBody() + Common.getJSforAddingLinks() + "</body></html>";

            // With a null base URL the content loads as about:blank, so relative links in the body
            // have no base to resolve against.
            wv_notification_body.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "utf-8", null);
            wv_notification_body.reload();
            wv_notification_body.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Common.log("pizza:" + url);
                    if (url.startsWith("http")) {
                        addOpenBrowserAlert(url);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        addSendEmailAlert(url);
                        return true;
                    } else if (url.startsWith("tel:")) {
                        openDialer(url);
                        return true;
                    } else {
                        wv_notification_body.loadUrl(url);
                        return false;
                    }
                }
            });

            Typeface tp_notification_title = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
            Typeface tp_notification_date = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Lg.otf");
            tv_notification_title.setTypeface(tp_notification_title);
            tv_notification_date.setTypeface(tp_notification_date);
            // Both arrows share the adapter's onClick, which tells them apart by view ID.
            btn_viewpager_left.setOnClickListener(this);
            btn_viewpager_right.setOnClickListener(this);

            // ViewPager expects instantiateItem to add the view itself. The returned view is the
            // key that isViewFromObject compares and that destroyItem removes.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_viewpager_left:
                    // Moves back one page with smooth scrolling. On the first page getItem gives
                    // -1, which ViewPager clamps to 0.
                    viewPager.setCurrentItem(getItem(-1), true);
                    break;
                case R.id.btn_viewpager_right:
                    viewPager.setCurrentItem(getItem(1), true);
                    break;
            }
        }

        @Override
        public int getCount() {
            // The page count follows the list size, so an empty list shows no pages.
            return notificationsArr.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

}
