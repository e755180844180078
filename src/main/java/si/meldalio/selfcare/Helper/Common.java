/*
 * Static helpers shared across the app: logging mirrored into a report file, connectivity and SIM
 * checks, alerts, toasts, browser launching, the force-update flag in its own preferences, the
 * form-body builder used by the claim request, and web view helpers. init must run first, or log
 * and exception reach Log only.
 */
package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

public class Common {

    private static final String TAG = "MojTelekom";
    private static final String REPORT_FILE = "report.txt";
    // kept apart from moj_telekom_prefs, which AccountHelper.logout clears
    private static final String PREFS_APP = "moj_telekom_app_prefs";
    private static final String PREFS_FORCE_UPDATE = "forceUpdate";

    /**
     * Holds the application context, so the static field never holds on to an activity. It is null
     * until init runs.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * String.valueOf turns a null message into "null" before it reaches Log. Each call also
     * appends a timestamped line to the report file.
     */
    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
        appendToReport(new Date() + " " + message);
    }

    public static void exception(Exception e) {
        // getMessage may be null, hence String.valueOf. The full stack trace goes to the report.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
        appendToReport(new Date() + " " + Log.getStackTraceString(e));
    }

    /**
     * synchronized so that lines from worker threads and the main thread don't interleave in the
     * file. Errors are swallowed, since reporting them through exception() would call back into
     * this method.
     */
    private static synchronized void appendToReport(String line) {
        if (appContext == null) return;
        try (FileOutputStream out = appContext.openFileOutput(REPORT_FILE, Context.MODE_APPEND)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the whole file as UTF-8 text, or null if the file is missing or can't be read.
     */
    public static String readFromFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return null;
        try (FileInputStream in = context.openFileInput(fileName)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends. The String is built from the bytes actually read, so a file that shrank
            // meanwhile still decodes.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "readFromFile", e);
            return null;
        }
    }

    /**
     * Returns false for a null context, a missing ConnectivityManager or no active network.
     */
    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a ready SIM counts; an absent or locked card gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void showAlert(Context context) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setTitle("Ni povezave")
                .setMessage("Ste brez spletne povezave. Preverite povezavo in poskusite znova.")
                .setPositiveButton("V redu", null)
                .show();
    }

    public static void toastRelese(Context context, String text) {
        if (context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void openBrowser(Context context, String url) {
        if (context == null) return;
        try {
            // A URL that no installed app can open throws. It is logged, and nothing else happens.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            exception(e);
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            exception(e);
            return null;
        }
    }

    public static boolean isForceUpdate(Context context) {
        // Defaults to false until saveForceUpdate has stored a value.
        return context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).getBoolean(PREFS_FORCE_UPDATE, false);
    }

    public static void saveForceUpdate(Context context, boolean forceUpdate) {
        // apply writes to disk in the background, but the new value can be read at once.
        context.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE).edit().putBoolean(PREFS_FORCE_UPDATE, forceUpdate).apply();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Builds a form body: [("tag","a b"),("id","7")] gives "tag=a+b&id=7". URLEncoder turns spaces
     * into '+' and non-ASCII into %XX bytes of UTF-8. Neither name nor value may be null.
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair<String, String> pair : params) {
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        return result.toString();
    }

    /** Share of the page scrolled, from 0 (top) to 1 (bottom). */
    public static float calculateProgression(WebView webView) {
        float contentHeight = webView.getContentHeight();
        float top = webView.getTop();
        // Guards the division when the content is no taller than the view's top offset. Example:
        // content height 2000, top 0 and scrollY 500 give 0.25.
        if (contentHeight - top <= 0) return 0;
        return (webView.getScrollY() - top) / (contentHeight - top);
    }

    /** Script appended to a page body: turns plain web addresses, e-mail addresses and phone numbers into links. */
    public static String getJSforAddingLinks() {
        return "<script>(function(){"
                // a link ends before trailing punctuation, so "www.a.si." and "info@a.si." link without the dot
                + "var re=/((?:https?:\\/\\/|www\\.)[^\\s<]*[^\\s<.,;:!?)])|([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)|(\\+?\\d[\\d \\/-]{6,}\\d)/g;"
                + "function link(m,url,mail,tel){"
                + "if(url){return '<a href=\"'+(url.indexOf('http')===0?url:'http://'+url)+'\">'+url+'</a>';}"
                + "if(mail){return '<a href=\"mailto:'+mail+'\">'+mail+'</a>';}"
                + "return '<a href=\"tel:'+tel.replace(/[^\\d+]/g,'')+'\">'+tel+'</a>';}"
                + "function walk(n){if(n.nodeType===3){if(!re.test(n.nodeValue))return;re.lastIndex=0;"
                + "var s=document.createElement('span');s.innerHTML=n.nodeValue.replace(re,link);n.parentNode.replaceChild(s,n);return;}"
                + "if(n.nodeType===1&&n.tagName!=='A'&&n.tagName!=='SCRIPT'){for(var c=n.firstChild;c;){var nx=c.nextSibling;walk(c);c=nx;}}}"
                + "walk(document.body);})();</script>";
    }
}
