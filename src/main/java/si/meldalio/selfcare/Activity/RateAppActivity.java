/*
 * Shows a rating and feedback web page in a WebView under a title set in a custom font, with the
 * action-menu row hidden. onCreate sets up the WebView and builds the URL from a resource string,
 * the stored session identifier and an encoded username, then loads it. The WebViewClient shows
 * the page once loading ends. After a navigation to any URL containing "zahvala", it closes the
 * screen three seconds later. Up navigation and any menu item finish the activity, and onStart
 * alerts when there is no connection.
 */
package si.meldalio.selfcare.Activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.R;

public class RateAppActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous WebViewClient can make it visible once a page finishes
     * loading.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_app);
        LinearLayout smileSubmenuLinearLayout = findViewById(R.id.action_menu_buttons);
        // Hides the action-menu button row so only the title and the web page are shown.
        smileSubmenuLinearLayout.setVisibility(View.GONE);

        Typeface fontGeogtqMd = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");

        TextView tv = findViewById(R.id.title);
        tv.setText("Oceni in predlagaj");
        tv.setTypeface(fontGeogtqMd);

        webView = findViewById(R.id.rate_app_webview);
        final ProgressBar progressBar = findViewById(R.id.loading);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the page and for the AnalyticsWebInterface bridge below, which
        // is registered only on API 17 and above; older devices just log a warning.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        } else {
            Log.w("ProfileFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Flushes cookies set by the page to persistent storage, then swaps the progress
                // bar for the WebView.
                CookieSyncManager.getInstance().sync();
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);
                // Returning false always lets the WebView load the URL itself. A URL containing
                // "zahvala" also schedules finish() three seconds later on a Handler bound to the
                // main thread, so the page stays on screen briefly before the activity closes.
                if (url.contains("zahvala")) {
                    Common.log("konec rate app");
                    //ob 3 sekundah se aktivity zaključi.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 3000);
                }
                return false;
            }
        });

        StringBuilder urlLink = new StringBuilder(getResources().getString(R.string.web_view_rate_app));

        String user = AccountHelper.getUsername(this);
        String spp = AccountHelper.getSPP(this, user);

        String parameter = "sid=";
        String splitEmail = "&e=";

        // Parameters are added only when a session identifier is stored for the current username;
        // otherwise the bare resource URL is loaded. Each parameter is joined with '&'.
        if (AccountHelper.getSPP(this, AccountHelper.getUsername(this)) != null) {
            urlLink.append("&" + parameter);
            urlLink.append(spp);
            urlLink.append(splitEmail);
            // uporabniško ime je zakodirano kot zaporedje števil (znak + 100)
            for (int i = 0; i < user.length(); i++) {
                // char plus int is an int, so append writes decimal digits with no separator:
                // username "ab" gives 97+100 and 98+100, appended as "197198".
                urlLink.append(user.charAt(i) + 100);
            }
        }
        Log.e("devtag", urlLink.toString());
        webView.loadUrl(urlLink.toString());

        // Cookie acceptance is set after loadUrl has been called. On API 21+ third-party cookies
        // are allowed for this WebView; older versions only turn cookies on globally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Up navigation closes the screen instead of going to a parent activity.
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, not only Home, closes the screen.
        finish();
        return true;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Connectivity is checked each time the screen starts. Without a connection an alert is
        // shown, but the page load begun in onCreate is not stopped.
        if (Common.isConnected(this)) {
            //wifi je vklopljen
        } else {
            Common.showAlert(this);
        }
    }
}
