/*
 * Runs the configuration screen for a home-screen widget: it checks the session with
 * NadprijavaTask, lists the account's mobile numbers, and lets the user pick one. A failed session
 * check gets one LoginTask retry with the stored credentials; after that, or when no credentials
 * are usable, the user is sent to the splash screen and the screen is cancelled. Picking a number
 * chains GetWidgetDataTask requests: mobile usage, then service plan, then prepaid balance only
 * for prepaid plans. Each result or error is saved through WidgetHelper under widgetId.
 * setUpWidget ends the flow with RESULT_OK, while every cancel path returns RESULT_CANCELED.
 */
package si.meldalio.selfcare.Widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

import si.meldalio.selfcare.Connection.GetWidgetDataTask;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.WidgetHelper;
import si.meldalio.selfcare.Interfaces.IGetWidgetData;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.R;

public class TelekomWidgetFullConfigureActivity extends Activity implements ILogin, INadprijava, IGetWidgetData {

    /**
     * Read from EXTRA_APPWIDGET_ID in onCreate and used as the key for every saved value and for
     * the result intent.
     */
    int widgetId = 0;
    private String username;
    private Context context;
    /**
     * Set on the first failed session check so that a second failure goes to the splash screen
     * instead of looping through LoginTask.
     */
    private boolean calledLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presets a cancelled result, so leaving the screen by any path other than setUpWidget
        // tells the widget host that configuration did not finish.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_telekom_full_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() only schedules the close, so the rest of onCreate still runs.
            finish();
        }
        String action = intent.getAction();
        // The same screen serves for changing the number of an existing widget; only the title
        // differs.
        if(action != null && action.equals("action.edit.widget.number")){
            TextView tv = findViewById(R.id.w_full_config_title);
            tv.setText(R.string.w_full_config_title_edit);
        }

        // The activity itself, passed to the tasks and WidgetHelper calls from the callbacks.
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When Common.isConnected returns false, the screen is cancelled before any request is made.
        if(!Common.isConnected(this)){
            Common.toastRelese(this, "Ste brez spletne povezave.");
            cancelActivity();
            return;
        }

        username = AccountHelper.getUsername(this);
        String password = AccountHelper.getPassword(this);

        // The session check starts when remember-me credentials are stored or the app is already
        // running. Because this sits in onResume, it runs again each time the screen returns to
        // the foreground.
        if((username != null && password != null && AccountHelper.isRememberMe(this)) || WidgetHelper.getIsAppRunning(this)){
            new NadprijavaTask(context, this).execute();
        } else {
            Toast.makeText(this, R.string.w_full_config_login_needed, Toast.LENGTH_LONG).show();
            WidgetHelper.startSplashActivity(this);
            cancelActivity();
        }

        // Registered after the branch, so it is also set on the path where cancelActivity was
        // already called.
        findViewById(R.id.w_full_config_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelActivity();
            }
        });
    }

    @Override
    public void onBackPressed() {
        cancelActivity();
    }

    /**
     * Returns the widget id with RESULT_CANCELED, matching the result preset in onCreate.
     */
    private void cancelActivity(){
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    @Override
    public void responseLogin(int status) {
        // A status of 0 from login retries the session check. Any other status sends the user to
        // log in through the splash screen.
        if(status == 0){
            new NadprijavaTask(context, this).execute();
        } else {
            Toast.makeText(this, R.string.w_full_config_login_needed, Toast.LENGTH_LONG).show();
            WidgetHelper.startSplashActivity(context);
            cancelActivity();
        }
    }

    @Override
    public void responseNadprijava(int status) {
        if(status == 0){
            // Reads the numbers stored for this username. An empty list shows a message and hides
            // the progress view, leaving only the cancel button.
            ArrayList<String> mobileNumbers = AccountHelper.getNadprijavaMobileNumbers(context, username);
            if(mobileNumbers.isEmpty()){
                TextView tv = findViewById(R.id.w_full_config_subtitle);
                tv.setText(R.string.w_full_config_subtitle_no_numbers);
                View view = findViewById(R.id.w_full_config_progress);
                view.setVisibility(View.GONE);
            } else {
                setUpNumberList(mobileNumbers);
            }
        } else {
            // The first failure tries a login with the stored password, and responseLogin then
            // repeats the session check.
            if(!calledLogin){
                calledLogin = true;
                String password = AccountHelper.getPassword(this);
                new LoginTask(this, this).execute(username, password);
            } else {
                Toast.makeText(this, R.string.w_full_config_login_needed, Toast.LENGTH_LONG).show();
                WidgetHelper.startSplashActivity(context);
                cancelActivity();
            }
        }
    }

    /**
     * Binds the numbers to the list, hides the progress view and wires row taps to start fetching
     * widget data.
     */
    private void setUpNumberList(final ArrayList<String> mobileNumbers){
        TelekomWidgetFullAdapter adapter = new TelekomWidgetFullAdapter(mobileNumbers);
        RecyclerView rv = findViewById(R.id.w_full_config_list);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(context);
        rv.setLayoutManager(manager);
        rv.setAdapter(adapter);

        View progressBar = findViewById(R.id.w_full_config_progress);
        progressBar.setVisibility(View.GONE);

        adapter.setOnItemClickListener(new TelekomWidgetFullAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The callback captures the same list the adapter shows, so the position maps
                // straight to the tapped number.
                String mobileNumber = mobileNumbers.get(position);
                // The selection is saved before the null check. A null number stores an error and
                // finishes setup without any request.
                WidgetHelper.saveSelectedMobileNumber(context, widgetId, mobileNumber);
                if(mobileNumber == null){
                    WidgetHelper.saveWidgetError(context, widgetId, "widget.error.no.mobile.number");
                    setUpWidget();
                } else {
                    new GetWidgetDataTask(context, TelekomWidgetFullConfigureActivity.this, GetWidgetDataTask.TYPE_MOBILE_USAGE, widgetId).execute(mobileNumber);
                }
            }
        });
    }

    @Override
    public void responseWidgetConnection(int status, int requestType, String response, int widgetId, String mobileNumber) {
        switch(requestType){
            //mobile usage
            case GetWidgetDataTask.TYPE_MOBILE_USAGE:{
                switch(status){
                    case 200:{
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, widgetId);
                        WidgetHelper.saveMobileUsage(context, widgetId, response);
                        // Service plan is requested next for the same number; its handler decides
                        // whether a balance request follows.
                        new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_SERVICE_PLAN, widgetId).execute(mobileNumber);
                    } break;
                    case 401:
                    case 403:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.not.logged.in");
                        setUpWidget();
                    } break;
                    default:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.unknown");
                        setUpWidget();
                    }
                }
            } break;
            //package
            case GetWidgetDataTask.TYPE_SERVICE_PLAN:{
                switch(status){
                    case 200:{
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, widgetId);
                        try{
                            JSONObject responseJSON = new JSONObject(response);
                            // Both fields must be present before anything is saved or the chain
                            // continues.
                            if(responseJSON.has("Name") && responseJSON.has("IsPrepaid")){
                                String packageName = responseJSON.getString("Name");
                                boolean isPrepaid = responseJSON.getBoolean("IsPrepaid");
                                WidgetHelper.savePackageName(context, widgetId, packageName);
                                WidgetHelper.saveIsPrepaid(context, widgetId, isPrepaid);
                                // Only prepaid plans need the balance request; any other plan
                                // finishes setup here.
                                if(isPrepaid){
                                    new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_PREPAID_BALANCE, widgetId).execute(mobileNumber);
                                } else {
                                    setUpWidget();
                                }
                            }
                        } catch (Exception e){
                            Common.exception(e);
                        }
                    } break;
                    case 401:
                    case 403:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.not.logged.in");
                        setUpWidget();
                    } break;
                    default:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.unknown");
                        setUpWidget();
                    }
                }
            } break;
            //prepaid
            case GetWidgetDataTask.TYPE_PREPAID_BALANCE:{
                switch(status){
                    case 200:{
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, widgetId);
                        try{
                            JSONObject responseJSON = new JSONObject(response);
                            // The whole raw response is stored once both expected fields are
                            // confirmed present, so readers of the saved value parse it again.
                            if(responseJSON.has("Balance") && responseJSON.has("AccountExpirationDate")){
                                WidgetHelper.savePrepaidBalance(context, widgetId, response);
                                setUpWidget();
                            }
                        } catch (Exception e){
                            Common.exception(e);
                        }
                    } break;
                    case 401:
                    case 403:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.not.logged.in");
                        setUpWidget();
                    } break;
                    default:{
                        WidgetHelper.saveWidgetError(context, widgetId, "widget.error.unknown");
                        setUpWidget();
                    }
                }
            } break;
        }
    }

    /**
     * Hands the context, manager and widget id to TelekomWidgetFull.updateAppWidget, then returns
     * RESULT_OK with the id so the host keeps the configured widget.
     */
    private void setUpWidget(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        TelekomWidgetFull.updateAppWidget(context, appWidgetManager, widgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
