/*
 * Lets the user choose which mobile number and which plan entry a home-screen widget shows. On
 * resume it checks the connection and the stored login, then asks for the account's numbers; if
 * that request fails, it tries one login before giving up. Tapping a number starts a chain of
 * requests for that number: usage, then plan type, then the balance for prepaid lines. Each answer
 * is filed under the number's list position, and the chain ends by opening that row. Choosing a
 * plan entry saves the choice under the widget id, redraws the widget and returns RESULT_OK.
 * Missing login and HTTP error statuses return RESULT_CANCELED.
 */
package si.meldalio.selfcare.Widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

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
import si.meldalio.selfcare.Widget.Model.WidgetData;

public class TelekomWidgetSmallConfigureActivity extends Activity implements ILogin, INadprijava, IGetWidgetData {

    /**
     * Stays invalid unless the launching intent carries a widget id. Both cancelActivity and
     * setUpWidget return this value to the caller.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Holds keys 0..n-1, inserted in order, so the order of values() matches the keys. The
     * response handlers depend on this when they use indexOf on the values to find a row.
     */
    private LinkedHashMap<Integer, String> mobileNumbersMap = new LinkedHashMap<>();
    /**
     * The same list object the adapter binds. Both classes read and replace its pairs.
     */
    ArrayList<Pair<Boolean, String>> mobileNumbersWithExpand;

    /**
     * The raw usage response text for each position. It is saved as is when a plan entry is
     * chosen.
     */
    private HashMap<Integer, String> dataUsageMap = new HashMap<>();
    /**
     * Passed by reference to the adapter, so entries added here reach the rows.
     */
    private HashMap<Integer, WidgetData> widgetDataMap = new HashMap<>();//all data (including service plans) per position(order in nadprijava)
    private HashMap<Integer, Boolean> isPrepaidMap = new HashMap<>();
    /**
     * Filled only for lines flagged as prepaid, once the balance response arrives.
     */
    private HashMap<Integer, String> prepaidBalanceMap = new HashMap<>();

    TelekomWidgetSmallAdapter telekomWidgetSmallAdapter;
    private Context context;
    /**
     * Limits the login retry to one per activity instance, so a request that keeps failing cannot
     * loop between login and the number request.
     */
    private boolean calledLogin = false;

    private String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set default result RESULT_CANCELED if activity canceled
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_telekom_small_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // If the intent has no widget id, the default keeps widgetId invalid, and the check
            // below closes the screen.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Closes the screen with the RESULT_CANCELED set above.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }


        String action = intent.getAction();
        if (action != null) {
            // The edit action only changes the title; the rest of the flow is the same as for a
            // new widget.
            if (action.equals(WidgetConstant.ACTION_EDIT_WIDGET_NUMBER)) {
                TextView title = findViewById(R.id.w_small_config_title);
                title.setText(R.string.w_small_config_title_edit);

            }
        }

        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Without a connection the screen is cancelled and the method returns before the cancel
        // button gets its listener.
        if (!Common.isConnected(this)) {
            Common.toastRelese(this, "Ste brez spletne povezave.");
            cancelActivity();
            return;
        }

        username = AccountHelper.getUsername(this);
        String password = AccountHelper.getPassword(this);
        // Continues only when username, password and remember-me are all present, or when the app
        // is already running. For example, stored credentials without remember-me and no running
        // app lead to the splash screen.
        if ((username == null || password == null || !AccountHelper.isRememberMe(this)) && !WidgetHelper.getIsAppRunning(this)) {
            Toast.makeText(this, R.string.w_small_config_login_needed, Toast.LENGTH_LONG).show();
            WidgetHelper.startSplashActivity(this);
            cancelActivity();
        } else {
            // The result comes back through responseNadprijava.
            new NadprijavaTask(context, this).execute();
        }

        findViewById(R.id.w_small_config_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                cancelActivity();
            }
        });

    }

    /**
     * Adds the widget id to the cancelled result, unlike the bare setResult in onCreate.
     */
    private void cancelActivity() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    @Override
    public void responseLogin(int status) {
        // A status of 0 means the login worked, so the number request runs again. If that request
        // fails again, calledLogin is already set, so the screen is cancelled.
        if (status == 0) {
            new NadprijavaTask(context, this).execute();

        } else {
            Toast.makeText(this, R.string.w_small_config_login_needed, Toast.LENGTH_LONG).show();
            WidgetHelper.startSplashActivity(this.context);
            cancelActivity();

        }

    }

    @Override
    public void responseNadprijava(int status) {
        if (status == 0) {
            // Reads the numbers stored for the current username; their order sets every position
            // key used below.
            ArrayList<String> mobileNumbers = AccountHelper.getNadprijavaMobileNumbers(context, username);
            // With no numbers, only the message changes and the spinner hides. No adapter is
            // created, so no taps can happen.
            if (mobileNumbers.isEmpty()) {
                TextView subtitle = findViewById(R.id.w_small_config_subtitle);
                subtitle.setText(R.string.w_small_config_subtitle_no_numbers);
                findViewById(R.id.w_small_config_progress).setVisibility(View.GONE);


            } else {

                setUpNumberList(mobileNumbers);
            }
        } else {//could be not-logged in

            // On the first failure it logs in with the stored credentials. responseLogin then
            // repeats the number request.
            if (!calledLogin) {
                calledLogin = true;

                String password = AccountHelper.getPassword(this);

                new LoginTask(this, this).execute(new String[]{username, password});
                // Is login needed -> try login again

            } else {
                Toast.makeText(this, R.string.w_small_config_login_needed, Toast.LENGTH_LONG).show();
                WidgetHelper.startSplashActivity(context);
                cancelActivity();
            }

        }
    }

    /**
     * Builds the position map and a matching list where every row starts closed. For example,
     * numbers [A, B] give keys {0:A, 1:B} and pairs [(false,A), (false,B)].
     */
    private void setUpNumberList(ArrayList<String> mobileNumbers) {

        mobileNumbersWithExpand = new ArrayList<>();
        for (int i = 0; i < mobileNumbers.size(); i++) {

            mobileNumbersMap.put(i, mobileNumbers.get(i));

            mobileNumbersWithExpand.add(new Pair<>(false, mobileNumbers.get(i)));
        }
        Common.log(mobileNumbers.toString());


        telekomWidgetSmallAdapter = new TelekomWidgetSmallAdapter(context, mobileNumbersWithExpand);
        RecyclerView numbersList = findViewById(R.id.w_small_config_list);
        numbersList.setLayoutManager(new LinearLayoutManager(context));
        numbersList.setAdapter(telekomWidgetSmallAdapter);
        // Returning true makes a changed row rebind its existing holder instead of cross-fading
        // into a new one. That keeps the entries already added to that holder.
        numbersList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        });
        findViewById(R.id.w_small_config_progress).setVisibility(View.GONE);

        telekomWidgetSmallAdapter.setOnItemClickListener(new TelekomWidgetSmallAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {

                Pair<Boolean, String> expandOld = mobileNumbersWithExpand.get(position);

                //check if already have usage data
                if (widgetDataMap.get(position) == null) {
                    // request type 0: usage data
                    GetWidgetDataTask getServiceDataTask = new GetWidgetDataTask(context,(TelekomWidgetSmallConfigureActivity) context,GetWidgetDataTask.TYPE_MOBILE_USAGE,widgetId);

                    getServiceDataTask.execute(expandOld.second);

                } else {

                    Pair<Boolean, String> expandNew;
                    // The data is already loaded, so the row opens or closes without a new
                    // request.
                    expandNew = new Pair<>(!expandOld.first, expandOld.second);

                    mobileNumbersWithExpand.set(position, expandNew);

                    telekomWidgetSmallAdapter.expandSelected(position, mobileNumbersWithExpand.get(position), widgetDataMap, isPrepaidMap);
                    // Rebinds every row after expandSelected has already asked for this row to be
                    // redrawn.
                    telekomWidgetSmallAdapter.notifyDataSetChanged();

                }


            }

            @Override
            public void onServicePlanClicked(int position, String id) {

                // Saves the number, the chosen id, the prepaid flag and the raw usage under the
                // widget id before the widget is drawn from these values.
                WidgetHelper.saveSelectedMobileNumber(context, widgetId, mobileNumbersWithExpand.get( position).second);
                WidgetHelper.saveWidgetSmallPlanSelected(context, widgetId, id);
                WidgetHelper.saveIsPrepaid(context, widgetId, isPrepaidMap.get(position));
                WidgetHelper.saveMobileUsage(context, widgetId, dataUsageMap.get(position));
                // Saves the balance only for prepaid lines; other lines have no entry in
                // prepaidBalanceMap.
                if(isPrepaidMap.get(position)) WidgetHelper.savePrepaidBalance(context, widgetId, prepaidBalanceMap.get(position));

                setUpWidget();

            }
        });

    }

    @Override
    public void responseWidgetConnection(int status, int type, String data, int appWidgetId, String mobileNumber) {

        switch (type) {
            case GetWidgetDataTask.TYPE_SERVICE_PLAN: // is-prepaid response

                switch (status) {
                    case 200:
                        Common.log(data);
                        WidgetHelper.removeWidgetError(context, widgetId);
                        try {
                            JSONObject json = new JSONObject(data);
                            if (json.has("Name") && json.has("IsPrepaid")) {
                                json.getString("Name");
                                boolean prepaid = json.getBoolean("IsPrepaid");
                                // Finds the row by comparing numbers; if none matches, the
                                // position stays 0.
                                int position = 0;
                                for (int i = 0; i < mobileNumbersMap.size(); i++) {
                                    if (mobileNumbersMap.get(i).equals(mobileNumber)) {
                                        position = i;
                                        break;
                                    }
                                }

                                isPrepaidMap.put(position, prepaid);

                                // For prepaid lines the row opens only after the balance response
                                // arrives.
                                if(prepaid) {

                                    //getPrepaidBalance (request type 3)
                                    GetWidgetDataTask getServiceDataTask = new GetWidgetDataTask(context,(TelekomWidgetSmallConfigureActivity) context,GetWidgetDataTask.TYPE_PREPAID_BALANCE,widgetId);
                                    getServiceDataTask.execute(mobileNumber);

                                } else {

                                    //expandUI
                                    mobileNumbersWithExpand.remove(position);
                                    // Removing and re-adding at the same index replaces the pair
                                    // with an expanded one, which shows the plan entries straight
                                    // away.
                                    mobileNumbersWithExpand.add(position, new Pair<>(true, mobileNumber));//expand by default

                                    telekomWidgetSmallAdapter.expandSelected(position, mobileNumbersWithExpand.get(position), widgetDataMap, isPrepaidMap);
                                    for(int i=0;i< mobileNumbersWithExpand.size();i++){
                                        Common.log(mobileNumbersWithExpand.get(i).second);
                                    }
                                    telekomWidgetSmallAdapter.notifyDataSetChanged();

                                }

                            }


                        } catch (Exception e) {
                            Common.exception(e);

                        }

                        break;
                    // 401, 403 and any other non-200 status all cancel the screen.
                    case 401:

                        cancelActivity();
                        break;
                    case 403:

                        cancelActivity();
                        break;
                    default:
                        cancelActivity();
                        break;

                }


                break;
            case GetWidgetDataTask.TYPE_MOBILE_USAGE: // usage data response
                switch (status) {
                    case 200:
                        Common.log(data);

                        WidgetData widgetData = new WidgetData();

                        //parse into WidgetData model
                        WidgetHelper.createWidgetObject(data, widgetData);

                        // The order of values() matches the keys, so the index is the position.
                        // For example, with {0:A, 1:B, 2:C}, B gives 1.
                        int position = new ArrayList<>(mobileNumbersMap.values()).indexOf(mobileNumber);
                        Common.log("POSITION IS: " + position);
                        // Stored before the plan-type request, so the adapter finds this data when
                        // the prepaid flag makes the row build its entries.
                        widgetDataMap.put(position, widgetData);

                        dataUsageMap.put(position, data);


                        // request type 1: is prepaid
                        GetWidgetDataTask getServiceDataTask = new GetWidgetDataTask(context,(TelekomWidgetSmallConfigureActivity) context,GetWidgetDataTask.TYPE_SERVICE_PLAN,widgetId);

                        // The next step in the chain. Its answer comes back here as
                        // TYPE_SERVICE_PLAN.
                        getServiceDataTask.execute(mobileNumber);

                        break;
                    case 401:

                        cancelActivity();
                        break;
                    case 403:

                        cancelActivity();

                        break;
                    default:
                        cancelActivity();
                        break;

                }
                break;
            case GetWidgetDataTask.TYPE_PREPAID_BALANCE: // prepaid balance response

                switch (status) {

                    case 200:
                        Common.log(data);
                        WidgetHelper.removeWidgetError(context, widgetId);
                        try {
                            JSONObject json = new JSONObject(data);
                            // Both keys must be present; otherwise the row stays closed and no
                            // balance is stored.
                            if (json.has("Balance") && json.has("AccountExpirationDate")) {

                                int position = new ArrayList<>(mobileNumbersMap.values()).indexOf(mobileNumber);
                                //expand
                                mobileNumbersWithExpand.set( position, new Pair<>(true, mobileNumber));
                                telekomWidgetSmallAdapter.expandSelected(position, mobileNumbersWithExpand.get(position), widgetDataMap, isPrepaidMap);
                                telekomWidgetSmallAdapter.notifyDataSetChanged();

                                //save string data
                                prepaidBalanceMap.put(position, data);

                            }


                        } catch (Exception e) {
                            Common.exception(e);

                        }


                        break;

                    case 403:

                        cancelActivity();
                        break;
                    case 401:
                        cancelActivity();
                        break;

                    default:
                        cancelActivity();
                        break;
                }

                break;
        }
    }

    /**
     * Draws the widget at once from the values just saved, then returns RESULT_OK with the widget
     * id.
     */
    private void setUpWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        TelekomWidgetSmall.updateAppWidget(context, appWidgetManager, widgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }
}
