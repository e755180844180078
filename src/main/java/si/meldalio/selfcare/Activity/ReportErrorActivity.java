/*
 * Shows a web error-report page in a WebView inside an activity and keeps its session alive.
 * Cookies are cleared and the stored session cookie is put in before the page loads. When the page
 * tries to open a login URL, the stored credentials start a login task and then a second task.
 * When both report 0, the cookies are put back and the page reloads. Links to PDF files are
 * downloaded with DownloadManager once storage permission is granted, and a broadcast receiver
 * opens the finished file. Scroll positions are kept on a stack so that pressing back returns to
 * the earlier place on the previous page.
 */
package si.meldalio.selfcare.Activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.R;

/**
 * Acts as its own callback target for LoginTask and NadprijavaTask through the responseLogin and
 * responseNadprijava methods.
 */
public class ReportErrorActivity extends AppCompatActivity implements ILogin, INadprijava {

    WebView webView;
    /**
     * Name of the file being downloaded, taken from the last segment of the PDF URL.
     */
    private String fileName = null;

    // shranjeni položaji za ponovni scroll ob vračanju nazaj
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the back key handler and cleared when a saved scroll position is restored, so only a
     * page reached by going back gets its old position.
     */
    private boolean wentBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The GDPR layout is reused here, so its action buttons are hidden and its title is
        // replaced.
        setContentView(R.layout.fragment_gdpr);

        // naslov
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        TextView title = findViewById(R.id.title);
        title.setTypeface(font);
        title.setText("Prijava napake");
        title.setVisibility(View.VISIBLE);

        // vsebina
        webView = findViewById(R.id.gdpr_web_view);
        LinearLayout buttons = findViewById(R.id.action_menu_buttons);
        buttons.setVisibility(View.GONE);

        final ProgressBar progressBar = findViewById(R.id.loading);

        // Must run before loadUrl so the first request already carries the session cookie.
        addCookiesToCookieJar();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        } else {
            Log.w("ProfileFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {

                // The URL comes from the hit test of the element that was tapped, not from the
                // message, so it is null when the tap was not on a link.
                String url = webView.getHitTestResult().getExtra();

                if (url != null && url.toLowerCase().contains(".pdf")) {

                    // Stored in the field so onRequestPermissionsResult can still download it
                    // after the permission dialog, which returns asynchronously.
                    urlPdf = url;
                    int result = ContextCompat.checkSelfPermission(ReportErrorActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    }else{
                        final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 99;
                        // Request code 99 is one of the two codes onRequestPermissionsResult
                        // accepts before it retries the download.
                        ActivityCompat.requestPermissions(ReportErrorActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                    // Returning true for a PDF keeps the WebView from treating the message as a
                    // new window. Other links open in an external app, and false is returned for
                    // them.
                    return true;
                } else if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                CookieSyncManager.getInstance().sync();
                final String expectedUrl = "https://prijava.meldalio.si/sso/UI/Login";
                final String expectedProfileUrl = ".meldalio.si/sl/Profile/Login/Index";

                // The login pages are never shown as finished pages; the progress bar stays on
                // while shouldOverrideUrlLoading runs the relogin.
                if (url.contains(expectedUrl) || url.contains(expectedProfileUrl)) {
                    // nadprijava in ponovni zagon seje
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // Runs 500 ms later on the UI thread. It hides the spinner and either restores
                    // the scroll position popped from the stack or moves to the top.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            // v kolikor smo naprej in ob ponovnem prijavljanju gremo nazaj ustvarimo scroll effect
                            if (wentBack && !previousYs.isEmpty()) {
                                // The stack works last-in first-out: each back press pops the
                                // position saved when that page was left.
                                int idx = previousYs.size() - 1;
                                int previousY = previousYs.get(idx);
                                previousYs.remove(idx);

                                Log.i("debug1", "PreviousY: " + previousY);
                                Log.i("debug1", "scroll");

                                wentBack = false;
                                webView.scrollTo(0, previousY);
                            } else {
                                webView.scrollTo(0, 0);
                            }
                        }
                    }, 500);
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);

                // shrani trenutni položaj za vrnitev nazaj
                if (!url.equals(view.getUrl())) {

                    float ratio = Common.calculateProgression(webView);
                    int hiddenContentHeight = webView.getContentHeight() - webView.getTop();
                    float workingPixels = ratio * hiddenContentHeight;
                    // The position is the view top plus the ratio times the content height below
                    // the top. For example, with top 0, content height 2000 and ratio 0.25 it is
                    // round(0 + 500) = 500.
                    int currentLocation = Math.round(webView.getTop() + workingPixels);

                    previousYs.add(currentLocation);
                }

                // A login URL means the session has expired. The chain login, then NadprijavaTask,
                // then reloadWebView renews it, and returning true keeps the login page from
                // loading.
                if(url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");

                    String username = AccountHelper.getUsername(ReportErrorActivity.this);
                    String password = AccountHelper.getPassword(ReportErrorActivity.this);

                    // With no stored credentials nothing is started, and the page stays where it
                    // was.
                    if(username != null && password != null && !username.isEmpty() && !password.isEmpty()){
                        login(username, password);
                    }
                    return true;
                } else   if (url.toLowerCase().endsWith(".pdf")) {

                    urlPdf = url;

                    int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    } else {
                        // The runtime request is made only on API 23 and up. The request code 15
                        // leads back to downloadPdf in onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // If we should give explanation of requested permissions
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Common.toastRelese(ReportErrorActivity.this, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                            }
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
                        }
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    addSendEmailAlert(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                Common.log("ssll:");
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportErrorActivity.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    Common.log("back");

                    // Going back sets wentBack so that the next non-login onPageFinished pops a
                    // saved scroll position. With no history, the key closes the activity.
                    if (webView.canGoBack()) {
                        // set flag when back has been pressed
                        wentBack = true;
                        webView.goBack();
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        finish();
                    }
                    // Only the key-down of back is consumed; every other key and event goes on to
                    // the WebView.
                    return true;
                }
                return false;
            }
        });

        webView.loadUrl(getResources().getString(R.string.web_view_error_report));

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("Prijava_napake", "");
        // One analytics event is logged each time the activity is created.
        mFirebaseAnalytics.logEvent("Prijava_napake", bundle);
    }

    /**
     * Called after a successful relogin. The cookies must be put back first because
     * addCookiesToCookieJar clears every cookie.
     */
    private void reloadWebView() {
        //cookie
        addCookiesToCookieJar();
        //refresh page
        webView.reload();
    }

    private void addCookiesToCookieJar() {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies are cleared, so after this call the only cookie the WebView holds is the
        // stored session cookie, or none if nothing was stored.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        String TSsessionCookie = AccountHelper.getTSsessionCookie(this);

        if (TSsessionCookie != null) {
            // Only the name=value part before the first semicolon is kept. For example, "TS=abc;
            // Path=/; Secure" becomes "TS=abc".
            String TSsession = TSsessionCookie.split(";")[0];
            String webViewUrl = getResources().getString(R.string.web_view_url);
            cookieManager.setCookie(webViewUrl, TSsession);

            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String username, String password) {
        new LoginTask(this, this).execute(new String[]{username, password});
    }

    @Override
    public void responseLogin(int result) {
        // Result 0 counts as success. Only then is NadprijavaTask run, and any other result ends
        // the relogin chain.
        if (result == 0) {
            new NadprijavaTask(this, this).execute();
        }
    }

    @Override
    public void responseNadprijava(int result) {
        // On success the page is reloaded with the renewed cookie. It reloads the current URL,
        // which is the page that was open when the login URL was intercepted.
        if (result == 0) {
            reloadWebView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home button, closes the activity.
        finish();
        return true;
    }

    //-------------------- PDF download --------------------//

    private BroadcastReceiver onComplete;
    private String urlPdf;

    /**
     * Downloads the PDF at urlPdf. It stops early when there is no network, no URL or no mounted
     * external storage, and any exception is passed to Common.exception.
     */
    private void downloadPdf() {

        try {
            if (!Common.isConnected(this)) {
                Common.showAlert(this);
                return;
            }

            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }

            // Without mounted storage, the user gets a toast and a dialog that offers to open the
            // URL in a browser.
            if (!hasStorage()) {
                Common.log(urlPdf);
                Common.toastRelese(this, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }

            Toast.makeText(this, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();

            Common.log("prenasam file:" + urlPdf);
            // Read before the request is built; it is attached only when the host is one of this
            // app's hosts.
            String cookie = AccountHelper.getTSsessionCookie(this);

            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));

            // get file name
            if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                fileName = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
            } else {

                int index = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                int separatorIndex = urlPdf.lastIndexOf("/") + 1;

                if (index <= separatorIndex)
                    index = separatorIndex;

                fileName = urlPdf.substring(index);
            }

            File destinationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }

            if (hasStorage()) {

                Common.log("SD card");
                final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                // An existing file with the same name is deleted so the download lands at this
                // exact path. The receiver opens this same file object later.
                if (file.exists()) {
                    file.delete();
                }

                request.setTitle(fileName);

                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // direntno za prisotnost na cookie
                if (isOwnHost(urlPdf)) {
                    request.addRequestHeader("Cookie", cookie);
                }

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The id is kept so the receiver can pick out this download's completion broadcast
                // from others.
                final long downloadId = manager.enqueue(request);

                // A receiver left from an earlier download is unregistered before it is replaced,
                // so only the latest download opens a viewer.
                if (onComplete != null)
                    unregisterReceiver(onComplete);

                // ob koncu prenosa odpre datoteko
                onComplete = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent intent) {
                        // Broadcasts for any other download id, or with no id at all (-1), are
                        // ignored.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The file is shared through the app's FileProvider authority, and the
                        // intent gives the viewer read permission on it.
                        Uri pdfUri = FileProvider.getUriForFile(
                                ReportErrorActivity.this,
                                "si.meldalio.selfcare.provider", file);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(pdfUri, "application/pdf");
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(ReportErrorActivity.this, getString(R.string.pdf_no_viewer));
                        }
                    }
                };
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            } else {
                Common.log("no SD card");

                Common.toastRelese(this, "Nimate SD kartice za shranjevanje dokumenta.");
                Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                Common.log(urlPdf);
                Common.openBrowser(this, urlPdf);
            }
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    private boolean isOwnHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String[] ownUrls = {getString(R.string.web_view_url), getString(R.string.web_view_error_report)};
        for (String ownUrl : ownUrls) {
            String ownHost = Uri.parse(ownUrl).getHost();
            if (ownHost != null && ownHost.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasStorage() {
        try {
            // Storage counts only when external storage is in the MEDIA_MOUNTED state; read-only
            // and unmounted states return false.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            Common.exception(e);
            return false;
        }
    }

    private void addSendEmailAlert(final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", url.substring(7), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addAlertPdf() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty or null URL leaves the dialog without opening anything.
                if (urlPdf != null && !urlPdf.isEmpty())
                    Utils.browseLink(ReportErrorActivity.this, urlPdf);
            }
        });

        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles both permission request codes: 99 from the new-window handler and 15 from the
        // URL override. The retry uses whatever urlPdf was set last.
        if (requestCode == 99 || requestCode == 15) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted
                downloadPdf();

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the download receiver, if one was registered, so it does not outlive the
        // activity. A download that finishes after this point is not opened.
        if (onComplete != null)
            unregisterReceiver(onComplete);
    }
}
