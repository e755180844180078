/*
 * Shows a web form for reporting a reclamation in a WebView and handles session expiry, PDF links
 * and mail links itself. onCreate sets up the WebView and seeds it with the stored session cookie.
 * The clients it installs then sort each navigation. A login-page URL starts a background
 * re-login: LoginTask, then NadprijavaTask through responseLogin and responseNadprijava, and
 * finally reloadWebView. A PDF URL goes to downloadPdf once storage permission is held. A mailto
 * link opens a confirmation dialog. Scroll offsets are pushed on navigation and popped after a
 * back press, and urlPdf carries the pending PDF across the permission prompt to
 * onRequestPermissionsResult.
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
import android.webkit.URLUtil;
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

public class ReportReclamationActivity extends AppCompatActivity implements ILogin, INadprijava {

    WebView webView;
    /**
     * Stack of vertical offsets. shouldOverrideUrlLoading pushes one for each navigation to a
     * different URL, and the onPageFinished runnable pops one only when wentBack is set.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the back-key handler and cleared once the saved offset is applied, so only a page
     * reached by going back reuses a stored position.
     */
    private boolean wentBack = false;
    /**
     * Last PDF URL seen, kept in a field because downloadPdf may run later from
     * onRequestPermissionsResult rather than from the WebView callback that found the link.
     */
    private String urlPdf;
    private String fileName = null;
    /**
     * Completion receiver for the current download. At most one is registered at a time, and
     * onDestroy unregisters it.
     */
    private BroadcastReceiver onComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gdpr);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setTypeface(typeface);
        titleTextView.setText("Prijava reklamacije");
        titleTextView.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.gdpr_web_view);


        LinearLayout action_menu_buttons = findViewById(R.id.action_menu_buttons);
        action_menu_buttons.setVisibility(View.GONE);


        // Declared final so the anonymous WebView clients and key listener below can capture it.
        final ProgressBar progressBar = findViewById(R.id.loading);

        // The cookie must be in place before loadUrl at the end of onCreate, so the first request
        // already carries the session.
        addCookiesToCookieJar();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // With multiple windows supported, links that ask for a new window arrive at
        // onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true);

        // Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources on https pages. The setting exists only from Lollipop, hence
            // the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Register a new JavaScript interface called AnalyticsWebInterface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        else
            Log.w("ProfileFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The hit test reports the link under the last touch, and its extra holds that
                // URL. It can be null when the window was requested by script rather than a tapped
                // link.
                final WebView.HitTestResult result = view.getHitTestResult();
                String url = result.getExtra();

                // Uses contains, so here a URL such as "doc.pdf?x=1" also counts as a PDF, unlike
                // the endsWith test in shouldOverrideUrlLoading.
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    urlPdf = url;
                    if (ContextCompat.checkSelfPermission(ReportReclamationActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    } else {
                        // Request code 99 is matched in onRequestPermissionsResult, which calls
                        // downloadPdf with the saved urlPdf once permission is granted.
                        ActivityCompat.requestPermissions(ReportReclamationActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    }
                } else {
                    if (url != null) {
                        Context context = view.getContext();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                    }
                    // Returning false reports that no window was created, so a non-PDF link opens
                    // only in the external app started above.
                    return false;
                }

                return true;
            }
        });

        // Set webview client
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // Persists cookies the page has set, before deciding how to show it.
                CookieSyncManager.getInstance().sync();
                // On a login page the spinner stays up, because shouldOverrideUrlLoading has
                // started a background re-login that ends in reloadWebView.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // The 500 ms delay lets the page settle before it is scrolled.
                    webView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Example: from page A the user opens B, which pushes A's offset.
                            // Pressing back sets wentBack, and when A finishes loading the last
                            // offset is popped and applied. Every other finished page starts at
                            // the top.
                            if (wentBack && !previousYs.isEmpty()) {
                                int index = previousYs.size() - 1;
                                int y = previousYs.get(index);
                                previousYs.remove(index);

                                Log.i("jan1", "PreviousY: " + y);
                                Log.i("jan1", "scroll");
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);
                // Only a real change of URL records a position, so reloading the same URL pushes
                // nothing.
                if (!url.equals(view.getUrl())) {
                    float p = Common.calculateProgression(webView);
                    int viewTop = webView.getTop();
                    int contentHeight = webView.getContentHeight() - viewTop;
                    // The fraction p is turned into a pixel offset. With viewTop 0, a content
                    // height of 2000 and p of 0.25, the saved Y is 500.
                    int newScroll = Math.round(viewTop + (contentHeight * p));
                    previousYs.add(newScroll);
                }


                // Reaching a login page means the web session ended, so the navigation is blocked.
                // A login runs only when both stored credentials are non-empty; otherwise the
                // current page simply stays.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");

                    String username = AccountHelper.getUsername(ReportReclamationActivity.this);
                    String password = AccountHelper.getPassword(ReportReclamationActivity.this);
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        login(username, password);
                    }
                    return true;
                } else if (url.toLowerCase().endsWith(".pdf")) {
                    urlPdf = url;
                    if (ContextCompat.checkSelfPermission(ReportReclamationActivity.this.getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadPdf();
                    } else {
                        // Runtime requests exist only from M onward. Below M a declared permission
                        // is already granted, so the first branch would have run.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Common.toastRelese(ReportReclamationActivity.this, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                            }
                            // Request code 15 shares the same handling as 99 in
                            // onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
                        }
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    // mailto links are never loaded by the WebView; the user confirms first and
                    // the address is handed to an e-mail app.
                    addSendEmailAlert(url);
                    return true;
                } else {
                    // Returning false lets the WebView load all other URLs itself.
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");
                AlertDialog.Builder builder = new AlertDialog.Builder(ReportReclamationActivity.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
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
                // Only key-down is handled; the matching key-up falls through to return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                // Tells onPageFinished to restore the last saved offset for the
                                // page being returned to.
                                wentBack = true;
                                webView.goBack();
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                ReportReclamationActivity.this.finish();
                            }
                            return true;
                    }

                }
                return false;
            }
        });

        // Loaded after all clients and listeners are attached, so the first load already passes
        // through them.
        webView.loadUrl(getResources().getString(R.string.web_view_reclamation_report));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs one analytics event each time this screen is created.
        Bundle bundle = new Bundle();
        bundle.putString("Prijava_reklamacije", "");
        mFirebaseAnalytics.logEvent("Prijava_reklamacije", bundle);
    }

    /**
     * Re-seeds the cookie from storage before reloading, so the page picks up the session created
     * by the background re-login.
     */
    private void reloadWebView() {
        addCookiesToCookieJar();
        webView.reload();
    }


    /**
     * Replaces every WebView cookie with only the stored session cookie, and removeAllCookie also
     * drops cookies the pages set. Example: a stored "ID=abc; Path=/" is split on ';' and only
     * "ID=abc" is set for the web_view_url address. When nothing is stored, the jar is left empty.
     */
    private void addCookiesToCookieJar() {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        String tsSessionCookie = AccountHelper.getTSsessionCookie(this);
        if (tsSessionCookie != null) {
            String[] cookies = tsSessionCookie.split(";");
            String tsSessionString = cookies[0];
            cookieManager.setCookie(getResources().getString(R.string.web_view_url), tsSessionString);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String userName, String password) {
        // LoginTask runs asynchronously and reports back to this activity through responseLogin.
        LoginTask task = new LoginTask(this, this);
        task.execute(userName, password);
    }

    @Override
    public void responseLogin(int code) {
        // Code 0 counts as success. Any other code ends the chain silently, leaving the blocked
        // login page as it is.
        if (code == 0) {
            // NadprijavaTask answers in responseNadprijava, and only when both tasks return 0 is
            // the WebView reloaded.
            NadprijavaTask task = new NadprijavaTask(this, this);
            task.execute();
        }
    }

    @Override
    public void responseNadprijava(int code) {
        if (code == 0) {
            reloadWebView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, including the toolbar's up button, closes the screen.
        finish();
        return true;
    }

    private void downloadPdf() {

        try {
            // Checks run in order: connection, a saved URL, then mounted external storage. Each
            // failing check shows a message or logs, and no download starts.
            if (!Common.isConnected(this)) {
                Common.showAlert(this);
            } else if (urlPdf == null) {
                Common.log("url = null");
            } else {
                if (hasStorage() == false) {
                    Common.log(urlPdf);
                    Common.toastRelese(this, "Nimate SD kartice za shranjevanje dokumenta.");
                    // The dialog offers to open the PDF in a browser instead.
                    addAlertPdf();
                } else {
                    Toast.makeText(this, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
                    Common.log("prenasam file:" + urlPdf);
                    String cookie = AccountHelper.getTSsessionCookie(this);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));
                    String fileName;
                    if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                        fileName = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
                    } else {
                        // Adding 3 skips the three characters of "%5c". If that position lies
                        // before the last "/", the text after the "/" is used instead.
                        int index = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                        int separatorIndex = urlPdf.lastIndexOf("/") + 1;
                        if (index <= separatorIndex)
                            index = separatorIndex;

                        fileName = urlPdf.substring(index);
                    }
                    // Reduces the name to its final path segment. A result of "", "." or ".." (for
                    // example, a URL ending in "/") is replaced by a name URLUtil builds from the
                    // URL and the PDF MIME type.
                    fileName = new File(fileName).getName();
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        fileName = URLUtil.guessFileName(urlPdf, null, "application/pdf");
                    }

                    // Creates the public Downloads folder when it is missing, so the destination
                    // set below exists.
                    File destinationCheck = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!destinationCheck.exists()) {
                        destinationCheck.mkdirs();
                    }


                    final File file;
                    // hasStorage was already true to get here, so the else branch runs only if
                    // storage is unmounted in between.
                    if (hasStorage()) {
                        // SD card
                        Common.log("SD card");
                        // Same file that DownloadManager writes below. An earlier copy with this
                        // name is deleted first, and the completion receiver opens this path.
                        file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                        if (file.exists()) //Delete file if exists
                            file.delete();


                        request.setTitle(fileName);
                        request.setDescription(getResources().getString(R.string.app_name));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        // The stored session cookie string is sent only when the PDF is on the
                        // same host as web_view_url.
                        if (isSessionHost(urlPdf)) {
                            request.addRequestHeader("Cookie", cookie);
                        }

                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // The returned id is compared in the receiver, so completions of other
                        // downloads are ignored.
                        final long downloadId = manager.enqueue(request);


                        // unregister previous
                        if (onComplete != null)
                            unregisterReceiver(onComplete);

                        // register receiver
                        onComplete = new BroadcastReceiver() {
                            // Opens the finished PDF through a FileProvider content URI, granting
                            // the viewer read access. When no app handles PDFs, a message is shown
                            // instead.
                            public void onReceive(Context ctx, Intent intent) {
                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                Uri uri = FileProvider.getUriForFile(ReportReclamationActivity.this, "si.meldalio.selfcare.provider", file);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.setDataAndType(uri, "application/pdf");
                                try {
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    Common.toastRelese(ReportReclamationActivity.this, getString(R.string.pdf_no_viewer));
                                }
                            }
                        };
                        // Only the latest download's receiver is registered, since any previous
                        // one was unregistered just above, so an older download finishing opens
                        // nothing.
                        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    } else {
                        Common.log("no SD card");
                        Common.toastRelese(this, "Nimate SD kartice za shranjevanje dokumenta.");
                        Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                        Common.log(urlPdf);
                        // Without storage, the PDF is opened directly in a browser.
                        Common.openBrowser(this, urlPdf);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is passed to Common.exception, and the download attempt simply ends.
            Common.exception(e);
        }
    }

    private boolean isSessionHost(String url) {
        String host = Uri.parse(url).getHost();
        String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(sessionHost);
    }

    /**
     * True only when the state equals MEDIA_MOUNTED. Read-only or missing storage, or an
     * exception, gives false.
     */
    private static boolean hasStorage() {
        boolean mExternalStorageAvailable = false;
        try {
            String state = android.os.Environment.getExternalStorageState();
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageAvailable = true;
            }
            return mExternalStorageAvailable;
        } catch (Exception e) {
            Common.exception(e);
            return mExternalStorageAvailable;
        }
    }

    private void addSendEmailAlert(final String mailUrl) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        alertDialogBuilder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // substring(7) drops the seven characters of "mailto:", leaving the address part
                // for fromParts to place behind the mailto scheme again.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", mailUrl.substring(7), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // Subject and body are empty, and the chooser lets the user pick the e-mail app.
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });

        alertDialogBuilder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Common.log("finish:)");
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Shown when no external storage is mounted. Continuing opens urlPdf in a browser, but only if
     * it is non-empty.
     */
    private void addAlertPdf() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        alertDialogBuilder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (urlPdf != null && !urlPdf.isEmpty()) {
                    Utils.browseLink(ReportReclamationActivity.this, urlPdf);
                }
            }
        });

        alertDialogBuilder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Common.log("finish:)");
            }
        });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 15 comes from shouldOverrideUrlLoading and 99 from onCreateWindow, and both resume
        // downloadPdf with the saved urlPdf. A denial, or an empty result when the prompt was
        // dismissed, does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 15:
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPdf();
                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the completion receiver, so a download finishing after the screen closes is
        // not opened.
        if (onComplete != null) {
            unregisterReceiver(onComplete);
        }
    }

}
