/*
 * Loads one kind of mobile account data for a phone number, for display in a home-screen widget,
 * using the session cookie stored by AccountHelper. The type fixed at construction selects the
 * endpoint, and the number passed to execute is appended to its path. onPostExecute returns the
 * body with the HTTP status, type, widget id and number. The listener can therefore match each
 * response to the widget instance and data kind that requested it.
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
import si.meldalio.selfcare.Interfaces.IGetWidgetData;

public class GetWidgetDataTask extends AsyncTask<String, Void, String> {
    private Context context;
    private IGetWidgetData widgetConnection;
    private int type;
    private int appWidgetId;
    private String mobileNumber;
    private int statusHttp;
    /**
     * Marks a failure that happened before any HTTP status was received.
     */
    private static final int ERROR_UNKNOWN = -1;
    public static final int TYPE_MOBILE_USAGE = 0;
    public static final int TYPE_SERVICE_PLAN = 1;
    /**
     * Values accepted for type; any other value matches no case in doInBackground.
     */
    public static final int TYPE_PREPAID_BALANCE = 3;

    public GetWidgetDataTask(Context context, IGetWidgetData widgetConnection, int type, int appWidgetId) {

        this.context = context;
        this.widgetConnection = widgetConnection;
        this.type = type;
        this.appWidgetId = appWidgetId;
    }

    protected String doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            // Reset on every run, so a failure before the response code is read reports -1 rather
            // than a stale value.
            statusHttp = ERROR_UNKNOWN;
            // With no argument, the listener gets status -1, a null body and a null mobileNumber.
            if (args.length == 0) {
                return null;
            }
            mobileNumber = args[0];

            String sessionId = AccountHelper.getTSsessionCookie(context);
            if(sessionId == null) {
                // A missing cookie is reported as 401 without sending any request. To the listener
                // it looks the same as the server rejecting the session.
                statusHttp = 401;
                return null;
            }
            String serverUrl = "";

            // For an unlisted type, serverUrl stays empty, so the URL is just the phone number.
            // new URL then throws MalformedURLException for the missing protocol, which is caught,
            // and the status stays -1.
            switch (type) {
                case TYPE_MOBILE_USAGE:
                    serverUrl = "https://moj.meldalio.si/api/mobile/usage/";
                    break;
                case TYPE_SERVICE_PLAN:
                    serverUrl = "https://moj.meldalio.si/api/mobile/serviceplan/";
                    break;
                case TYPE_PREPAID_BALANCE:
                    serverUrl = "https://moj.meldalio.si/api/mobile/prepaid/balance/";
                    break;
            }

            // The number is appended as given, without encoding. Example: TYPE_SERVICE_PLAN with
            // number N gives the service-plan path ending in N.
            serverUrl += mobileNumber;
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestProperty("Cookie", sessionId);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            // Any non-200 code is kept in statusHttp and passed on together with a null body.
            statusHttp = connection.getResponseCode();
            if (statusHttp != 200) {
                Common.log("HTTP status not OK:" + connection.getResponseCode() + " msg:" + connection.getResponseMessage());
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
            String jsonStr = sb.toString();

            Common.log("Widget connection result: " + jsonStr);
            return jsonStr;

        } catch (Exception e) {
            Common.exception(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (widgetConnection != null) {
            // mobileNumber was set on the worker thread and is read here after doInBackground has
            // returned.
            widgetConnection.responseWidgetConnection(statusHttp, type, result, appWidgetId, mobileNumber);
        }

    }
}
