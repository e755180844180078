/*
 * Shows the account's invoices web pages in a WebView and keeps the user signed in while they
 * browse. A stored session cookie is placed in the cookie store before the page loads. When the
 * site redirects to its login page, the fragment signs in again in the background through
 * LoginTask and then NadprijavaTask, and reloads the page. PDF links are handed to DownloadManager
 * once storage permission is granted, and a receiver opens the finished file in a PDF viewer.
 * Scroll positions are pushed on forward navigation and popped on back navigation, so going back
 * returns to the previous spot.
 */
package si.meldalio.selfcare.Fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

public class InvoicesFragment extends Fragment implements ILogin, INadprijava {
    private WebView webView;
    private Context mContext;
    private static String TAG = InvoicesFragment.class.getSimpleName();
    /**
     * Stack of vertical scroll offsets, one pushed for each navigation to a different URL and
     * popped when a back navigation finishes loading.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * PDF link captured in onCreateWindow, kept so downloadPdf can still use it after the
     * asynchronous permission request returns.
     */
    private String urlPdf;
    /**
     * Receiver for the current download's completion, replaced on each download and unregistered
     * in onDetach.
     */
    private BroadcastReceiver onComplete;
    /**
     * Set by the back key and cleared once the restored scroll offset is applied, so only pages
     * reached by going back restore their position.
     */
    private boolean wentBack = false;

    /**
     * Returns false, rather than throwing, when the storage state cannot be read.
     */
    private static boolean hasStorage() {
        try {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception ex) {
            Common.exception(ex);
            return false;
        }
    }

    /**
     * Relies on onAttach having already set mContext, which the cookie setup, the JavaScript
     * interface and the analytics call all use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gdpr, container, false);
        webView = view.findViewById(R.id.gdpr_web_view);
        final ProgressBar progressBar = view.findViewById(R.id.loading);
        addCookiesToCookieJar();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new AnalyticsWebInterface(mContext), "AnalyticsWebInterface");
        } else {
            Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }
        // Handles links that ask for a new window; returning false on every path means no second
        // WebView window is ever created.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, android.os.Message resultMsg) {
                // Takes the link under the user's touch; a null result means nothing is opened.
                String url = view.getHitTestResult().getExtra();
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    urlPdf = url;
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The permission result arrives in onRequestPermissionsResult, which
                        // matches this request code before it calls downloadPdf.
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                99);

                    } else {
                        downloadPdf();
                    }
                    return false;
                }
                if (url != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(browserIntent);
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            // Runs after each page load: it fires a fixed analytics event through the injected
            // interface, persists cookies, and either keeps the spinner up or hides it and sets
            // the scroll position.
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                String javaScript =

                        "(function() {"
                                + "  logEvent('event1', { foo: 'bar', baz: 123 });"
                                + "})()";
                webView.loadUrl("javascript:" + javaScript);
                Log.e(TAG, url);
                CookieSyncManager.getInstance().sync();

                // On the login page the spinner stays visible, because shouldOverrideUrlLoading
                // has started a background re-login that will reload the page.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // The 500 ms delay gives the page content time to lay out before it is
                    // scrolled; a scroll applied too early can be clamped to a shorter page.
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            if (wentBack && !previousYs.isEmpty()) {

                                // Pops the most recent offset, pairing this back navigation with
                                // the last forward navigation that pushed one.
                                int lastIndex = previousYs.size() - 1 ;
                                int previousY = previousYs.get(lastIndex);

                                previousYs.remove(lastIndex);
                                Log.i("scrolltrace","PreviousY: " + previousY);
                                Log.i("scrolltrace","scroll");

                                wentBack = false;
                                webView.scrollTo(0,previousY);
                            }
                            else
                                webView.scrollTo(0,0);
                        }
                    }, 500);
                }
                webView.setVisibility(View.VISIBLE);
            }


            //If you will not use this method url links are open in new brovser not in webview
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);
                // Records where the user was before leaving the page. With top 0, content height
                // 2000 and a progression of 0.25, y is 0 + (2000 - 0) * 0.25 = 500, so 500 is
                // pushed. A reload of the same URL pushes nothing.
                if (!url.equals(view.getUrl())){
                    float progress = Common.calculateProgression(webView);
                    float positionOfTopPixels = webView.getTop();
                    float pageHeight = webView.getContentHeight();
                    float y = positionOfTopPixels + (pageHeight - positionOfTopPixels) * progress;

                    previousYs.add(Math.round(y));
                }

                // A redirect to the login page means the session expired. Returning true stops the
                // login page from loading, and the stored credentials start LoginTask; if either
                // credential is missing or empty, nothing more happens.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");
                    String username = AccountHelper.getUsername(mContext);
                    String password = AccountHelper.getPassword(mContext);
                    if (username != null && password != null) {
                        if (!username.isEmpty() && !password.isEmpty()) {
                            login(username, password);
                        }
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    addSendEmailAlert(url);
                    return true;
                } else
                    return false;
            }


            // Either button calls handler.cancel(), so a page with a certificate error is never
            // loaded whichever one the user picks.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
        // The back key walks the WebView history first and closes the activity only when there is
        // no page to go back to.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    Common.log("back");
                    if (webView.canGoBack()) {
                        // Set before goBack so the next onPageFinished knows to restore a saved
                        // offset instead of scrolling to the top.
                        wentBack = true;
                        webView.goBack();
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        getActivity().finish();
                    }
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getResources().getString(R.string.web_view_invoices));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("Računi", "");
        mFirebaseAnalytics.logEvent("Računi", bundle);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }
    }

    /**
     * Clears every cookie and then installs only the stored session cookie for the configured web
     * URL. It does nothing before onAttach, while mContext is still null.
     */
    private void addCookiesToCookieJar() {
        if (mContext == null) {
            return;
        }
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        String ssoCookie = AccountHelper.getTSsessionCookie(mContext);
        if (ssoCookie != null) {
            // Keeps only the part before the first semicolon, so "SID=abc; Path=/" becomes
            // "SID=abc" and the cookie attributes are dropped.
            String s = ssoCookie.split(";")[0];
            cookieManager.setCookie(getResources().getString(R.string.web_view_url), s);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Starts the first step of the re-login chain; the task reports back through responseLogin.
     */
    private void login(String user, String password) {
        LoginTask task = new LoginTask(mContext, this);
        task.execute(user, password);
    }

    /**
     * A result of 0 moves on to NadprijavaTask; any other value ends the chain without a reload.
     */
    @Override
    public void responseLogin(int result) {
        if (result == 0) {
            NadprijavaTask task = new NadprijavaTask(mContext, this);
            task.execute();
        }
    }

    /**
     * A response of 0 completes the chain and reloads the page with a fresh cookie.
     */
    @Override
    public void responseNadprijava(int response) {
        if (response == 0) {
            reloadWebView();
        }
    }

    /**
     * Installs the cookie before reload so that the reloaded request carries the new session.
     */
    private void reloadWebView() {
        addCookiesToCookieJar();
        webView.reload();

    }

    /**
     * Downloads urlPdf only when online. A missing URL is just logged, and when storage is
     * unavailable the user is offered the browser instead.
     */
    private void downloadPdf() {
        try {
            if (!Common.isConnected(mContext)) {
                Common.showAlert(mContext);
            } else {
                if (urlPdf != null) {
                    if (hasStorage()) {
                        Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
                        Common.log("prenasam file:" + urlPdf);
                        String ssoCookie = AccountHelper.getTSsessionCookie(mContext);
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(urlPdf));

                        String fileName;
                        // Names the file after the text that follows the last "%5c" or the last
                        // "=", whichever comes later. For "x?f=dir%5Cinv.pdf" and for
                        // "x?id=inv.pdf" the name is "inv.pdf". With neither marker, the whole URL
                        // is used.
                        if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                            fileName = urlPdf.substring(urlPdf.lastIndexOf("=") + 1);
                        } else {


                            int startIndex = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;

                            // If the last "%5c" comes before the last "=", the text after "=" is
                            // used instead.
                            if (startIndex <= (urlPdf.lastIndexOf("=") + 1)) {
                                startIndex = (urlPdf.lastIndexOf("=") + 1);
                            }

                            fileName = urlPdf.substring(startIndex);
                        }

                        File dir = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        if (hasStorage()) {
                            Common.log("SD card");
                            final File file = new File(Environment.getExternalStorageDirectory() + "/" +
                                    Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                            // Deleting an existing file of the same name keeps DownloadManager
                            // writing to exactly fileName, which the completion receiver later
                            // opens.
                            if (file.exists()) {
                                file.delete();
                            }
                            request.setTitle(fileName);
                            request.setDescription(getResources().getString(R.string.app_name));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                            // The session cookie is sent only to the app's own hosts, so other
                            // download servers do not receive it.
                            if (isServiceHost(urlPdf)) {
                                request.addRequestHeader("Cookie", ssoCookie);
                            }
                            // get download service and enqueue file
                            DownloadManager manager = (DownloadManager) mContext
                                    .getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);

                            // Only one completion receiver is kept registered at a time; the
                            // previous one is removed before it is replaced.
                            if (onComplete != null)
                                mContext.unregisterReceiver(onComplete);

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                // The receiver opens the file through the FileProvider authority
                                // and grants the viewer read access. If no app can show PDFs, a
                                // toast is shown instead.
                                onComplete = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                        Uri contentUri = FileProvider.getUriForFile(mContext, "si.meldalio.selfcare.provider", file);
                                        intent2.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                         intent2.setDataAndType(contentUri, "application/pdf");
                                        try {
                                            startActivity(intent2);
                                        } catch (ActivityNotFoundException e) {
                                            Common.toastRelese(context, context.getString(R.string.pdf_no_viewer));
                                        }
                                    }
                                };
                            }
                            mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        } else {
                            Common.log("no SD card");
                            Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                            Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                            Common.log(urlPdf);
                            Common.openBrowser(mContext, urlPdf);
                        }
                    } else {

                        Common.log(urlPdf);
                        Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                        addAlertPdf();

                    }
                } else
                    Common.log("url = null");
            }
        } catch (Exception e) {

            Common.exception(e);
        }
    }


    /**
     * Matches the URL's host against the hosts of both configured web addresses, ignoring case.
     * The host "a.example.com" matches "example.com" through the dot-prefixed suffix check, while
     * "badexample.com" does not. A URL without a host never matches.
     */
    private boolean isServiceHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        for (int id : new int[]{R.string.web_view_url, R.string.web_view_invoices}) {
            String own = Uri.parse(getResources().getString(id)).getHost();
            if (own != null) {
                own = own.toLowerCase();
                if (host.equals(own) || host.endsWith("." + own)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks before leaving the app; on confirm, the address after the 7-character "mailto:" prefix
     * goes into an email intent shown through a chooser.
     */
    private void addSendEmailAlert(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", url.substring(7), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                startActivity(Intent.createChooser(emailIntent, "Send email..."));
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

    /**
     * Fallback used when storage is unavailable; on confirm it opens urlPdf in an external
     * browser, unless the URL is null or empty.
     */
    private void addAlertPdf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (urlPdf != null && !urlPdf.isEmpty()) {
                    Utils.browseLink(mContext, urlPdf);
                }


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

    /**
     * Unregisters the receiver while mContext is still set, since mContext is cleared right after.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (onComplete != null)
            mContext.unregisterReceiver(onComplete);
        onComplete = null;
        mContext = null;
        webView.stopLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Only request code 99, sent from onCreateWindow, resumes the pending PDF download; a denial
     * leaves it undone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 99) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadPdf();

            }
        }
    }
}
