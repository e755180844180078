/*
 * Hosts a WebView that loads the configured start page with the stored session cookie injected,
 * and it intercepts navigation in three cases. Login-page URLs start a background re-login, PDF
 * links are downloaded through DownloadManager after a storage permission check, and mailto links
 * lead to an email chooser. The re-login is a chain of callbacks: login starts LoginTask, its
 * success callback starts NadprijavaTask, and that success callback re-injects the cookie and
 * reloads the page. The urlPdf field carries the chosen PDF link from the WebView callbacks,
 * through any permission request, to downloadPdf. mContext is set in onAttach and cleared in
 * onDetach.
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

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.R;

public class MaksFragment extends Fragment implements ILogin, INadprijava {
    private WebView webView;
    private Context mContext;

    /**
     * Holds the last PDF link picked in a WebView callback. When permission has to be requested
     * first, downloadPdf runs later from onRequestPermissionsResult and reads the link from here.
     */
    private String urlPdf;

    /**
     * True only when the URL's host equals the host of the configured web_view_url string,
     * ignoring case. A URL without a host, such as a relative one, gives null and so false.
     */
    private boolean isSessionHost(String url) {
        String host = Uri.parse(url).getHost();
        String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
        return host != null && host.equalsIgnoreCase(sessionHost);
    }

    /**
     * Any exception while reading the storage state is logged and counted as no storage rather
     * than thrown.
     */
    private static boolean hasStorage() {
        try {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            Common.exception(e);
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gdpr, container, false);
        webView = view.findViewById(R.id.gdpr_web_view);
        final ProgressBar progressBar = view.findViewById(R.id.loading);
        // Cookies are set before the first loadUrl so that the initial request already carries the
        // session. mContext was assigned in onAttach, which runs before this method.
        addCookiesToCookieJar();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // With multiple-window support on, links that ask for a new window are routed to
        // onCreateWindow below instead of loading in place.
        settings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The bridge is visible to page scripts under the name AnalyticsWebInterface, and it
            // is added only on JELLY_BEAN_MR1 and later.
            webView.addJavascriptInterface(new AnalyticsWebInterface(mContext), "AnalyticsWebInterface");
        } else {
            Log.w("MaksFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // onCreateWindow receives no URL, so the link target is read from the last
                // hit-test result. That value can be null when the window was not opened from a
                // tapped link.
                String url = view.getHitTestResult().getExtra();
                // This check uses contains, whereas shouldOverrideUrlLoading uses endsWith, so a
                // link such as file.pdf?x=1 also counts as a PDF here.
                if (url != null && url.toLowerCase().contains(".pdf")) {
                    urlPdf = url;
                    int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission so prompt the user
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                99
                        );
                    } else {
                        downloadPdf();
                    }
                    // Returning false reports that no window was created, so nothing opens in-app.
                    // The PDF is fetched now, or after the grant arrives with request code 99.
                    return false;
                } else if (url != null) {
                    // Any other new-window link is handed to an external app through ACTION_VIEW.
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return false;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Persists cookies the page may have changed, so later loads and the download
                // cookie lookup see the current state.
                CookieSyncManager.getInstance().sync();
                // On a login page the spinner stays visible because shouldOverrideUrlLoading is
                // logging in again in the background. Any other page hides the spinner and scrolls
                // to the top after 500 ms, once layout has settled.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            webView.scrollTo(0, 0);
                        }
                    }, 500);
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:" + url);
                // Reaching a login URL means the web session expired, so the navigation is
                // cancelled. When both stored credentials are non-empty, the re-login chain
                // starts; without credentials the current page simply stays.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");
                    String username = AccountHelper.getUsername(mContext);
                    String password = AccountHelper.getPassword(mContext);
                    if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
                        login(username, password);
                    }
                    return true;
                } else if(url.toLowerCase().endsWith(".pdf")) {
                    urlPdf = url;
                    int permissionCheck = ContextCompat.checkSelfPermission(mContext.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission so prompt the user
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // The rationale toast appears only when the system says the user
                            // denied the permission before. The request itself always follows,
                            // with code 15.
                            Common.toastRelese(mContext, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                        }
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                15
                        );
                    } else {
                        downloadPdf();
                    }
                    return true;
                } else if (url.startsWith("mailto")) {
                    addSendEmailAlert(url);
                    return true;
                } else {
                    // Returning false lets the WebView load every remaining URL itself.
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");
                // The base implementation cancels the load, so this dialog only informs the user,
                // and its single button just closes it.
                super.onReceivedSslError(view, handler, error);
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Back is consumed, so one press moves back exactly one
                // page. With no history left, the hosting activity is finished.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                getActivity().finish();
                            }
                            return true;
                    }

                }
                return false;
            }
        });

        // web_view_maks is the start page, while web_view_url is the address the session cookie is
        // bound to.
        webView.loadUrl(getResources().getString(R.string.web_view_maks));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("Maks", "");
        // Each view creation logs one analytics event named Maks.
        mFirebaseAnalytics.logEvent("Maks", bundle);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each start warns when offline.
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }
    }



    private void reloadWebView() {
        // The cookie is re-injected before reload so the page sends the session refreshed by the
        // re-login chain.
        addCookiesToCookieJar();
        webView.reload();
    }



    private void addCookiesToCookieJar() {
        // Without a context nothing is touched, for example after onDetach has cleared mContext.
        if (mContext == null) return;
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager webCookieManager = CookieManager.getInstance();
        // All existing WebView cookies are dropped first, so afterwards the jar holds only the
        // stored session cookie, when there is one.
        webCookieManager.removeAllCookie();
        webCookieManager.setAcceptCookie(true);
        String cookie = AccountHelper.getTSsessionCookie(mContext);
        if (cookie != null) {
            // Only the name=value pair before the first semicolon is kept. For example, "a=b;
            // Path=/; Secure" becomes "a=b", which is set for the web_view_url address.
            cookie = cookie.split(";")[0];
            webCookieManager.setCookie(getResources().getString(R.string.web_view_url), cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String username, String password) {
        // Runs asynchronously, and the outcome arrives in responseLogin.
        new LoginTask(mContext, this).execute(username, password);
    }

    @Override
    public void responseLogin(int returnCode) {
        // Code 0 is treated as success. Any other code ends the chain, and the page stays where
        // the login redirect was stopped.
        if (returnCode == 0) {
            new NadprijavaTask(mContext, this).execute();
        }
    }

    @Override
    public void responseNadprijava(int returnCode) {
        // The last step of the chain: after a successful NadprijavaTask, the new cookie is
        // injected and the page reloads.
        if (returnCode == 0) {
            reloadWebView();
        }
    }


    private void downloadPdf() {
        try {
            // Downloads run only online; otherwise the alert is shown and nothing is fetched.
            if (!Common.isConnected(mContext)) {
                Common.showAlert(mContext);
                return;
            }
            // urlPdf is null only if no PDF link has been picked yet.
            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }
            // Without mounted external storage the user gets a toast and a dialog offering to open
            // the link in a browser instead.
            if (!hasStorage()) {
                Common.log(urlPdf);
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }
            Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
            Common.log("prenasam file:" + urlPdf);
            String cookie = AccountHelper.getTSsessionCookie(mContext);
            String nazivPdf;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));
            // The file name is the text after the last '/', unless an encoded backslash %5c comes
            // after that slash, in which case the name starts after the last %5c. For example,
            // ".../get?f=docs%5Cbill.pdf" gives "bill.pdf" from the %5c branch, and
            // ".../a%5Cb/bill.pdf" also gives "bill.pdf" because index1 is raised to the slash
            // position.
            if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                int index1 = urlPdf.lastIndexOf("/") + 1;
                nazivPdf = urlPdf.substring(index1);
            } else {
                int index1 = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
                int index2 = urlPdf.lastIndexOf("/") + 1;
                if (index1 <= index2) index1 = index2;
                nazivPdf = urlPdf.substring(index1);
            }

            // Creates the public Downloads directory if it does not exist yet, so the destination
            // set below exists.
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            if (hasStorage()) {
                // shranjevanje na SD
                Common.log("SD card");
                // Any existing file of the same name is removed before queuing, and the completion
                // receiver opens the file at this same path.
                File file = new File(Environment.getExternalStorageDirectory() +"/"+ Environment.DIRECTORY_DOWNLOADS + "/" + nazivPdf);
                if (file.exists()) {
                    file.delete();
                }

                request.setTitle(nazivPdf);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                // The download's destination is the public Downloads directory under the derived
                // name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nazivPdf);
                // The full stored session cookie is sent to the portal's own host, so the download
                // request is authenticated like the WebView page.
                if (isSessionHost(urlPdf)) {
                    request.addRequestHeader("Cookie", cookie);
                }
                DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                // open the downloaded file once the download completes
                if (onComplete != null) {
                    // Only one completion receiver is kept at a time: a previous one is
                    // unregistered before being replaced, so only the latest file is opened.
                    mContext.unregisterReceiver(onComplete);
                }
                onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        // The file is exposed through the FileProvider with this authority, and
                        // the read grant flag lets the viewer app open it.
                        Uri uri = FileProvider.getUriForFile(mContext, "si.meldalio.selfcare.provider", file);
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        target.setDataAndType(uri, "application/pdf");
                        try {
                            startActivity(target);
                        } catch (ActivityNotFoundException e) {
                            // If no installed app can display PDFs, a toast says so instead of
                            // crashing.
                            Common.toastRelese(ctxt, ctxt.getString(R.string.pdf_no_viewer));
                        }
                    }
                };
                mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else {
                // shranjevanje brez SD karrtice
                Common.log("no SD card");
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
                Common.log(urlPdf);
                // Without storage, the PDF URL is opened in a browser instead.
                Common.openBrowser(mContext, urlPdf);
            }
        } catch (Exception e) {
            // Any failure while preparing or queuing the download is logged and swallowed.
            Common.exception(e);
        }

    }

    private void addSendEmailAlert(final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
            public void onClick(DialogInterface dialogInterface, int i) {
                Common.log("finish:)");
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void addAlertPdf() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
        builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Does nothing if the dialog is confirmed while no PDF link is set.
                if(urlPdf == null || urlPdf.isEmpty()) return;
                Utils.browseLink(mContext, urlPdf);
            }
        });
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Common.log("finish:)");
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Receiver for the latest download's completion. It is registered on mContext and unregistered
     * when replaced and in onDetach.
     */
    private BroadcastReceiver onComplete;

    @Override
    public void onDetach() {
        super.onDetach();
        // The receiver is unregistered before mContext is cleared, because unregistering needs
        // that same context.
        if (onComplete != null) {
            mContext.unregisterReceiver(onComplete);
        }
        mContext = null;
        webView.stopLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every use of mContext in this class relies on this assignment.
        mContext = context;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both request codes, 99 from onCreateWindow and 15 from shouldOverrideUrlLoading, resume
        // the download of urlPdf. A denied or cancelled request, which gives empty results, does
        // nothing.
        if(requestCode == 99 || requestCode == 15) {
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                downloadPdf();
            }
        }
    }

}
