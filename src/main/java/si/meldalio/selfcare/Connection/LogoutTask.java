/*
 * Signs the current session out on a background thread and reports a result code to the caller on
 * the UI thread. doInBackground posts the cookie taken at construction, writes no body, and reads
 * the reply only to log it. The listener gets 200 for an OK reply and 0 for any other status or
 * any exception, so 0 never collides with a real HTTP status.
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
import si.meldalio.selfcare.Interfaces.ILogout;

public class LogoutTask extends AsyncTask<Void, Void, Integer> {

    private int statusHttp;
    private ILogout iLogout;
    private Context context;
    // read when the task is made: the caller clears the session right after starting it
    private String cookie;

    public LogoutTask(Context context, ILogout iLogout) {
        this.context = context;
        this.iLogout = iLogout;
        this.cookie = AccountHelper.getTSsessionCookie(context);
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        try {
            String url = "https://login.operator.example/sso/UI/Logout";
            Common.log(url);
            // Keeps only the part before the first semicolon, so "id=abc; Path=/" sends just
            // "id=abc". A null cookie throws here and ends as 0 through the catch.
            String ts = cookie.split(";")[0];

            URL obj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setConnectTimeout(45000);
            urlConnection.setRequestProperty("Cookie", ts);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestMethod("POST");


            // getResponseCode is what actually sends the request; nothing is written to the output
            // stream, so the POST goes out with an empty body.
            statusHttp = urlConnection.getResponseCode();
            Common.log("statusCode:"+statusHttp);

            if (statusHttp != HttpURLConnection.HTTP_OK) {
                Common.log("HTTP status not OK:"+urlConnection.getResponseCode()+" msg:"+urlConnection.getResponseMessage());
                return 0;
            }

            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();

            String result = sb.toString();
            Common.log(result+"");

            statusHttp = HttpURLConnection.HTTP_OK;

            return statusHttp;
        }catch (Exception e){
            Common.exception(e);
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer aInt) {
        super.onPostExecute(aInt);

        // Runs on the UI thread; with a null listener the result is simply dropped.
        if (iLogout !=null){
            iLogout.responseLogout(aInt);
        }
    }
}
