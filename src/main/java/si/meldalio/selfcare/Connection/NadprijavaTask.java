/*
 * Downloads a Base64-encoded profile using the stored session cookie, decodes it to UTF-8 text and
 * saves it under the current username, then reports a code to one of two listeners. The app
 * constructor sets an INadprijava listener. The widget constructor sets an INadprijavaWidget
 * listener plus a phone number and widget id, which are handed back unchanged so the widget can
 * tell which request answered. doInBackground returns SUCCESS (0) only after the save, and
 * ERROR_UNKNOWN (-1) for a missing cookie, a non-200 status or any exception.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.Interfaces.INadprijavaWidget;

public class NadprijavaTask extends AsyncTask<Void, Void, Integer> {

    public static final int ERROR = 1;
    private static final int ERROR_UNKNOWN = -1;
    private static final int SUCCESS = 0;

    private int statusHttp;
    private HttpURLConnection urlConnection;
    private String result, selectedMobileNumber;
    private INadprijava iNadprijava;
    private INadprijavaWidget iNadprijavaWidget;
    private Context context;
    private int appWidgetId;
    private ArrayList<String> usersMobileNumber;

    public NadprijavaTask(Context context, INadprijava iNadprijava) {
        this.context = context;
        this.iNadprijava = iNadprijava;
    }

    /**
     * Leaves iNadprijava null, which is what routes the result to the widget branch in
     * onPostExecute.
     */
    public NadprijavaTask(Context context, INadprijavaWidget iNadprijavaWidget, String selectedMobileNumber, int appWidgetId) {
        this.context = context;
        this.iNadprijavaWidget = iNadprijavaWidget;
        this.selectedMobileNumber = selectedMobileNumber;
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        try {

            statusHttp = -1;
            usersMobileNumber = new ArrayList<>();

            // Without a stored session cookie no request is made and -1 is returned straight away.
            String ts = AccountHelper.getTSsessionCookie(context);
            if (ts == null) {
                return ERROR_UNKNOWN;
            }

            String urlAddress = "https://portal.operator.example/nadprijava_profile.aspx";
            Common.log(urlAddress);
            URL obj = new URL(urlAddress);
            urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setConnectTimeout(45000);
            // Unlike LogoutTask, the stored cookie string is sent whole, not cut at the first
            // semicolon. No method is set, so the connection uses its default GET.
            urlConnection.setRequestProperty("Cookie", ts);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            statusHttp = urlConnection.getResponseCode();

            Common.log("statusCodeW1:" + statusHttp);

            if (statusHttp != HttpURLConnection.HTTP_OK) {
                Common.log("HTTP status not OK:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getResponseMessage());
                return ERROR_UNKNOWN;
            }

            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();

            String encoded = sb.toString();
            Common.log("w1:naprijava:"+encoded);
            // readLine dropped the line breaks, which this decoder does
            // not need. Malformed input throws and is caught below, so nothing is saved.
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            // StandardCharsets exists only from API 19; older devices look the charset up by name,
            // and both branches decode as UTF-8.
            String decoded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(decodedBytes, StandardCharsets.UTF_8) : new String(decodedBytes, "UTF-8");
            Common.log("naprijavaDecoded:" + decoded);

            //save naprijava
            AccountHelper.saveNadprijava(context, AccountHelper.getUsername(context), decoded);
            return SUCCESS;

        } catch (Exception e) {
            Common.exception(e);
        }

        return ERROR_UNKNOWN;
    }

    @Override
    protected void onPostExecute(Integer aInt) {
        super.onPostExecute(aInt);

        // Only one listener is set by either constructor. The widget listener is also skipped when
        // no phone number was given, so such a result is silently lost.
        if (iNadprijava != null) {
            iNadprijava.responseNadprijava(aInt);
        } else if (iNadprijavaWidget != null && selectedMobileNumber != null) {
            iNadprijavaWidget.responseNadprijavaWidget(aInt, selectedMobileNumber, appWidgetId);
        }
    }


}
