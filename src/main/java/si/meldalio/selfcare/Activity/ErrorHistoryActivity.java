/*
 * Shows a logged-in self-care web page in a WebView and handles what the page cannot do on its
 * own. On create it puts the stored session cookie into the cookie store and loads the page. The
 * WebView clients then route each navigation: login pages trigger a silent re-login, PDF links go
 * to DownloadManager, mailto links go to a mail app, and other links load in place. A stack of
 * scroll offsets, filled on each navigation and emptied on back presses, restores the reader's
 * position. Login and session setup run as two async tasks whose callbacks end in reloadWebView.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import si.meldalio.selfcare.BuildConfig;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.R;


public class ErrorHistoryActivity extends AppCompatActivity implements ILogin, INadprijava {

    /**
     * Completion receiver for the latest enqueued download; at most one is registered at a time,
     * replaced on each new download and unregistered in onDestroy.
     */
    private BroadcastReceiver onComplete;
    WebView webView;

    /**
     * PDF URL waiting to be downloaded, kept so downloadPdf can run again from
     * onRequestPermissionsResult after the user grants storage access.
     */
    private String urlPdf;
    private String fileName = null;

    /**
     * Stack of vertical scroll offsets, one pushed each time the page navigates to a different URL
     * and popped when a back navigation finishes loading.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the back key so the next onPageFinished restores the last saved offset instead of
     * scrolling to the top.
     */
    private boolean wentBack = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gdpr);

        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        TextView txtTitle = findViewById(R.id.title);
        txtTitle.setTypeface(face);
        txtTitle.setText("Napake v reševanju");
        txtTitle.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.gdpr_web_view);
        LinearLayout buttons = findViewById(R.id.action_menu_buttons);
        buttons.setVisibility(View.GONE);
        final ProgressBar progressBar = findViewById(R.id.loading);
        // Cookies must be in place before the first loadUrl, otherwise the first request goes out
        // without the session.
        addCookiesToCookieJar();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The analytics bridge is only exposed to page JavaScript on API 17 and above; on older
        // versions it is skipped and a warning is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        } else {
            Log.w("ProfileFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // The URL comes from the element the user tapped, since a new-window request
                // carries no URL of its own.
                String url = view.getHitTestResult().getExtra();

                // Here any URL containing ".pdf" counts as a PDF, while shouldOverrideUrlLoading
                // requires it at the end. Request code 99 brings the user back to downloadPdf
                // through onRequestPermissionsResult.
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    urlPdf = url;

                    if (ContextCompat.checkSelfPermission(ErrorHistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    } else {
                        ActivityCompat.requestPermissions(ErrorHistoryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    }
                    return true;
                } else {
                    // Non-PDF targets open in an external app; returning false tells the WebView
                    // no new window was created.
                    if (url != null) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return false;
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {



            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieSyncManager.getInstance().sync();

                // A login page means the session is being renewed, so the spinner stays up until
                // reloadWebView loads the real page.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // The 500 ms delay lets the page lay out before scrolling. After a back press
                    // the top offset is popped and restored; after any other load the view returns
                    // to the top.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            if (wentBack && !previousYs.isEmpty()) {
                                int previousYsIndex = previousYs.size() - 1;
                                int y = previousYs.get(previousYsIndex);
                                previousYs.remove(previousYsIndex);
                                wentBack = false;
                                webView.scrollTo(0, y);

                            } else {
                                webView.scrollTo(0, 0);
                            }
                        }
                    }, 500);
                }
                webView.setVisibility(View.VISIBLE);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);

                // Saves the current position only when leaving for a different URL. Example: top
                // 100, content height 2000 and a progression of 0.5 give 100 + 1900 * 0.5 = 1050.
                if (!url.equals(view.getUrl())) {
                    float webviewSize = webView.getContentHeight() - webView.getTop();
                    float positionInWV = webviewSize * Common.calculateProgression(webView);
                    int positionY = Math.round(webView.getTop() + positionInWV);
                    previousYs.add(positionY);
                }

                // Landing on a login page means the web session has expired; the stored
                // credentials start LoginTask, and with none stored the page is simply not loaded.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");

                    String username = AccountHelper.getUsername(ErrorHistoryActivity.this);
                    String password = AccountHelper.getPassword(ErrorHistoryActivity.this);
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        login(username, password);
                    }
                    return true;
                }
                // Request code 15 is handled in onRequestPermissionsResult the same way as 99; the
                // rationale toast is shown only after the user has denied the permission once.
                if (url.toLowerCase().endsWith(".pdf")) {
                    urlPdf = url;
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Common.toastRelese(ErrorHistoryActivity.this, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                            }

                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
                        }
                    }
                    return true;
                }

                // Returning true stops the WebView from loading the mailto link itself.
                if (url.startsWith("mailto")) {
                    addSendEmailAlert(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");

                // The default handling cancels the load, so a certificate error leaves the page
                // unloaded and the toast tells the user why.
                super.onReceivedSslError(webView, handler, error);
                Toast.makeText(ErrorHistoryActivity.this, R.string.notification_error_ssl_cert_invalid, Toast.LENGTH_LONG).show();
            }
        });

        // Go back on back press
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so a single back press is not acted on twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            // Sets wentBack before goBack so onPageFinished pops the saved offset;
                            // with no history left the activity closes.
                            if (webView.canGoBack()) {
                                wentBack = true;
                                webView.goBack();
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                finish();
                            }
                            return true;
                    }

                }

                return false;
            }
        });

        webView.loadUrl(getResources().getString(R.string.web_view_error_view));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        // The event is logged with an empty parameter value under the same name.
        bundle.putString("Prijava_napake", "");
        mFirebaseAnalytics.logEvent("Prijava_napake", bundle);
    }


    /**
     * Runs after a successful re-login so the page reloads with the new session cookie.
     */
    private void reloadWebView() {
        addCookiesToCookieJar();
        webView.reload();
    }

    private void addCookiesToCookieJar() {
        // Set cookies for opening webView
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();

        // Delete all cookies and add new ones
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        String cookieValue = AccountHelper.getTSsessionCookie(this);
        if (cookieValue != null) {
            // Keeps only the name=value part before the first ";", so "TS=abc; Path=/" becomes
            // "TS=abc".
            cookieValue = cookieValue.split(";")[0];
            cookieManager.setCookie(getResources().getString(R.string.web_view_url), cookieValue);
            CookieSyncManager.getInstance().sync();
        }
    }


    // ---------------- LOGIN ------------------

    /**
     * Login user
     */
    private void login(String username, String password) {
        // The result arrives in responseLogin.
        new LoginTask(this, this).execute(new String[]{username, password});
    }


    @Override
    public void responseLogin(int state) {
        // State 0 chains NadprijavaTask; any other state is ignored, leaving the page on hold with
        // the spinner still showing.
        switch (state) {
            case 0: {
                new NadprijavaTask(this, this).execute();
            }
            break;

        }
    }

    // ---------------- NADPRIJAVA ------------------

    @Override
    public void responseNadprijava(int state) {
        // State 0 reloads the page with fresh cookies; other states do nothing.
        switch (state) {
            case 0: {
                reloadWebView();
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the toolbar's up arrow, closes the activity.
        finish();
        return true;
    }

    private void downloadPdf() {

        try {
            // With no connection an alert is shown and urlPdf stays set, so a later call can
            // retry.
            if (!Common.isConnected(this)) {
                Common.showAlert(this);
                return;
            }

            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }

            boolean hasSD = hasStorage();
            if (!hasSD) {
                Common.log(urlPdf);
                Common.toastRelese(this, "Nimate SD kartice za shranjevanje dokumenta.");

                addAlertPdf();
                return;
            }

            Toast.makeText(this, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();

            Common.log("prenasam file:" + urlPdf);

            String cookieValue = AccountHelper.getTSsessionCookie(this);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));

            String fileName;

            // The file name is the text after the last "/" or after the last encoded backslash
            // "%5c", whichever comes later. Example: ".../docs/a%5Cb.pdf" gives "b.pdf", while
            // ".../x%5Cy/z.pdf" gives "z.pdf" because its "%5c" lies before the last "/".
            if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                fileName = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
            } else {
                int index = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                int separatorIndex = urlPdf.lastIndexOf("/") + 1;
                if (index <= separatorIndex) {
                    index = separatorIndex;
                }
                fileName = urlPdf.substring(index);
            }

            // in sd card in download/fileName
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!path.exists()) {
                path.mkdirs();
            }
            if (hasStorage()) {
                Common.log("SD card");
                // An earlier file of the same name is removed first, because this is the path the
                // completion receiver opens.
                final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }

                request.setTitle(fileName);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // The session cookie is sent only to the host of the web view URL, compared
                // without regard to case; a URL with no host gets none.
                if (isSessionHost(urlPdf)) {
                    request.addRequestHeader("Cookie", cookieValue);
                }

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                // The previous receiver is unregistered before being replaced, so the activity
                // never holds two registrations.
                if (onComplete != null) {
                    unregisterReceiver(onComplete);
                }
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {

                        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                        // The file is shared with the PDF viewer through the app's FileProvider
                        // authority plus a read grant, not through a plain file URI.
                        Uri file_uri = FileProvider.getUriForFile(ErrorHistoryActivity.this, BuildConfig.APPLICATION_ID + ".provider", file);
                        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pdfIntent.setDataAndType(file_uri, "application/pdf");
                        try {
                            startActivity(pdfIntent);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(ErrorHistoryActivity.this, getString(R.string.pdf_no_viewer));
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

    private boolean isSessionHost(String url) {
        String host = Uri.parse(url).getHost();
        String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(sessionHost);
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; any exception is logged and
     * counts as no storage.
     */
    private static boolean hasStorage() {
        try {
            String externalstorage = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(externalstorage);

        } catch (Exception e) {
            Common.exception(e);
            return false;
        }
    }

    private void addSendEmailAlert(final String url) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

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

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the pending PDF URL in a browser; a null or empty URL does nothing.
                if (urlPdf != null && !urlPdf.isEmpty()) {
                    Utils.browseLink(ErrorHistoryActivity.this, urlPdf);
                }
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes lead to the same download of the saved urlPdf, and only when the
        // first result is a grant; a denial leaves it unused.
        if (requestCode == 99 || requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPdf();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the last receiver so no completion broadcast reaches a destroyed activity.
        if (onComplete != null) {
            unregisterReceiver(onComplete);
        }
    }
}
