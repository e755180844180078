/*
 * Shows a web page, loaded from a string resource, in a WebView and injects the stored session
 * cookie so the page opens signed in. Navigation is intercepted in three ways. Login-page URLs
 * start a background re-login through LoginTask and then NadprijavaTask, and success in both
 * reloads the page with fresh cookies. PDF links go through a storage-permission check into
 * DownloadManager and are opened when a download completes. Mailto links go to a confirmation
 * dialog. A stack of scroll offsets is pushed on each navigation and popped after Back, so earlier
 * pages reopen where they were left. mContext is set in onAttach and cleared in onDetach, and most
 * helpers depend on it.
 */
package si.meldalio.selfcare.Fragment;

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
import android.os.Message;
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

import androidx.annotation.NonNull;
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

public class GDPRFragment extends Fragment implements ILogin, INadprijava {

    private WebView webView;
    private Context mContext;
    /**
     * Download-complete receiver registered on mContext; it is replaced on each new download and
     * unregistered in onDetach.
     */
    private BroadcastReceiver onComplete;
    /**
     * PDF URL awaiting download, stored before any permission request so
     * onRequestPermissionsResult can resume with it.
     */
    private String urlPdf;
    /**
     * Stack of vertical scroll offsets, pushed when navigating to a different URL and popped once
     * a Back navigation finishes loading.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the Back key handler and cleared after the saved offset is restored, so only a page
     * reached by Back restores its scroll position.
     */
    private boolean wentBack = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gdpr, container, false);

        webView = view.findViewById(R.id.gdpr_web_view);
        final ProgressBar progressBar = view.findViewById(R.id.loading);

        // Runs before the first load so that request already carries the session cookie; if
        // mContext is still null the call does nothing.
        addCookiesToCookieJar();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // With multiple windows enabled, links that open a new window reach onCreateWindow below
        // instead of loading in place.
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Exposes the analytics bridge to page JavaScript under the name
            // AnalyticsWebInterface, only on API 17 and newer.
            webView.addJavascriptInterface(new AnalyticsWebInterface(mContext), "AnalyticsWebInterface");
        } else {
            Log.w("GDPRFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit-test extra is the URL of the link under the touch; here a PDF matches if
                // ".pdf" appears anywhere in it, not only at the end.
                final String url = view.getHitTestResult().getExtra();
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    urlPdf = url;

                    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 99 is handled like 15 in onRequestPermissionsResult, which
                        // calls downloadPdf with urlPdf already set.
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    } else {
                        //Save PDF file
                        downloadPdf();
                    }

                } else if (url != null) {
                    // New-window links that are not PDFs are handed to an external app through
                    // ACTION_VIEW.
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                }
                // Returning false tells the WebView no new window was created, so the current page
                // stays shown.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Flushes cookies set by the loaded page to persistent storage.
                CookieSyncManager.getInstance().sync();

                // On the login pages the spinner stays up, because shouldOverrideUrlLoading is
                // re-logging in and a reload will follow.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {

                    webView.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            // after going back, restore the scroll position of the previous page
                            if (wentBack && !previousYs.isEmpty()) {
                                // Pops the most recent offset so Back restores pages in reverse
                                // order. Example: leaving A at 300 and then B at 800 gives [300,
                                // 800]; going Back to B pops 800, and a further Back to A pops
                                // 300.
                                int lastIndex = previousYs.size() - 1;
                                int value = previousYs.get(lastIndex);
                                previousYs.remove(lastIndex);

                                Log.i("scrolltrace", "PreviousY: " + value);
                                Log.i("scrolltrace", "scroll");

                                wentBack = false;
                                webView.scrollTo(0, value);
                            } else {
                                // Forward navigations, and Back with an empty stack, start at the
                                // top.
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
                // Only a change of URL pushes an offset, so reloading the same URL does not grow
                // the stack. Example: content height 2000, top 0 and a progression of 0.25 give an
                // offset of 500, so 500 is pushed.
                if (!url.equals(view.getUrl())) {
                    float offset = (webView.getContentHeight() - webView.getTop()) * Common.calculateProgression(webView);
                    previousYs.add(Math.round(webView.getTop() + offset));
                }

                // A login page means the session has expired. Returning true keeps the WebView off
                // that page. Re-login only starts when both stored credentials are non-empty;
                // otherwise nothing happens.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");
                    String username = AccountHelper.getUsername(mContext);
                    String password = AccountHelper.getPassword(mContext);
                    // če nima uporabnika in gesla nič ne naredimo
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        login(username, password);
                    }
                    return true;
                } else {

                    // The lowercased URL must end in .pdf. With permission granted the download
                    // starts; without it, a rationale toast is shown if Android asks for one, then
                    // permission is requested with code 15.
                    if (url.toLowerCase().endsWith(".pdf")) {
                        urlPdf = url;

                        if (ContextCompat.checkSelfPermission(mContext.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            downloadPdf();
                        } else {
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Common.toastRelese(mContext, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                            }
                            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
                        }
                        return true;
                    } else if (url.startsWith("mailto")) {
                        addSendEmailAlert(url);
                        return true;
                    }

                    // Returning false lets the WebView load all other URLs itself.
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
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

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press is not acted on twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                // wentBack is set before goBack so the onPageFinished for the
                                // previous page restores its saved offset. With no history left,
                                // Back closes the host activity.
                                wentBack = true;
                                webView.goBack();
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                getActivity().finish();
                            }
                            return true;
                    }

                }
                // Other keys and actions fall through to default handling.
                return false;
            }
        });

        //load url
        webView.loadUrl(getResources().getString(R.string.web_view_gdpr));

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("GDPR", "");
        // Logs a "GDPR" analytics event every time the view is created.
        mFirebaseAnalytics.logEvent("GDPR", bundle);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only warns when offline; the page load has already been started in onCreateView.
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }
    }

    private void reloadWebView() {
        // Re-injects the session cookie before reloading; called after a successful re-login.
        addCookiesToCookieJar();
        webView.reload();
    }

    private void addCookiesToCookieJar() {
        if (mContext == null) return;
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager cm = CookieManager.getInstance();
        // Clears all cookies so the stored session cookie is the only one the WebView starts with.
        cm.removeAllCookie();
        //enable cookies
        cm.setAcceptCookie(true);

        String ts = AccountHelper.getTSsessionCookie(mContext);
        if (ts != null) {
            // Keeps only the name=value part before the first ';'. For example, "TS01=abc; Path=/"
            // becomes "TS01=abc".
            String TSsession = ts.split(";")[0];
            // The cookie is scoped to the URL in the web_view_url resource.
            cm.setCookie(getResources().getString(R.string.web_view_url), TSsession);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String username, String password) {
        // LoginTask receives the credentials and reports back through responseLogin.
        new LoginTask(mContext, this).execute(new String[]{username, password});
    }

    @Override
    public void responseLogin(int code) {
        // Only code 0 continues the chain login → NadprijavaTask → reload; any other code leaves
        // the page as it is.
        if (code == 0) {
            new NadprijavaTask(mContext, this).execute();
        }
    }

    @Override
    public void responseNadprijava(int code) {
        if (code == 0) {
            reloadWebView();
        }
    }

    private void downloadPdf() {
        try {
            // če ni wifi odstopimo
            if (!Common.isConnected(mContext)) {
                // When offline, shows the alert and stops before any request is built.
                Common.showAlert(mContext);
                return;
            }

            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }

            // Without mounted external storage, shows a toast and offers to open the PDF in a
            // browser instead.
            if (!hasStorage()) {
                Common.log(urlPdf);
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }

            Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
            Common.log("prenasam file:" + urlPdf);
            String cookies = AccountHelper.getTSsessionCookie(mContext);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));
            String fileName;
            // The file name is whatever follows the last '/', or the last encoded backslash "%5c"
            // if that comes later. Example: ".../get?f=docs%5Cform.pdf" gives "form.pdf", and
            // ".../files/form.pdf" also gives "form.pdf".
            if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                fileName = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
            } else {
                // The +3 skips over the three characters of "%5c" itself.
                int t = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                int k = urlPdf.lastIndexOf("/") + 1;
                if (t > k) {
                    k = t;
                }
                fileName = urlPdf.substring(k);
            }
            // Creates the public Downloads folder if it is missing, because the request targets
            // it.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (hasStorage()) {
                Common.log("SD card");
                // Any older file with the same name is deleted before the new download is queued
                // to that path; the receiver later opens this same path.
                final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }
                request.setTitle(fileName);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // The Cookie header is added only when the PDF host matches the web_view_url host,
                // so the session cookie goes to no other host.
                if (cookies != null && isCookieHost(urlPdf)) {
                    request.addRequestHeader("Cookie", cookies);
                }
                //add the request to the enqueue
                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                // Unregisters the previous receiver before creating a new one, so only one stays
                // registered.
                if (onComplete != null) {
                    mContext.unregisterReceiver(onComplete);
                }

                // When a download-complete broadcast arrives, opens the saved file through the
                // FileProvider authority and grants the viewer read access; if no app can show a
                // PDF, a toast says so.
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        // start intent open file
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(mContext, "si.meldalio.selfcare.provider", file);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(contentUri, "application/pdf");
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(ctxt, ctxt.getString(R.string.pdf_no_viewer));
                        }
                    }
                };
                mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            } else {
                // Reached only if storage was unmounted between the two checks; the URL is then
                // opened in a browser.
                Common.log("no SD card");
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                Common.log(urlPdf);
                Common.openBrowser(mContext, urlPdf);
            }
        } catch (Exception e) {
            // Any failure while preparing or queuing the download is logged, and the download is
            // abandoned.
            Common.exception(e);
        }
    }

    private boolean isCookieHost(String url) {
        // Hosts are compared case-insensitively; a URL with no parseable host never counts as the
        // cookie host.
        String host = Uri.parse(url).getHost();
        String cookieHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(cookieHost);
    }

    private static boolean hasStorage() {
        try {
            // True only in the MEDIA_MOUNTED state, so storage mounted read-only counts as
            // unavailable.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Common.exception(e);
            return false;
        }
    }

    private void addSendEmailAlert(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // send email
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.substring(7), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Common.log("finish:)");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addAlertPdf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // open the PDF in the browser
                if (urlPdf != null && !urlPdf.isEmpty()) {
                    Utils.browseLink(mContext, urlPdf);
                }
            }
        });
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Common.log("finish:)");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The receiver was registered on mContext, so it must be unregistered before mContext is
        // cleared below.
        if (onComplete != null) {
            mContext.unregisterReceiver(onComplete);
        }

        mContext = null;

        webView.stopLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mContext is set here, before onCreateView, which reads it for cookies, settings and
        // analytics.
        mContext = context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both request codes lead to the same download of urlPdf; a denial or an empty result does
        // nothing.
        if (requestCode == 99 || requestCode == 15) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPdf();
            }
        }
    }
}
