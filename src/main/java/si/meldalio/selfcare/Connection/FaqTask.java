/*
 * Downloads the FAQ content with an unauthenticated GET and passes the status code and raw JSON
 * text to an IFaq listener once the background work ends. It follows the same flow as
 * CheckVersionTask. statusHttp carries the code from the worker thread to onPostExecute, and the
 * body is null for any non-200 status or caught exception.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.IFaq;

public class FaqTask extends AsyncTask<Void, Void, String> {
    private Context context;
    private IFaq iFAQ;
    /**
     * Stays 0 when an exception occurs before a response code is obtained. That lets the listener
     * tell "no response" apart from a real HTTP status.
     */
    private int statusHttp;

    public FaqTask(Context context, IFaq iFAQ) {

        this.context = context;
        this.iFAQ = iFAQ;
    }

    protected String doInBackground(Void... args) {
        try {


            String serverUrl = "https://moj.meldalio.si/sc-api/api/FAQ";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestMethod("GET");

            statusHttp = connection.getResponseCode();

            Common.log("statusCode:" + statusHttp);
            if (statusHttp != 200) {
                Common.log("HTTP status not OK:" + connection.getResponseCode() + " msg:" + connection.getResponseMessage());
                return null;
            }
            InputStream in = connection.getInputStream();
            // StringBuffer is synchronized, but only this worker thread touches it, so it behaves
            // like a StringBuilder here.
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);

            }
            in.close();
            String jsonStr = sb.toString();
            // The whole body is logged before being handed on.
            Common.log("" + jsonStr);

            statusHttp = 200;

            return jsonStr;

        } catch (Exception e) {
            Common.exception(e);
        }
        return null;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no listener the downloaded text is discarded after logging.
        if (iFAQ != null) {
            iFAQ.responseFAQ(statusHttp, result);
        }

    }
}
