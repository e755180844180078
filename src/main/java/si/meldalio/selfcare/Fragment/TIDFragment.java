/*
 * Hosts a logged-in web session in a WebView seeded with a stored session cookie, and routes what
 * its pages open: PDF links are downloaded through DownloadManager and opened when done, mailto
 * links go to an e-mail app after a confirmation, and other new-window links open in an external
 * activity. Reaching a login page starts LoginTask and then NadprijavaTask with the stored
 * credentials, and success on both reloads the page with fresh cookies. A stack of scroll offsets
 * lets the back key restore each earlier page's position. mContext, set in onAttach and cleared in
 * onDetach, backs the cookie, dialog and download code.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

public class TIDFragment extends Fragment implements ILogin, INadprijava {

    private WebView webView;
    private Context mContext;
    /**
     * Last chosen PDF URL, kept so downloadPdf can also run later from the permission result
     * callback.
     */
    private String urlPdf;
    /**
     * At most one download-complete receiver is registered at a time; it is unregistered before a
     * new one is set and again on detach.
     */
    private BroadcastReceiver onComplete;
    /**
     * Stack of vertical scroll offsets, pushed when leaving a page for a different URL and popped
     * when a back navigation finishes loading.
     */
    private ArrayList<Integer> previousYs = new ArrayList<>();
    /**
     * Set by the back key so the next finished non-login page restores a saved offset instead of
     * scrolling to the top.
     */
    private boolean wentBack = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_gdpr, container, false);

        webView = v.findViewById(R.id.gdpr_web_view);
        final ProgressBar progressBar = v.findViewById(R.id.loading);

        // Cookies are placed before the first loadUrl so the initial request carries the session.
        addCookiesToCookieJar();

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAppCacheEnabled(true);
        s.setSupportMultipleWindows(true);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The JavaScript bridge is registered only on API 17 and later.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AnalyticsWebInterface analyticsWebInterface = new AnalyticsWebInterface(mContext);
            webView.addJavascriptInterface(analyticsWebInterface, "AnalyticsWebInterface");
        }
        else {
            Log.w("TIDFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The link target comes from the hit test, not from resultMsg; every branch
                // returns false, so no new WebView window is created.
                WebView.HitTestResult hr = view.getHitTestResult();
                String data = hr.getExtra();
                if (data != null && data.toLowerCase().contains(".pdf")){
                    urlPdf = data;

                    // Request code 99 marks a request from this path; onRequestPermissionsResult
                    // starts the download once permission is granted.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    } else {
                        downloadPdf();
                    }

                    return false;
                } else if (data != null) {
                    System.out.println("Web view client");
                    Context context = view.getContext();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                    context.startActivity(browserIntent);
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                CookieSyncManager.getInstance().sync();

                // Each finished page marks the app as running and refreshes widgets; the login
                // branch of shouldOverrideUrlLoading clears the flag again.
                WidgetHelper.saveIsAppRunning(mContext, true);
                WidgetHelper.refreshWidgets(mContext);
                // On a login page the progress bar is shown instead of being hidden, and no scroll
                // is applied.
                if(!url.contains("https://prijava.meldalio.si/sso/UI/Login") && !url.contains(".meldalio.si/sl/Profile/Login/Index")) {

                    //Ni prijavna stran, prikazemo spletno stran
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 500 ms after the page finishes. A saved offset is used only
                            // once, because it is removed from the stack and wentBack is reset.
                            progressBar.setVisibility(View.GONE);
                            if (wentBack && !previousYs.isEmpty()) {
                                //Premaknemo ekran, ko gremo nazaj, na prejsnje hrano
                                int positionPreviousYs = previousYs.size() - 1;
                                int previousY = previousYs.get(positionPreviousYs);
                                previousYs.remove(positionPreviousYs);
                                Log.i("jan1", "PreviousY: " + previousY);
                                Log.i("jan1", "scroll");
                                wentBack = false;
                                webView.scrollTo(0, previousY);
                            } else {
                                //Kdaj moramo skrolati na zacetek spletne strani
                                webView.scrollTo(0, 0);
                            }
                        }
                    }, 500);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Common.log("shouldOverrideUrlLoading:" + url);


                //dodamo ravno naredjen Y v seznam
                if (!url.equals(view.getUrl())) {
                    float scrollRange = webView.getContentHeight() - webView.getTop();
                    float offset = scrollRange * Common.calculateProgression(webView);
                    previousYs.add(Math.round(webView.getTop() + offset));
                }

                // A login page means the session ended. The app-running flag is cleared and a
                // background login starts if both stored credentials are non-empty. This branch
                // ends at the final return true, so the login page itself is not loaded.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");
                    WidgetHelper.saveIsAppRunning(mContext, false);

                    String userName = AccountHelper.getUsername(mContext);
                    String password = AccountHelper.getPassword(mContext);

                    if(userName != null && password != null && !userName.isEmpty() && !password.isEmpty()) {
                        login(userName, password);
                    }

                    if (progressBar != null){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (url.toLowerCase().endsWith(".pdf")){
                    urlPdf = url;

                    // Request code 15 marks this path; the rationale toast appears only when the
                    // system says one should be shown.
                    if(ContextCompat.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { //Can write
                        downloadPdf();
                    } else {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            Common.toastRelese(mContext, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                        }
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},15);
                    }
                    // Returning true stops the WebView from navigating to the PDF itself.
                    return true;
                } else if (url.startsWith("mailto")) {
                    addSendEmailAlert(url);
                    return true;
                } else {
                    return false;
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                wentBack = true;
                                webView.goBack();
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                getActivity().finish();
                            }
                            return true;
                    }
                }
                return false;
            }
        });

        webView.loadUrl(getResources().getString(R.string.web_view_account_empty));
        return v;
    }

    public void onStart() {
        super.onStart();
        if(!Common.isConnected(mContext)) Common.showAlert(mContext);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes lead to the same download of urlPdf; a denial or an empty result does
        // nothing.
        if ((requestCode == 99 || requestCode == 15) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadPdf();
        }
    }

    /**
     * Re-seeds cookies before reloading so the page picks up the session cookie saved by the
     * re-login.
     */
    private void reloadWebView() {
        addCookiesToCookieJar();
        webView.reload();
    }

    private void addCookiesToCookieJar() {

        if (mContext == null)
            return;

        // All existing cookies are cleared first, so afterwards the jar holds at most the stored
        // session cookie.
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        String cookie = AccountHelper.getTSsessionCookie(this.mContext);

        if (cookie != null) {
            // Only the part before the first semicolon is kept, e.g. TS=abc; Path=/ becomes
            // TS=abc, and it is set for the web_view_url address.
            cookie = cookie.split(";")[0];
            cookieManager.setCookie(getResources().getString(R.string.web_view_url), cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String userName, String password) {
        new LoginTask(mContext, this).execute(userName, password);
    }

    @Override
    public void responseLogin(int status) {
        // Only status 0 continues the chain to NadprijavaTask; other statuses leave the page as it
        // is.
        switch (status) {
            case 0: {
                new NadprijavaTask(mContext, this).execute();
            } break;
        }
    }

    @Override
    public void responseNadprijava(int status) {
        // Status 0 ends the re-login chain by reloading with new cookies; other values are
        // ignored.
        switch (status) {
            case 0 : {
                reloadWebView();
            } break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The receiver is unregistered before mContext is cleared, because it was registered on
        // that context.
        if (onComplete != null)
            mContext.unregisterReceiver(onComplete);

        mContext = null;
        webView.stopLoading();
    }

    /**
     * Downloadamo priponko!
     */
    private void downloadPdf() {
        try {
            // Checks run in order: connectivity, a chosen URL, then mounted external storage. Each
            // failure returns after alerting the user or logging.
            if (!Common.isConnected(mContext)) {
                Common.showAlert(mContext);
                return;
            }

            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }

            if (!hasStorage()) {
                Common.log(urlPdf);
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }

            Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();

            Common.log("prenasam file:" + urlPdf);
            String cookie = AccountHelper.getTSsessionCookie(mContext);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));

            String filename;
            // The name is taken after the last encoded backslash (%5c, matched case-insensitively)
            // when that lies past the last slash, else after the last slash. Example: a%5cb/c.pdf
            // gives 4 for the backslash and 6 for the slash, so c.pdf; docs%5Creport.pdf gives 7
            // and 0, so report.pdf.
            if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                filename = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
            } else {
                int pos = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                int pos2 = urlPdf.lastIndexOf("/") + 1;
                if (pos <= pos2)
                    pos = pos2;

                filename = urlPdf.substring(pos);
            }

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (hasStorage()) {
                Common.log("SD card");
                // An existing file with the same name is deleted, so the receiver opens the new
                // download at this path.
                final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + filename);
                if (file.exists()) {
                    file.delete();
                }
                request.setTitle(filename);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                // The session cookie is attached only when the PDF host matches the session site's
                // host.
                if (cookie != null && isSessionHost(urlPdf)) {
                    request.addRequestHeader("Cookie", cookie);
                }

                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                // Replacing the receiver keeps only one registered, tied to the latest file.
                if (onComplete != null) {
                    mContext.unregisterReceiver(onComplete);
                    onComplete = null;
                }

                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Intent target = new Intent(Intent.ACTION_VIEW);

                        // The file is exposed through the app's FileProvider authority with a read
                        // grant, so the viewer app can open it.
                        Uri contentUri = FileProvider.getUriForFile(mContext, "si.meldalio.selfcare.provider", file);

                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        target.setDataAndType(contentUri, "application/pdf");
                        try {
                            startActivity(target);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(context, context.getString(R.string.pdf_no_viewer));
                        }
                    }
                };
                mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            else {
                Common.log("no SD card");
                Common.toastRelese(mContext,"Nimate SD kartice za shranjevanje dokumenta.");
                Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                Common.log(urlPdf);
                Common.openBrowser(mContext, urlPdf);
            }
        }
        catch(Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * Case-insensitive host match; a URL without a host gives false.
     */
    private boolean isSessionHost(String url) {
        String host = Uri.parse(url).getHost();
        String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(sessionHost);
    }

    /**
     * True only when external storage reports mounted; any exception is reported and counts as no
     * storage.
     */
    private static boolean hasStorage() {
        try {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }
        catch(Exception ex) {
            Common.exception(ex);
        }
        return false;
    }

    private void addSendEmailAlert(final String url) {
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setMessage("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.");
        build.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // substring(7) drops the seven characters of mailto: so only the address is passed
                // as the scheme-specific part.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", url.substring(7), null));

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        build.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });

        AlertDialog dialog = build.create();
        dialog.show();
    }

    private void addAlertPdf() {
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        build.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Guards against a cleared or empty URL before opening the browser.
                if (urlPdf != null && !urlPdf.isEmpty())
                    Utils.browseLink(mContext, urlPdf);
            }
        });

        build.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Common.log("finish:)");
            }
        });

        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * mContext is set here, before onCreateView runs, and the cookie, dialog and download code all
     * use it.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
}
