/*
 * Logs in to the single sign-on service in two HTTP steps on one background thread. loginFirst
 * GETs the login page and collects its Set-Cookie headers. loginSecond then POSTs the username and
 * password as a form, sending the auth cookie from the first step. On success it stores the
 * session cookie and the credentials through AccountHelper. The outcome travels in isFirstLogin
 * and isSecondLogin, not in the Integer result. onPostExecute turns those flags into SUCCESS or
 * ERROR for whichever listener the chosen constructor set. A failed second step restarts the
 * first, limited by a static counter.
 */
package si.meldalio.selfcare.Connection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.ILoginWidget;

public class LoginTask extends AsyncTask<String, Void, Integer> {
    private Context context;
    /**
     * Codes passed to the listeners; the value returned from doInBackground is not used to choose
     * between them.
     */
    private static final int SUCCESS = 0;
    private static final int ERROR = 1;
    private ILogin iLogin;
    private ILoginWidget iLoginWidget;

    /**
     * Raw Set-Cookie strings from the first step, with attributes such as Domain kept so
     * loginSecond can filter on them. Cleared each time loginFirst starts, so a retry sees only
     * fresh cookies.
     */
    private List<String> cookiesArr = new ArrayList<>();
    private String selectedMobileNumber;
    private int appWidgetId;
    private boolean isFirstLogin;
    private boolean isSecondLogin;
    /**
     * Static, so it is shared by every LoginTask and keeps its value between logins. It goes up on
     * each success and on each retry. Once it reaches 2, later failures get no retry until outside
     * code lowers it, since nothing in this class resets it.
     */
    public static int counter; // ce je vec kot dva-neskoncna zanka redirectov

    public LoginTask(Context context, ILogin iLogin) {
        this.context = context;
        this.iLogin = iLogin;

    }

    /**
     * iLogin stays null with this constructor, so onPostExecute takes the widget branch.
     */
    public LoginTask(Context context, ILoginWidget iLoginWidget, String mobileNumber, int appWidgetId) {
        this.context = context;
        this.iLoginWidget = iLoginWidget;
        selectedMobileNumber = mobileNumber;
        this.appWidgetId = appWidgetId;

    }

    protected Integer doInBackground(String... args) {
        try {
            // The username is expected at index 0 and the password at index 1. With fewer
            // arguments the index error is caught, both flags stay false and the listener receives
            // ERROR.
            String username = args[0];
            String password = args[1];


            // Returns before any network access; isFirstLogin keeps its default false, which is
            // what produces ERROR in onPostExecute.
            if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                isSecondLogin = false;
                return ERROR;
            }

            isFirstLogin = loginFirst(username, password);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // iLogin takes precedence. The widget callback fires only when iLogin is null and a number
        // was given; otherwise no one is notified.
        if (iLogin != null) {
            // SUCCESS needs both flags true. A page-fetch failure or a rejected credential step
            // each give ERROR.
            if (!isFirstLogin) {
                iLogin.responseLogin(ERROR);
                return;
            } else {
                if (isSecondLogin) {
                    iLogin.responseLogin(SUCCESS);
                } else {
                    iLogin.responseLogin(ERROR);

                }
            }
        } else if (iLoginWidget != null && selectedMobileNumber != null) {
            if (!isFirstLogin) {
                iLoginWidget.responseLoginWidget(ERROR, selectedMobileNumber, appWidgetId);
                return;
            } else {
                if (isSecondLogin) {
                    iLoginWidget.responseLoginWidget(SUCCESS, selectedMobileNumber, appWidgetId);
                } else {
                    iLoginWidget.responseLoginWidget(ERROR, selectedMobileNumber, appWidgetId);

                }
            }

        }
    }

    private boolean loginFirst(String username, String password) {

        HttpsURLConnection connection = null;
        try {
            cookiesArr.clear();
            // setFollowRedirects is a static, process-wide default for connections created
            // afterwards. loginSecond switches it off again, so after a login the default stays
            // off. Each connection also sets its own redirect behaviour explicitly.
            HttpURLConnection.setFollowRedirects(true);
            // pridobi cookie
            String serverUrl = "https://prijava.meldalio.si/sso/UI/Login";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            connection = (HttpsURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);

            int statusCode = connection.getResponseCode();
            // Accepts 200 or 302; with redirects being followed, a 302 is normally replaced by the
            // final page's status.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                Common.log("HTTP status not OK:" + connection.getResponseCode() + " msg:" + connection.getResponseMessage());
                return false;
            }

            Map<String, List<String>> headers = connection.getHeaderFields();
            // cookie vrednosti se ne izpisujejo
            Common.log("first headers: " + headers.keySet());


            for (String headerKey : headers.keySet()) {

                List<String> headerValueArr = headers.get(headerKey);

                for (String headerValue : headerValueArr) {
                    // Set-Cookie values are masked as "***" in the log. The literal is the
                    // receiver of equalsIgnoreCase because the status line is listed under a null
                    // key, and equalsIgnoreCase(null) simply returns false.
                    Common.log("header:" + headerKey + "     headerValue:" + ("Set-Cookie".equalsIgnoreCase(headerKey) ? "***" : headerValue));
                }
            }

            List<String> cookieHeader = headers.get("Set-Cookie");
            if (cookieHeader != null) {
                for (String rawCookie : cookieHeader) {
                    // Parsing is only used to log the cookie name; the unparsed header string is
                    // what gets stored.
                    HttpCookie cookie = HttpCookie.parse(rawCookie).get(0);
                    Common.log("cookie::::" + cookie.getName());
                    cookiesArr.add(rawCookie);  //dodaj cookie
                }
            } else {
                Common.log("cookieHeader = null");
            }

            // The body is read and discarded, which drains the response before the second request.
            InputStream in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);

            }
            in.close();

            //ob istem treadu naprijavi
            isSecondLogin = loginSecond(username, password);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;


    }

    private boolean loginSecond(String username, String password) {
        HttpsURLConnection connection = null;
        try {
            // Redirects are turned off so the 302 answering the POST is seen directly, with its
            // Location and Set-Cookie headers, instead of being followed.
            HttpURLConnection.setFollowRedirects(false);
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("IDToken1", username));
            // Sent as the IDToken1 and IDToken2 form fields, encoded into the body by
            // Common.getQuery.
            params.add(new Pair<>("IDToken2", password));
            String serverUrl = "https://prijava.meldalio.si/sso/UI/Login/realm=telekom";
            Common.log(serverUrl);
            URL serverAddress = new URL(serverUrl);
            connection = (HttpsURLConnection) serverAddress.openConnection();
            connection.setConnectTimeout(45 * 1000);
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("http.protocol.handle-redirects", "false");

            //nastavi cookie iz prve zahteve
            for (String cookie : this.cookiesArr) {
                // Only a cookie whose raw text mentions both the domain attribute and the
                // AMAuthCookie name is sent. Only its name=value part before the first ';' goes
                // out. Example: "AMAuthCookie=v; Domain=…; Path=/" sends "AMAuthCookie=v".
                // setRequestProperty replaces, so if several match, the last one wins.
                if (cookie.contains("Domain=.meldalio.si") && cookie.contains("AMAuthCookie")) {
                    String[] cookieParts = cookie.split(";", 2);
                    String s = cookieParts[0];
                    connection.setRequestProperty("Cookie", s);
                    Common.log("dodajam2");
                }
            }


            // setDoOutput must be set before getOutputStream. The form is written and closed
            // before getResponseCode, which completes the request.
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(Common.getQuery(params));
            wr.flush();
            wr.close();

            int statusCode = connection.getResponseCode();
            Common.log(connection.getResponseCode() + " msg:" + connection.getResponseMessage());
            // Any status other than 200 or 302 fails straight away, without the retry used for a
            // rejected login.
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                return false;
            }

            Map<String, List<String>> headers = connection.getHeaderFields();
            // cookie vrednosti se ne izpisujejo
            Common.log("second headers: " + headers.keySet());
            for (String headerKey : headers.keySet()) {
                List<String> valueArr = headers.get(headerKey);
                for (String value : valueArr) {
                    Common.log(headerKey + ":" + ("Set-Cookie".equalsIgnoreCase(headerKey) ? "***" : value));
                }
            }

            String telekomError = null;
            List<String> xTelekomError = headers.get("X-AuthErrorCode");
            if (xTelekomError != null && !xTelekomError.isEmpty()) {
                // If the header repeats, the last value is kept.
                for (String str : xTelekomError)
                    telekomError = str;
            }
            List<String> locationHeader = headers.get("Location");
            String loc = "";
            if (locationHeader != null && !locationHeader.isEmpty()) {
                loc = locationHeader.get(0);
            }
            Common.log("Loc: " + loc);

            // Login counts as accepted when the auth error code is exactly "0" or the redirect
            // Location points to the profile dashboard path; anything else goes to the retry
            // branch.
            if ((telekomError != null && telekomError.equals("0")) || loc.contains("meldalio.si/sl/profile/dashboard")) {
                // u kolacicima profila nasao session
                List<String> sessionCookieHeader = headers.get("Set-Cookie");
                // Only the first Set-Cookie containing both the session cookie name and the domain
                // is saved, as the full header with its attributes. If none matches, nothing is
                // saved and the method still returns true.
                for (String cookie : sessionCookieHeader) {
                    if (cookie.contains("iPlanetDirectoryPro") && cookie.contains("meldalio.si")) {
                        Common.log("saveCookie");
                        AccountHelper.saveTSsessionCookie(context, cookie);
                        AccountHelper.saveUsernamePassword(context, username, password);
                        break;
                    }

                }
                // Successes also raise the shared counter, which brings later logins closer to the
                // retry limit.
                LoginTask.counter++;
                return true;
            } else {
                // Retry trace starting from counter 0: the first failure raises it to 1 and calls
                // loginFirst again. A second failure raises it to 2 and retries once more. A third
                // failure finds counter at 2 and returns false: three attempts in all. The nested
                // call sets isSecondLogin, which is returned here and assigned again by the outer
                // loginFirst.
                if (LoginTask.counter < 2) {
                    Common.log("PONOVNO");
                    LoginTask.counter++;
                    isFirstLogin = loginFirst(username, password);
                    return isSecondLogin;
                }
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return false;
    }

}
