/*
 * Shows the user's profile web page in a WebView, logs in again in the background when the page
 * lands on a login URL, and downloads PDF links through DownloadManager. onCreateView seeds the
 * session cookie, configures the WebView and installs its clients, which save scroll offsets
 * before each navigation and restore them after a back navigation. PDF links request storage
 * permission with code 99, and granting it leads to downloadPdf, so urlPdf must hold the link
 * across that asynchronous round trip. Re-login chains LoginTask, then NadprijavaTask, then
 * reloadWebView. mContext is set in onAttach and cleared in onDetach.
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
import java.util.ArrayList;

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

public class ProfileFragment extends Fragment implements ILogin, INadprijava, IOnBackPressed {
  /**
   * Derived from urlPdf in downloadPdf and used both as the download title and as the destination
   * name in Downloads.
   */
  private String fileName = null;
  /**
   * Most recent PDF link seen, kept so downloadPdf can still use it after the permission callback
   * returns.
   */
  private String urlPdf;
  WebView webView;

  private Context mContext = null;

  private BroadcastReceiver onComplete;

  /**
   * Stack of vertical scroll offsets: shouldOverrideUrlLoading pushes one for each navigation away
   * from the current URL, and onPageFinished pops one after a back navigation.
   */
  private ArrayList<Integer> previousYs = new ArrayList<Integer>();
  /**
   * Set by the back key handler and cleared once a saved offset is restored, so only the load that
   * follows goBack restores a position.
   */
  private boolean wentBack = false;

  /**
   * When non-null at view creation, a video-id result page is loaded instead of the profile page,
   * and the field is then cleared so a recreated view shows the profile again.
   */
  public String sessionId = null;
  public int videoIdStatus = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gdpr, container, false);

    webView = view.findViewById(R.id.gdpr_web_view);
    final ProgressBar progressBar = view.findViewById(R.id.loading);

    // addCookiesToCookieJar returns early while mContext is null; onAttach has already set it by
    // the time the view is created.
    addCookiesToCookieJar();

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAppCacheEnabled(true);
    // With multiple windows supported, links that open a new window reach onCreateWindow instead
    // of loading in place.
    webSettings.setSupportMultipleWindows(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webView.addJavascriptInterface(new AnalyticsWebInterface(mContext),
          "AnalyticsWebInterface");
    } else {
      Log.w("ProfileFragment", "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
    }

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit test gives the tapped link; getExtra is its URL, or null when the tap was not on
        // a link, in which case nothing is opened.
        WebView.HitTestResult result = view.getHitTestResult();
        final String data = result.getExtra();

        Context context = view.getContext();
        if (data != null && data.toLowerCase().contains(".pdf")) {

          urlPdf = data;
          if (ContextCompat.checkSelfPermission(
              mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                99
            );
          } else {
            downloadPdf();
          }
          // Returning false reports that no window was created, so the current page stays as it
          // is.
          return false;
        } else if (data != null) {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data + "?from=mobile"));
          context.startActivity(browserIntent);
        }
        return false;
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        CookieSyncManager.getInstance().sync();

        // A login page keeps the spinner showing, because shouldOverrideUrlLoading is logging in
        // again and a reload follows on success.
        if (url.contains("https://prijava.meldalio.si/sso/UI/Login") ||
            url.contains(".meldalio.si/sl/Profile/Login/Index")) {

          progressBar.setVisibility(View.VISIBLE);
        } else {

          webView.postDelayed(new Runnable() {
            @Override
            public void run() {

              progressBar.setVisibility(View.GONE);

              // After a back navigation the latest saved offset is popped and restored; every
              // other load scrolls to the top. With previousYs [120, 800] it scrolls to 800 and
              // leaves [120].
              if (wentBack && !previousYs.isEmpty()) {

                int lastIndex = previousYs.size() - 1;
                int previousY = previousYs.get(lastIndex);
                previousYs.remove(lastIndex);

                Log.i("devlog1", "PreviousY: " + previousY);
                Log.i("devlog1", "scroll");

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
        // Reloads of the same URL push nothing, so the stack only grows on real navigations.
        if (!url.equals(view.getUrl())) {
          float progression = Common.calculateProgression(webView);
          // The offset is the fraction from Common.calculateProgression times (contentHeight −
          // top), plus top; for fraction 0.5, content height 2000 and top 0 it gives y = 1000.
          float offset = progression * (webView.getContentHeight() - webView.getTop());
          int y = Math.round(webView.getTop() + offset);
          previousYs.add(y);
        }

        if (url.contains("https://prijava.meldalio.si/sso/UI/Login") ||
            url.contains(".meldalio.si/sl/Profile/Login/Index")) {
          Common.log("LOGOUT OD APLIKACIJE - session expired");

          // If either stored credential is missing or empty, no login is attempted, yet the login
          // page is still blocked.
          String username = AccountHelper.getUsername(getActivity());
          String password = AccountHelper.getPassword(getActivity());
          if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
            login(username, password);
          }

          // Returning true stops the WebView from loading the login page itself.
          return true;
        } else if (url.toLowerCase().endsWith(".pdf")) {
          urlPdf = url;
          int permission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if (permission == PackageManager.PERMISSION_GRANTED) {
            downloadPdf();
          } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              Common.toastRelese(getActivity(), "Aplikacija potrebuje vaše dovoljenje, da lahko shrani datoteko.");
            }
            // Request code 99 is the one onRequestPermissionsResult matches to resume the
            // download.
            requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                99
            );
          }

          return true;
        } else if (url.startsWith("mailto")) {
          // mailto links are confirmed in a dialog instead of being loaded by the WebView.
          addSendEmailAlert(url);
          return true;
        }
        // Returning false lets the WebView load every remaining URL itself.
        return false;
      }

      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Common.log("ssll:");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        builder.setPositiveButton("Nadaljuj", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both buttons call handler.cancel(), so the load with the certificate error stops
            // whichever is chosen.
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
        // Only the key-down of BACK is consumed; every other key event falls through to the
        // default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_BACK)) {
          Common.log("back");
          if (webView.canGoBack()) {
            // Set before goBack so the next onPageFinished restores the saved offset instead of
            // scrolling to the top.
            wentBack = true;

            webView.goBack();
            progressBar.setVisibility(View.VISIBLE);
          } else {
            getActivity().onBackPressed();
          }
          return true;
        }
        return false;
      }
    });

    if (sessionId == null) {
      webView.loadUrl(getResources().getString(R.string.web_view_user_profile));
    } else {
      Log.e("DevLog", "Nalozi session");
      // Values 0, 1 and 2 choose among three result pages, each formatted with the session id; any
      // other value loads no URL.
      switch (videoIdStatus) {
        case 0:
          webView.loadUrl(getResources().getString(R.string.web_view_video_id_neuspesno, sessionId));
          break;
        case 1:
          webView.loadUrl(getResources().getString(R.string.web_view_video_id_uspesno, sessionId));
          break;
        case 2:
          webView.loadUrl(getResources().getString(R.string.web_view_video_id_neuspesno_technical, sessionId));
          break;
      }
      sessionId = null;
    }

    //GAnalitika
    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    Bundle bundle = new Bundle();
    bundle.putString("Moj_profil", "");
    mFirebaseAnalytics.logEvent("Moj_profil", bundle);

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Connectivity is checked on every start, and only an alert is shown; the page still loads.
    if (!Common.isConnected(getActivity())) {
      Common.showAlert(getActivity());
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 99: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Storage permission was granted, download the pending PDF.
          downloadPdf();
        }
        return;
      }
    }
  }

  /**
   * Re-seeds the cookie jar before reloading so the page picks up the session cookie stored by the
   * latest login.
   */
  private void reloadWebView() {
    addCookiesToCookieJar();
    webView.reload();
  }

  private void addCookiesToCookieJar() {
    if (mContext == null) {
      return;
    }

    CookieSyncManager.createInstance(getActivity());
    CookieSyncManager.getInstance().startSync();

    CookieManager cookieManager = CookieManager.getInstance();
    // Every WebView cookie is removed first, so only the stored session cookie is present
    // afterwards.
    cookieManager.removeAllCookie();
    cookieManager.setAcceptCookie(true);
    String tSsessionCookie = AccountHelper.getTSsessionCookie(getActivity());
    String[] cookiesArray;
    if (tSsessionCookie != null) {
      // Only the part before the first ";" is set, dropping attributes; "a=b; Path=/" sets "a=b"
      // for the web_view_url address.
      cookiesArray = tSsessionCookie.split(";");
      String url = getResources().getString(R.string.web_view_url);
      String cookie = cookiesArray[0];
      cookieManager.setCookie(url, cookie);
      CookieSyncManager.getInstance().sync();
    }
  }

  private void login(String username, String password) {
    LoginTask task = new LoginTask(getActivity(), this);
    task.execute(username, password);
  }

  public void responseLogin(int result) {
    // Result 0 counts as success and starts the second task; any other result leaves the page as
    // it is.
    if (result == 0) {
      new NadprijavaTask(getActivity(), this).execute();
    }
  }

  @Override
  public void responseNadprijava(int result) {
    // On success the page is reloaded with the refreshed cookie; other results do nothing.
    if (result == 0) {
      reloadWebView();
    }
  }

  /**
   * Checks connectivity, urlPdf and storage in that order, derives the file name, enqueues the
   * download and registers a receiver that opens the finished file; any exception is passed to
   * Common.exception.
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

      if (!hasStorage()) {
        String msg = "Nimate SD kartice za shranjevanje dokumenta.";
        Common.log(urlPdf);
        Common.toastRelese(mContext, msg);

        // Without mounted storage the user is offered to open the PDF in a browser instead.
        addAlertPdf();
        return;
      }


      Toast.makeText(mContext, getString(R.string.pdf_download), Toast.LENGTH_LONG).show();
      Common.log("prenasam file:" + urlPdf);
      String cookie = AccountHelper.getTSsessionCookie(mContext);

      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlPdf));

      int start;
      int end;

      // A URL containing an encoded backslash "%5c" (any case) takes the text after the last one;
      // otherwise the text after the last "/". "…/get?f=dir%5Cdoc.pdf" gives "doc.pdf",
      // "…/files/a.pdf" gives "a.pdf".
      if (urlPdf.toLowerCase().lastIndexOf("%5c") == -1)
        fileName = urlPdf.substring(urlPdf.lastIndexOf("/") + 1);
      else {
        end = urlPdf.toLowerCase().lastIndexOf("%5c", urlPdf.length()) + 3;
        start = urlPdf.lastIndexOf("/") + 1;
        // When the last "%5c" lies before the last "/", the name falls back to the text after that
        // slash.
        if (end <= start) {
          end = start;
        }
        fileName = urlPdf.substring(end);
      }

      File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (!downloadFolder.exists()) {
        downloadFolder.mkdirs();
      }

      boolean sdcard = hasStorage();
      if (sdcard) {
        Common.log("SD card");
        final File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);

        // The old file of the same name is deleted, so the path the receiver opens refers to the
        // new download.
        if (file.exists()) {
          file.delete();
        }

        request.setTitle(fileName);
        request.setDescription(getResources().getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        );

        // The session cookie is sent only to the host of web_view_url.
        if (isSessionHost(urlPdf)) {
          request.addRequestHeader("Cookie", cookie);
        }

        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);

        // Only one receiver is kept: the previous one is unregistered, so only the latest download
        // opens a viewer.
        if (onComplete != null)
          mContext.unregisterReceiver(onComplete);

        onComplete = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Completion broadcasts arrive for every download; those with another id are ignored.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
            Intent target = new Intent(Intent.ACTION_VIEW);

            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            Uri contentUri = FileProvider.getUriForFile(
                mContext,
                "si.meldalio.selfcare.provider",
                file);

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

      } else {
        Common.log("no SD card");
        Common.toastRelese(mContext, "Nimate SD kartice za shranjevanje dokumenta.");
        Common.log("https://docs.google.com/gview?embedded=true&amp;url=" + urlPdf);
        Common.log(urlPdf);
        // Without mounted storage the PDF URL is handed to a browser.
        Common.openBrowser(mContext, urlPdf);
      }
    } catch (Exception e) {
      Common.exception(e);
    }
  }
  /**
   * Compares hosts case-insensitively; a URL with no host yields false, so no cookie is added.
   */
  private boolean isSessionHost(String url) {
    String host = Uri.parse(url).getHost();
    String sessionHost = Uri.parse(getResources().getString(R.string.web_view_url)).getHost();
    return host != null && host.equalsIgnoreCase(sessionHost);
  }

  /**
   * Any exception while reading the storage state is logged and treated as no storage.
   */
  private static boolean hasStorage() {
    try {
      return Environment.MEDIA_MOUNTED.equals(Environment
          .getExternalStorageState());
    } catch (Exception e) {
      Common.exception(e);
    }
    return false;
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
      public void onClick(DialogInterface dialog, int which) {
        Common.log("finish:)");
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void addAlertPdf() {

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni brskalnik.");
    builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Guards against the link having been cleared or never set before the button was pressed.
        if (urlPdf != null && !urlPdf.isEmpty()) {
          Utils.browseLink(getActivity(), urlPdf);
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

  @Override
  public boolean onBackPressed() {
    // Always returns true; the back key itself is handled in the WebView key listener.
    return true;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (onComplete != null) {
      // The receiver was registered on this context, so it is unregistered before mContext is
      // cleared.
      mContext.unregisterReceiver(onComplete);
    }
    mContext = null;
  }
}
