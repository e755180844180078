/*
 * Fetches the notifications list from the portal API with a GET that sends no cookie, on a
 * background thread. The raw body goes to the listener on the UI thread together with statusHttp,
 * the response code. The body is null on a non-200 status or on any exception.
 */
package si.meldalio.selfcare.Connection;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.INotifications;

public class NotificationsTask extends AsyncTask<Void, Void, String> {

    private int statusHttp;
    private INotifications iNotifications;

    public NotificationsTask(INotifications iNotifications) {
        this.iNotifications = iNotifications;
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            String urlAddress = "https://portal.operator.example/sc-api/api/News/NOTIFICATIONS/";
            Common.log(urlAddress);
            URL obj = new URL(urlAddress);
            HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setConnectTimeout(45000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestMethod("GET");

            // If connecting or reading the status throws, statusHttp keeps its default 0, so the
            // listener sees 0 with a null body.
            statusHttp = urlConnection.getResponseCode();
            Common.log("statusCode:"+statusHttp);

            if (statusHttp != HttpURLConnection.HTTP_OK) {
                Common.log("HTTP status not OK:"+urlConnection.getResponseCode()+" msg:"+urlConnection.getResponseMessage());
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine strips line breaks, so a multi-line body arrives joined into one line; JSON
            // survives this, text that relies on newlines does not.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();

            String result = sb.toString();
            Common.log(result+"");
            statusHttp = HttpURLConnection.HTTP_OK;

            return result;

        }catch (Exception e){
            Common.exception(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (iNotifications !=null){
            // statusHttp was written on the worker thread; AsyncTask makes that write visible here
            // on the UI thread.
            iNotifications.responseNotifications(statusHttp, s);
        }
    }
}
