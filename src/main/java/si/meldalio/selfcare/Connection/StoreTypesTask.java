/*
 * Fetches the list of store types from the portal API with a cookie-free GET on a background
 * thread and returns the raw body. The listener gets statusHttp and the body on the UI thread; the
 * body is null on a non-200 reply or any exception. Like SellingPointsTask, it closes the
 * connection in a finally block, but it also logs the address, the status and the body.
 */
package si.meldalio.selfcare.Connection;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.IStoreTypes;

public class StoreTypesTask extends AsyncTask<Void, Void, String> {

    private int statusHttp;
    private IStoreTypes iStoreTypes;

    public StoreTypesTask(IStoreTypes iStoreTypes) {
        this.iStoreTypes = iStoreTypes;
    }

    @Override
    protected String doInBackground(Void... voids) {

        // Kept outside the try so finally can disconnect it; it stays null if the URL or the
        // connection cannot be created.
        HttpURLConnection urlConnection = null;
        try {
            String urlAddress = "https://portal.operator.example/sc-api/api/Utilities/STORETYPES/";
            Common.log(urlAddress);
            URL obj = new URL(urlAddress);
            urlConnection = (HttpURLConnection) obj.openConnection();
            urlConnection.setConnectTimeout(45000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestMethod("GET");

            // If the request fails before a status arrives, statusHttp keeps its default 0 and the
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
        } finally {
            // Runs after the return value is fixed, so the connection is released on every path,
            // including the non-200 early return.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if (iStoreTypes !=null){
            iStoreTypes.responseStoreTypes(statusHttp, s);
        }
    }
}
