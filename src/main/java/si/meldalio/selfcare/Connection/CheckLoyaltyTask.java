/*
 * Fetches the signed-in customer's loyalty data in the background and hands the raw JSON body to
 * AccountHelper.saveLoyal for storage, authenticating with the session cookie that AccountHelper
 * already holds. A 422 reply instead triggers AccountHelper.saveBusiness. The Integer result is
 * ERROR_UNKNOWN only when no cookie is stored or the status is not 200. A successful save and a
 * caught exception both return null, so the stored data is where the outcome ends up.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;

public class CheckLoyaltyTask extends AsyncTask<Void, Void, Integer> {
    private Context context;
    private static final int ERROR_UNKNOWN = -1;

    public CheckLoyaltyTask(Context c) {
        context = c;
    }

    protected Integer doInBackground(Void... args) {
        HttpURLConnection connection = null;
        try {

            String sessionId = AccountHelper.getTSsessionCookie(context);
            // Without a stored cookie the request cannot be authenticated, so no connection is
            // opened and the finally block sees a null connection.
            if(sessionId == null) return ERROR_UNKNOWN;

            String serverUrl = "https://moj.meldalio.si/api/customer/loyalty";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestProperty("Cookie", sessionId);
            connection.setRequestProperty("Content-Type","application/json; charset=utf-8");

            int statusCode = connection.getResponseCode();
            Common.log("statusCodeW1:" + statusCode);
            if (statusCode != 200) {
                // A 422 is handled apart from other failures: saveBusiness receives only the
                // context and no body is read. The task still reports ERROR_UNKNOWN.
                if(statusCode==422){
                    AccountHelper.saveBusiness(context);
                }else {
                    Common.log("HTTP status not OK:" + connection.getResponseCode() + " msg:" + connection.getResponseMessage());
                }
                return ERROR_UNKNOWN;
            }

            InputStream in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            // readLine drops line terminators, so the saved JSON is the body with its line breaks
            // removed; for JSON these are only whitespace.
            while ((line = br.readLine()) != null) {
                sb.append(line);

            }
            in.close();
            String jsonStr = sb.toString();
            Common.log("w1:naprijava:" + jsonStr);
            AccountHelper.saveLoyal(context,jsonStr);
            return null;

        } catch (Exception e) {
            Common.exception(e);
        } finally {
            // Runs on every path after openConnection, including the early returns and caught
            // exceptions.
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}
