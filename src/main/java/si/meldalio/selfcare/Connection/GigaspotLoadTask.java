/*
 * Fetches the gigaspot list and progress with one GET on a worker thread, sending the stored
 * session cookie. It hands the HTTP status and raw body to the GigaspotCallback on the main
 * thread. doInBackground leaves the status in statusHttp and returns the body, or null on any
 * failure; onPostExecute then passes both on.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Interfaces.GigaspotCallback;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;

/** Loads the gigaspots and the signed-in user's gigabyte progress. */
public class GigaspotLoadTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private GigaspotCallback callback;
    /**
     * Written on the worker thread and read in onPostExecute. It is -1 if no response was read,
     * 401 if there is no session cookie, and otherwise the server's code.
     */
    private int statusHttp;
    private static final int ERROR_UNKNOWN = -1;

    public GigaspotLoadTask(Context context, GigaspotCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected String doInBackground(Void... args) {
        try {
            statusHttp = ERROR_UNKNOWN;
            String sessionId = AccountHelper.getTSsessionCookie(context);
            // Without a cookie no request is made, and 401 is reported as if the server had
            // refused.
            if (sessionId == null) {
                statusHttp = 401;
                return null;
            }

            String serverUrl = "https://moj.meldalio.si/api/gigaspot";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestProperty("Cookie", sessionId);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            statusHttp = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, yields a null body.
            if (statusHttp != 200) {
                Common.log("HTTP status not OK:" + statusHttp + " msg:" + connection.getResponseMessage());
                return null;
            }

            InputStream in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops the line breaks, so the body reaches the callback as one line.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();

        } catch (Exception e) {
            Common.exception(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onLoadResponse(statusHttp, result);
        }
    }
}
