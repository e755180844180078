/*
 * Shows the loyalty web pages in a WebView, signed in by injecting a stored session cookie, and
 * keeps that session alive: when the site redirects to a login page, the fragment logs in again
 * with stored credentials, runs a follow-up task and reloads with a fresh cookie. PDF links go
 * through a storage-permission check to DownloadManager, and a broadcast receiver opens the
 * finished file in a viewer. mailto links open an email chooser after the user confirms in a
 * dialog. The Context saved in onAttach is used by every step and is cleared in onDetach, so the
 * callbacks rely on the fragment being attached.
 */
package si.meldalio.selfcare.Fragment;

import android.Manifest.permission;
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
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.R;

/**
 * Acts as the callback for both network tasks it starts (ILogin, INadprijava), so the re-login
 * chain finishes by calling back into this fragment.
 */
public class LoyaltyFragment extends Fragment implements ILogin, INadprijava, IOnBackPressed {

    private WebView webView;
    /**
     * Set in onAttach and set to null in onDetach; addCookiesToCookieJar checks it for null, but
     * the other methods assume it is set.
     */
    private Context mContext;
    /**
     * Holds at most one download-complete receiver at a time; it is replaced on each download and
     * unregistered on detach.
     */
    private BroadcastReceiver onComplete;
    /**
     * The PDF link to download, stored before the permission request so that downloadPdf can still
     * find it when onRequestPermissionsResult calls it later.
     */
    private String urlPdf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gdpr, container, false);

        webView = rootView.findViewById(R.id.gdpr_web_view);
        final ProgressBar progressBar = rootView.findViewById(R.id.loading);

        // Cookies must be in place before the first loadUrl below, or the first request would go
        // out without the session.
        addCookiesToCookieJar();


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Exposes an AnalyticsWebInterface object to page scripts under that name, only on API
            // 17 and above.
            webView.addJavascriptInterface(new AnalyticsWebInterface(this.mContext), "AnalyticsWebInterface");
        } else {
            Log.w("LoyaltyFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Gets the URL from the element the user just tapped, not from resultMsg, so it
                // only works for windows opened by tapping a link.
                String link = view.getHitTestResult().getExtra();
                if (link != null && link.toLowerCase().contains(".pdf")) {
                    urlPdf = link;
                    if (ContextCompat.checkSelfPermission(mContext,permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, 99);
                    } else {
                        downloadPdf();
                    }
                } else if (link != null) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
                // Returning false means no new window is created; the PDF or external-app handling
                // above is the only effect of a window request.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieSyncManager.getInstance().sync();
                // On a login page the progress bar stays visible because a silent re-login is
                // running; any other page hides it after 500 ms.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 500);
                }
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Common.log("shouldOverrideUrlLoading:"+url);
                // A redirect to either login page means the session has expired. The load is
                // blocked by returning true, and if credentials are stored a login starts; without
                // them the WebView simply stays on the current page.
                if (url.contains("https://prijava.meldalio.si/sso/UI/Login") || url.contains(".meldalio.si/sl/Profile/Login/Index")) {
                    Common.log("LOGOUT OD APLIKACIJE - session expired");

                    String username = AccountHelper.getUsername(LoyaltyFragment.this.mContext);
                    String pass = AccountHelper.getPassword(LoyaltyFragment.this.mContext);
                    if (username != null && pass != null && !username.isEmpty() && !pass.isEmpty()) {
                        login(username, pass);
                    }
                    return true;
                } else {
                    // Here only URLs ending in .pdf count, while onCreateWindow accepts any link
                    // containing .pdf. The request codes 15 and 99 are handled the same way in
                    // onRequestPermissionsResult.
                    if (url.toLowerCase().endsWith(".pdf")) {
                        urlPdf = url;
                        if (ContextCompat.checkSelfPermission(mContext.getApplicationContext(),permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            downloadPdf();
                        } else {
                            // The toast only explains the request when the system reports the user
                            // has already refused once; the request itself is always made.
                            if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                                Common.toastRelese(LoyaltyFragment.this.mContext, "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
                            }
                            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, 15);
                        }
                        return true;
                    } else if(url.startsWith("mailto")) {
                        addSendEmailAlert(url);
                        return true;
                    }
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                Common.log("ssll:");
                // Both dialog buttons call handler.cancel(), so a page with a certificate error
                // does not load whichever button is pressed.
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
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWNLOAD of the back key is handled, so the matching key-up does not
                // trigger a second goBack. When there is no history the listener returns false and
                // the key passes on to other handlers.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            Common.log("back");
                            if (webView.canGoBack()) {
                                webView.goBack();
                                progressBar.setVisibility(View.VISIBLE);
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
        // Chooses between the loyalty page and the activation page based on the account state
        // stored by AccountHelper.
        if (AccountHelper.hasLoyalty(mContext)) {
            webView.loadUrl(getResources().getString(R.string.web_view_loyalty));
        } else {
            webView.loadUrl(getResources().getString(R.string.web_view_loyalty_activation));
        }

        // Logs the event each time the view is created, including when the fragment is recreated.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString("Program_zvestobe", "");
        mFirebaseAnalytics.logEvent("Program_zvestobe", bundle);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 15:
            case 99:
                // An empty grantResults array means the request was interrupted; in that case, or
                // on denial, nothing is downloaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadPdf();
                }
                return;
        }
    }

    /**
     * Last step of the re-login chain: the cookie is written again before reloading so that the
     * reload uses the new session.
     */
    private void reloadWebView() {
        addCookiesToCookieJar();
        webView.reload();
    }

    private void addCookiesToCookieJar() {
        if (mContext == null) return;
        CookieSyncManager.createInstance(mContext);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears every cookie in the app's WebView cookie store, not just this site's, before
        // adding the single session cookie.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        String cookie = AccountHelper.getTSsessionCookie(this.mContext);
        if (cookie != null) {
            // Keeps only the part before the first semicolon, the name=value pair, and drops
            // attributes such as path or expiry; for example "TS=abc; Path=/" becomes "TS=abc".
            String cookieValue = cookie.split(";")[0];
            cookieManager.setCookie(getResources().getString(R.string.web_view_url), cookieValue);
            CookieSyncManager.getInstance().sync();
        }
    }

    private void login(String user, String pass) {
        // The task reports back through responseLogin; a status of 0 is treated as success.
        new LoginTask(mContext, this).execute(new String[]{user, pass});
    }

    @Override
    public void responseLogin(int status) {
        if (status == 0) {
            // After a successful login the second task must also succeed, reported through
            // responseNadprijava, before the page reloads.
            new NadprijavaTask(mContext, this).execute();
        }
    }

    @Override
    public void responseNadprijava(int status) {
        if (status == 0) {
            reloadWebView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (onComplete != null) {
            // Unregisters the receiver while mContext is still set, because the next line clears
            // it.
            mContext.unregisterReceiver(onComplete);
        }
        mContext = null;
        webView.stopLoading();
    }

    /**
     * Any exception during the download setup is caught and passed to Common.exception, so a
     * failure here does not reach the WebView callbacks.
     */
    private void downloadPdf() {
        try {
            if (!Common.isConnected(mContext)) {
                Common.showAlert(mContext);
                return;
            }


            if (urlPdf == null) {
                Common.log("url = null");
                return;
            }
            // Without mounted external storage, the user is offered the PDF in a browser through
            // addAlertPdf instead.
            if (!hasStorage()) {
                Common.log(urlPdf);
                Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
                addAlertPdf();
                return;
            }

            Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
            Common.log("prenasam file:" + urlPdf);
            // The cookie is read before the request is built but is attached only when
            // isSessionUrl matches, so it is not sent to other hosts.
            String cookie = AccountHelper.getTSsessionCookie(mContext);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));

            String filename;
            if(urlPdf.toLowerCase().lastIndexOf("%5c") == -1) {
                filename = urlPdf.substring(urlPdf.lastIndexOf("/")+1);
            } else {
                int begin = (urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length())) + 3;
                int begin2 = urlPdf.lastIndexOf("/")+1;
                if (begin > begin2) {
                    begin2 = begin;
                }
                filename = urlPdf.substring(begin2);
            }

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (hasStorage()) {
                Common.log("SD card");
                final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + filename);
                // Removes any earlier file with the same name, so that the path the receiver later
                // opens refers to this download.
                if (file.exists()) {
                    file.delete();
                }

                request.setTitle(filename);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                if (isSessionUrl(urlPdf)) {
                    request.addRequestHeader("Cookie", cookie);
                }

                DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);

                // unregister before registering
                if (onComplete != null) {
                    // Only one receiver stays registered, so a finished download opens just the
                    // latest file and earlier closures are not left registered.
                    mContext.unregisterReceiver(onComplete);
                }

                onComplete = new BroadcastReceiver() {
                    // Fires for any download-complete broadcast, not only this request. The file
                    // is shared through the FileProvider authority with a read grant, because the
                    // viewer app cannot read it by raw path.
                    public void onReceive(Context ctxt, Intent intent) {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(
                                mContext,
                                "si.meldalio.selfcare.provider",
                                file);
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        target.setDataAndType(contentUri, "application/pdf");
                        try {
                            startActivity(target);
                        } catch (ActivityNotFoundException e) {
                            Common.toastRelese(ctxt, ctxt.getString(R.string.pdf_no_viewer));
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

        } catch (Exception ex) {
            Common.exception(ex);
        }
    }

    /**
     * The Cookie header is sent only when the host and scheme both match web_view_url, ignoring
     * case; for example the same host over http does not match an https base.
     */
    private boolean isSessionUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(getResources().getString(R.string.web_view_url));
        return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme());
    }

    /**
     * Treats only MEDIA_MOUNTED as usable, so read-only media and any exception both give false.
     */
    private static boolean hasStorage() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (Exception ex) {
            Common.exception(ex);
        }
        return false;
    }

    private void addSendEmailAlert(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
        builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks urlPdf again because it can change between showing the dialog and the
                // user's tap.
                if(urlPdf != null && !urlPdf.isEmpty()) {
                    Utils.browseLink(mContext, urlPdf );
                }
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saving the context here makes it available to onCreateView, which runs after onAttach.
        this.mContext = context;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true whatever the WebView history is; going back within the page history is
        // handled by the key listener in onCreateView.
        return true;
    }
}
