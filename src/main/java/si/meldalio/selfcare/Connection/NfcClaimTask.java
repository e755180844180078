/*
 * Sends a claim on a worker thread as a form-encoded POST with the stored session cookie. The POST
 * carries the scanned tag, the stats id and the coordinates. The HTTP status and raw body go to
 * the ResponseListener on the main thread. doInBackground sets statusHttp and returns the body, or
 * null on any failure.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import si.meldalio.selfcare.Interfaces.ResponseListener;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;

/** Claims the gigaspot of a scanned tag for the signed-in user, from where the user stands (0, 0 when unknown). */
public class NfcClaimTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private ResponseListener listener;
    private String tag;
    private String statsId;
    private double latitude;
    private double longitude;
    /**
     * Written on the worker thread and read in onPostExecute. It is -1 if no response was read,
     * 401 when there is no session cookie, and otherwise the server's code.
     */
    private int statusHttp;
    private static final int ERROR_UNKNOWN = -1;

    public NfcClaimTask(Context context, ResponseListener listener, String tag, String statsId,
                        double latitude, double longitude) {
        this.context = context;
        this.listener = listener;
        this.tag = tag;
        this.statsId = statsId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected String doInBackground(Void... args) {
        try {
            statusHttp = ERROR_UNKNOWN;
            String sessionId = AccountHelper.getTSsessionCookie(context);
            // With no cookie nothing is sent, and the listener gets 401 with a null body.
            if (sessionId == null) {
                statusHttp = 401;
                return null;
            }

            // Parameters go out in this order. Tag "A1" and id "7" at 46.05, 14.5 are sent as
            // tag=A1&id=7&latitude=46.05&longitude=14.5, and an unknown position as 0.0. A null
            // tag or statsId makes getQuery throw; the catch below logs it and the status stays
            // -1.
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("tag", tag));
            params.add(new Pair<>("id", statsId));
            params.add(new Pair<>("latitude", String.valueOf(latitude)));
            params.add(new Pair<>("longitude", String.valueOf(longitude)));

            String serverUrl = "https://moj.meldalio.si/api/gigaspot/claim";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream, which opens the request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", sessionId);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char. The query is URL-encoded and so
            // pure ASCII, which means nothing is lost.
            out.writeBytes(Common.getQuery(params));
            out.flush();
            out.close();

            // Reading the code completes the request. Any status other than 200 yields a null
            // body.
            statusHttp = connection.getResponseCode();
            if (statusHttp != 200) {
                Common.log("HTTP status not OK:" + statusHttp + " msg:" + connection.getResponseMessage());
                return null;
            }

            InputStream in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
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
        if (listener != null) {
            listener.onClaimResponse(statusHttp, result);
        }
    }
}
