/*
 * Shows a web page inside a WebView whose URL comes from the fragment arguments, and keeps the
 * stored session cookie in the WebView's cookie jar. When the page redirects to a login URL, it
 * logs in again with the saved credentials through LoginTask and then NadprijavaTask, and reloads
 * once both report 0. PDF links that open a new window are downloaded through DownloadManager,
 * after a storage permission check if needed, and opened in a viewer when the download completes.
 * Scroll positions are kept on a stack, so Back returns to where the user was.
 */
package si.meldalio.selfcare.Fragment;

import android.Manifest;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Helper.WidgetHelper;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.R;

/**
 * Receives the login and NadprijavaTask results through ILogin and INadprijava, which drive the
 * re-login chain started in shouldOverrideUrlLoading.
 */
public class WebViewFragment extends Fragment implements ILogin, INadprijava {

    private WebView webView;
    /**
     * The start URL from the "url" argument. It is reloaded directly for /SvetovalecMaks pages and
     * decides the restore delay in isBroadbandUrl.
     */
    private String sUrl;
    /**
     * The PDF link last tapped in onCreateWindow. It is kept here so downloadPdf can still use it
     * after the permission dialog returns.
     */
    private String urlPdf;
    ProgressBar progressBar;
    /**
     * Set in onAttach and cleared in onDetach, so callbacks that run after detach check it for
     * null.
     */
    private Context mContext;
    /**
     * The download-complete receiver currently registered, if any. It is unregistered before it is
     * replaced and again in onDetach.
     */
    private BroadcastReceiver onComplete;
    /**
     * A stack of scroll offsets: one is pushed on each navigation to a different URL, and the top
     * one is popped when a page finishes loading after Back.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the Back key and cleared once the saved scroll offset has been restored.
     */
    private boolean wentBack = false;

    /**
     * True only when the URL's host matches the host of the web_view_url resource, ignoring case.
     * A URL with no host gives false.
     */
    private boolean isSessionHost(String url) {
        String host = Uri.parse(url).getHost();
        String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(sessionHost);
    }

	/**
	 * Reports storage as usable only in the MEDIA_MOUNTED state. If reading the state throws, the
	 * exception is logged and false is returned.
	 */
	private static boolean hasStorage() {
        try {
            boolean mExternalStorageAvailable = false;
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = true;
            } else {
                // Any other state means we cannot write the media
                mExternalStorageAvailable = false;
            }
            return mExternalStorageAvailable;
        } catch (Exception e) {
            Common.exception(e);
        }
        return false;
	}

    /**
     * Called after a successful re-login. If the view exists and shows a /SvetovalecMaks page, the
     * cookie is refreshed and the start URL is loaded again instead of reloading the current page.
     * Otherwise the progress bar is shown and the current page is reloaded with the refreshed
     * cookie.
     */
    public void reloadWebView() {
        if (progressBar != null) {
            String currentUrl = webView.getUrl();
            Common.log("pageUrl:" + currentUrl);
            if (currentUrl != null && currentUrl.contains("/SvetovalecMaks")) {
                addCookiesToCookieJar();
                webView.loadUrl(sUrl);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        // Records in Crashlytics whether webView is null before it is used.
        FirebaseCrashlytics.getInstance().setCustomKey("WebView", webView == null);
        addCookiesToCookieJar();
        FirebaseCrashlytics.getInstance().log("Dodal cookie");
        webView.reload();
        FirebaseCrashlytics.getInstance().log("Reload");
    }

    /**
     * Does nothing without a Context. Otherwise it clears every existing cookie and sets only the
     * stored session cookie for the web_view_url address.
     */
    private void addCookiesToCookieJar() {
        if (mContext == null)
            return;

        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        String sCook	 = AccountHelper.getTSsessionCookie(mContext);
        if( sCook != null ) {
            // Keeps only the name=value part before the first semicolon; for example, "A=1;
            // Path=/" becomes "A=1".
            String[] pieces = sCook.split(";");
            sCook = pieces[0];

            cookieManager.setCookie(getResources().getString(R.string.web_view_url), sCook);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Runs LoginTask with the given credentials; its result comes back through responseLogin.
     */
    private void login(String username, String password) {
        new LoginTask(mContext, this).execute(new String[] { username, password });
    }

    @Override
    public void responseLogin(int result) {
        // Only a result of 0 continues the chain to NadprijavaTask.
        if (result == 0) {
            new NadprijavaTask(mContext, this).execute();
        }
    }

    @Override
    public void responseNadprijava(int result) {
        // Only a result of 0 reloads the page with the new session cookie.
        if (result == 0) {
            reloadWebView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters a pending download receiver while the Context is still set, and only then
        // drops the Context.
        if (onComplete != null)
            mContext.unregisterReceiver(onComplete);
        mContext = null;
        webView.stopLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The local variable shadows the field and is copied into it so the WebView callbacks can
        // read it later.
        String sUrl = bundle.getString("url");
        this.sUrl = sUrl;

        Common.log(bundle.toString());

        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = v.findViewById(R.id.status_webview);
        progressBar = v.findViewById(R.id.loading);

        FirebaseCrashlytics.getInstance().log("Create view");

        // Cookie vsili v webView
        addCookiesToCookieJar();

        // javascript enabled
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Exposes AnalyticsWebInterface to page scripts under that name, only on API 17 and
            // above.
            webView.addJavascriptInterface(new AnalyticsWebInterface(mContext), "AnalyticsWebInterface");
        } else {
            Log.w("WebViewFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            // Called when the page asks for a new window. The URL is taken from the hit-test
            // result of the tapped element, not from resultMsg.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
                String urlP =view.getHitTestResult().getExtra();

                // A link containing ".pdf" in any letter case is downloaded. Without the storage
                // permission, the download is retried from onRequestPermissionsResult with request
                // code 99.
                if(urlP != null && urlP.toLowerCase().contains(".pdf")) {
                    urlPdf = urlP;

                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    }
                    else {
                        downloadPdf();
                    }
                }
                else if (urlP != null) {
                    // Any other link is handed to an external app through ACTION_VIEW.
                    Intent newWindowIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(urlP));
                    view.getContext().startActivity(newWindowIntent);
                }

                // Returning false tells the WebView that no new window was created.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Common.log("onPageFinished:" + url);

                // Writes the cookies set by the page to storage.
                CookieSyncManager.getInstance().sync();

                // marks the app as running for the widgets
                WidgetHelper.saveIsAppRunning(mContext, true);
                WidgetHelper.refreshWidgets(mContext);

                // On a login page the progress bar stays visible, because shouldOverrideUrlLoading
                // has already started a re-login.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // hide loading and restore the scroll position after a delay
                    webView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    // After Back, the most recent saved offset is popped and
                                    // restored. Any other load scrolls to the top.
                                    if (wentBack && !previousYs.isEmpty()) {
                                        int index = previousYs.size() - 1;
                                        int previousY = previousYs.get(index);
                                        previousYs.remove(index);
                                        Log.i("scrollpos", "PreviousY: " + previousY);
                                        Log.i("scrollpos", "scroll");
                                        wentBack = false;
                                        webView.scrollTo(0, previousY);
                                    } else {
                                        webView.scrollTo(0, 0);
                                    }
                                }
                            }, isBroadbandUrl() ? 1250 : 500
                    );
                }
                // /SvetovalecMaks pages do not make the WebView visible here.
                if (!url.contains("/SvetovalecMaks")) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            private boolean isBroadbandUrl() {
                return WebViewFragment.this.sUrl.contains("Broadband");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                Common.log("shouldOverrideUrlLoading:" + urlNewString);
                // The offset is saved only when leaving for a different URL. For example, a
                // content height of 2000, a top of 100 and a progression of 0.5 push round(1900 *
                // 0.5 + 100) = 1050.
                if (!urlNewString.equals(view.getUrl())) {
                    float progression = Common.calculateProgression(webView);
                    previousYs.add(Math.round(((webView.getContentHeight() - webView.getTop()) * progression) + webView.getTop()));
                    Log.i("scrollpos", "Position Y is: " + Math.round(((webView.getContentHeight() - webView.getTop()) * progression) + webView.getTop()));
                }
                // A login URL means the session has expired. The load is blocked, the widgets are
                // marked as not running, and a re-login is started only when both stored
                // credentials are non-empty.
                if (urlNewString.contains("https://prijava.meldalio.si/sso/UI/Login") || urlNewString.contains(".meldalio.si/sl/Profile/Login/Index")) {

                    Common.log("LOGOUT OD APLIKACIJE - session expired");

                    // marks the app as not running for the widgets
                    WidgetHelper.saveIsAppRunning(mContext, false);
                    WidgetHelper.refreshWidgets(mContext);

                    String username = AccountHelper.getUsername(mContext);
                    String password = AccountHelper.getPassword(mContext);
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("Login again");
                        login(username, password);
                    }
                    if (progressBar != null && !urlNewString.contains("/SvetovalecMaks")) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                else if (urlNewString.startsWith("mailto")) {
                    addSendEmailAlert(urlNewString);
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");
                // The load is cancelled before any dialog is shown, and the dialog only informs
                // the user.
                handler.cancel();
                if (mContext == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.log("finish:)");
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key press is handled, so each Back press acts once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                // The flag is read by the delayed task in onPageFinished to
                                // restore the saved offset.
                                wentBack = true;
                                Log.e("scrollpos", previousYs.toString());
                                webView.goBack();
                                String currentUrl = webView.getUrl();
                                Common.log("pageUrl:" + currentUrl);

                                if (currentUrl == null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                } else if (!currentUrl.contains("/SvetovalecMaks")) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // With no history left, Back closes the hosting activity.
                                getActivity().finish();
                            }
                            // Returning true consumes Back so the activity does not also handle
                            // it.
                            return true;
                    }

                }
                return false;
            }
        });

        FirebaseCrashlytics.getInstance().log("Load url");
        webView.loadUrl(sUrl);

        return v;
    }

    /**
     * Checks, in order: the connection, a stored PDF URL, then mounted storage. Each failure shows
     * a message or dialog and returns before anything is enqueued.
     */
    private void downloadPdf() {
        try
        {
            if(!Common.isConnected(mContext)){
                Common.showAlert(mContext);
                return;
            }

            if(urlPdf == null)
            {
                Common.log("url = null");
                return;
            }

            if(!hasStorage())
            {
                Common.log(urlPdf);
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }

            Toast.makeText(mContext, getString(R.string.pdf_download),
                    Toast.LENGTH_LONG).show();

            Common.log("prenasam file:" + urlPdf);
            String sCook	 = AccountHelper.getTSsessionCookie(mContext);

            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(urlPdf));

            String fileName;

            if(urlPdf.toLowerCase().lastIndexOf("%5c")==-1)
            {
                fileName = urlPdf.substring(urlPdf.lastIndexOf("/")+1);
            }
            else
            {
                int startIndex = Math.max(urlPdf.toLowerCase().lastIndexOf("%5c",urlPdf.length())+3, urlPdf.lastIndexOf("/")+1);
                fileName = urlPdf.substring(startIndex);
            }

            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if(!folder.exists())
                folder.mkdirs();

            // The else branch runs only if the storage state changes after the first check, and it
            // opens the PDF URL in a browser instead.
            if (hasStorage()) {
                Common.log("SD card");

                File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
                // Removes a previous file with the same name before the new download is enqueued
                // into Downloads.
                if (file.exists()) {
                    file.delete();
                }
                request.setTitle(fileName);

                request.setDescription(getResources().getString(R.string.app_name));

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                // The session cookie header is added only for URLs on the web_view_url host.
                if (isSessionHost(urlPdf)) {
                    request.addRequestHeader("Cookie", sCook);
                }

                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                final long downloadId = manager.enqueue(request);
                // Only one completion receiver is kept registered at a time.
                if (onComplete != null)
                    mContext.unregisterReceiver(onComplete);
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so only this
                        // download's ID is acted on.
                        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // The file is shared through the FileProvider content URI with a read
                        // grant, so the viewer app can open it.
                        Uri contentUri = FileProvider.getUriForFile(mContext, "si.meldalio.selfcare.provider", file);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(contentUri, "application/pdf");
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(context, context.getString(R.string.pdf_no_viewer));
                        }
                    }
                };
                mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else {
                Common.log("no SD card");
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");

                Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                Common.log(urlPdf);

                Common.openBrowser(mContext, urlPdf);
            }
        }
        catch(Exception e)
        {
            Common.exception(e);
        }
	}

    private void addSendEmailAlert(final String urlNewString) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        builder.setPositiveButton("NADALJUJ" , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // substring(7) strips the 7-character "mailto:" prefix, leaving the address for
                // the ACTION_SENDTO intent.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",urlNewString.substring(7), null));
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, "Send email..."));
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

    /**
     * Shown when storage is unavailable. Confirming opens the stored PDF URL in a browser only if
     * it is set and non-empty.
     */
    private void addAlertPdf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ" , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (urlPdf != null && !urlPdf.isEmpty())
                    Utils.browseLink(mContext, urlPdf);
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Context must be set before onCreateView, which uses it for cookies and
        // AnalyticsWebInterface.
        mContext = context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 99 is the request code used in onCreateWindow. The download resumes only if the first
        // permission was granted.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadPdf();
        }
    }
}
