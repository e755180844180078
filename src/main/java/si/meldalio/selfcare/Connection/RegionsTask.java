/*
 * Fetches the list of regions from the portal API with a GET that sends no cookie, on a background
 * thread. The listener receives statusHttp and the raw body on the UI thread. The body is null on
 * a non-200 reply or any exception, so a failure shows up as a null body paired with the real
 * status, or with 0 when no status was read.
 */
package si.meldalio.selfcare.Connection;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.IRegions;

public class RegionsTask extends AsyncTask<Void, Void, String> {

    private int statusHttp;
    private IRegions iRegions;

    public RegionsTask(IRegions iRegions) {
        this.iRegions = iRegions;
    }

    @Override
    protected String doInBackground(Void... voids) {

        try {
            String urlAddress = "https://portal.operator.example/sc-api/api/Utilities/REGIONS/";
            Common.log(urlAddress);
            URL obj = new URL(urlAddress);
            HttpURLConnection urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setConnectTimeout(45000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestMethod("GET");

            // A 0 left in statusHttp means the request never produced a status, for instance after
            // a connect timeout.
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
            // Joining with readLine drops every line break, so a multi-line reply arrives as one
            // line.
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

        if (iRegions !=null){
            // AsyncTask runs this on the UI thread after doInBackground, so statusHttp set there
            // is already visible.
            iRegions.responseRegions(statusHttp, s);
        }
    }
}
