/*
 * Drives a small home-screen app widget that fetches a subscriber's mobile usage, service plan
 * and, for prepaid lines, the balance, then draws one selected view of the stored results. A
 * refresh, from the system or from a tap, first shows a refreshing state and then starts a chain
 * of GetWidgetDataTask requests. Each reply arrives in responseWidgetConnection, which saves data
 * or an error id through WidgetHelper and then starts the next request, starts a sign-in, or
 * redraws. A 401 reply diverts into LoginTask and NadprijavaTask, whose callbacks restart the
 * chain once per refresh. Drawing is static and reads only stored preferences, and the callbacks
 * rely on context and appWidgetManager, so onUpdate must run on this instance before any request
 * starts.
 */
package si.meldalio.selfcare.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.evernote.android.job.JobManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import si.meldalio.selfcare.Activity.SplashActivity;
import si.meldalio.selfcare.Connection.GetWidgetDataTask;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Helper.WidgetHelper;
import si.meldalio.selfcare.Interfaces.IGetWidgetData;
import si.meldalio.selfcare.Interfaces.ILoginWidget;
import si.meldalio.selfcare.Interfaces.INadprijavaWidget;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.Widget.Model.BaseObject;
import si.meldalio.selfcare.Widget.Model.PrepaidBalance;
import si.meldalio.selfcare.Widget.Model.ServicePlanObject;
import si.meldalio.selfcare.Widget.Model.WidgetData;

/**
 * Implements the three callback interfaces so that each async task reports back to the instance
 * that started it; the instance fields below are the only state shared between onUpdate and those
 * callbacks.
 */
public class TelekomWidgetSmall extends AppWidgetProvider implements IGetWidgetData, ILoginWidget, INadprijavaWidget {

    /**
     * Action of the broadcast sent by the refresh button; onReceive matches it and refreshes every
     * widget of this provider, not only the one tapped.
     */
    public static final String REFRESH_CLICKED = "si.meldalio.selfcare.open_app_account.widget.small.refresh";
    /**
     * Broadcast action that onReceive answers by opening the splash screen; nothing in this class
     * sends it.
     */
    public static final String ACTION_OPEN_APP_ACCOUNT = "si.meldalio.selfcare.open_app_account";
    /**
     * Set by onUpdate and read by the task callbacks, which get no Context of their own; null
     * until onUpdate has run on this instance.
     */
    private Context context;
    private AppWidgetManager appWidgetManager;
    // Widgets whose chain has already restarted after a new sign-in in this refresh.
    private final Set<Integer> restartedAfterLogin = new HashSet<>();

    /**
     * Draws the widget twice: first with the refresh time in the number slot, then 3000 ms later
     * with the formatted mobile number. new Handler() binds to the calling thread's Looper, so
     * this must be called on a thread that has one. Both draws rebuild everything from stored
     * preferences, so data saved in between appears in the second draw.
     */
    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId) {
        updateAppWidget(context, appWidgetManager, appWidgetId, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAppWidget(context, appWidgetManager, appWidgetId, false);
            }
        }, 3000);

    }

    /**
     * Builds the complete view set from preferences only, with no network: header text, profile
     * tap target, static refresh icon, then either the stored error panel or the data panel, and
     * finally the refresh tap target. updateAppWidget replaces the previous views, so every
     * element that must stay clickable is set again here.
     */
    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager,
                                final int appWidgetId, final Boolean showRefresh) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_telekom_small);
        if (showRefresh) {
            views.setTextViewText(R.id.w_small_tv_phone_number,
                    WidgetHelper.getWidgetRefreshTime());
        } else {
            views.setTextViewText(R.id.w_small_tv_phone_number,
                    Utils.formatNumber(WidgetHelper.getSelectedMobileNumber(context, appWidgetId)));
        }

        // The profile tap opens the configuration screen for this widget. The widget id is the
        // request code because PendingIntent matching ignores extras; with one shared code,
        // FLAG_UPDATE_CURRENT would let the last widget's EXTRA_APPWIDGET_ID overwrite the others.
        Intent intent1 = new Intent(context, TelekomWidgetSmallConfigureActivity.class);
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, appWidgetId,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_small_ll_profile, pendingIntent1);
        // Swaps the spinning indicator shown by updateWidgetRefreshing back to the static one,
        // which ends the refreshing look.
        views.setViewVisibility(R.id.w_small_ll_refresh_animated, View.GONE);
        views.setViewVisibility(R.id.w_small_ll_refresh_static, View.VISIBLE);

        Intent intent;
        boolean hasError = false;
        // A stored error id wins over any stored data: all three data panels are hidden and only
        // the error panel shows, with its text and tap target chosen by the id.
        String id = WidgetHelper.getWidgetError(context, appWidgetId);
        if (id != null) {
            hasError = true;
            views.setViewVisibility(R.id.w_small_ll_view_one, View.GONE);
            views.setViewVisibility(R.id.w_small_ll_view_two, View.GONE);
            views.setViewVisibility(R.id.w_small_ll_viewtwo_prepaid, View.GONE);
            views.setViewVisibility(R.id.llErrorWidgetTwo, View.VISIBLE);
            // SplashActivity is the default tap target, used for the not-logged-in case and for
            // every unrecognised id, including widget.error.unknown.
            intent = new Intent(context, SplashActivity.class);
            switch (id) {
                case "widget.error.not.logged.in":
                    if (AccountHelper.isFingerprintEnabled(context)) {
                        views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_not_logged_in_fingerprint));
                    } else {
                        views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_not_logged_in));
                    }
                    break;
                case "widget.error.no.connection":
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_no_connection));
                    // A missing connection gets no tap target; the null intent makes the block
                    // below clear the error panel's click action.
                    intent = null;
                    break;
                case "widget.error.no.mobile.number":
                    // This launch gets its own action. Actions take part in PendingIntent
                    // matching, so it stays apart from the profile PendingIntent that uses the
                    // same request code.
                    intent = new Intent(context, TelekomWidgetSmallConfigureActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.setAction("action.edit.widget.number");
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_no_mobile_number));
                    break;
                default:
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_unknown));
                    break;
            }
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.llErrorWidgetTwo, pendingIntent);
            } else {
                views.setOnClickPendingIntent(R.id.llErrorWidgetTwo, null);
            }
        }

        // The data panel is filled only when no error is stored. The refresh tap target is set in
        // both cases, so a retry is possible from the error state.
        if (!hasError) setUpWidgetForDataPlan(context, appWidgetId, views);
        views.setOnClickPendingIntent(R.id.w_small_ll_refresh, getPendingSelfIntent(context, REFRESH_CLICKED));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Shows the in-progress state before requests start: refreshing text, profile target and
     * spinning indicator. It sets no refresh tap target, and because the whole view set is
     * replaced, the refresh area has no click action until updateAppWidget draws again.
     */
    private static void updateWidgetRefreshing(Context context, AppWidgetManager appWidgetManager,
                                               int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_telekom_small);
        views.setTextViewText(R.id.w_small_tv_phone_number, context.getString(R.string.w_small_element_refreshing));
        Intent intent1 = new Intent(context, TelekomWidgetSmallConfigureActivity.class);
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, appWidgetId,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_small_ll_profile, pendingIntent1);
        views.setViewVisibility(R.id.w_small_ll_refresh_animated, View.VISIBLE);
        views.setViewVisibility(R.id.w_small_ll_refresh_static, View.GONE);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // rest; the custom actions are then checked here.
        super.onReceive(context, intent);
        if (REFRESH_CLICKED.equals(intent.getAction())) {
            Common.log("Refresh");
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // Looks up the ids under this runtime class name, so a refresh tap reloads every
            // instance of this provider through the same onUpdate path the system uses.
            onUpdate(context, widgetManager,
                    widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                            getClass().getName())));
        } else if (ACTION_OPEN_APP_ACCOUNT.equals(intent.getAction())) {
            WidgetHelper.startSplashActivity(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Saved for the asynchronous callbacks, which use these fields instead of a passed
        // Context.
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        Common.log("Update");
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // The number is read once here and passed along the whole request chain, including
            // into the sign-in and the restart.
            String selectedMobileNumber = WidgetHelper.getSelectedMobileNumber(context, appWidgetId);
            updateWidgetRefreshing(context, appWidgetManager, appWidgetId);
            // Clearing the id allows one restart after a sign-in in this refresh; without it, a
            // later refresh on the same instance could never restart that widget.
            restartedAfterLogin.remove(appWidgetId);
            getWidgetData(context, appWidgetId, selectedMobileNumber);
        }
    }

    /**
     * Every caller uses request code 0 and the same action, so there is one refresh PendingIntent
     * for the provider, and tapping refresh on any widget refreshes all of them.
     */
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, TelekomWidgetSmall.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Starts the chain with the mobile-usage request when credentials are stored with remember-me
     * set, or when the app is running; both branches build the same task. Otherwise it skips the
     * network, stores the not-logged-in error and draws it at once.
     */
    private void getWidgetData(Context context, int appWidgetId, String mobilnaStevilka) {
        String username = AccountHelper.getUsername(context);
        String password = AccountHelper.getPassword(context);
        if (username != null && password != null && AccountHelper.isRememberMe(context)) {
            GetWidgetDataTask getWidgetDataTask = new GetWidgetDataTask(context, this,
                    GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId);
            getWidgetDataTask.execute(mobilnaStevilka);
        } else if (WidgetHelper.getIsAppRunning(context)) {
            GetWidgetDataTask getWidgetDataTask = new GetWidgetDataTask(context, this,
                    GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId);
            getWidgetDataTask.execute(mobilnaStevilka);
        } else {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Per-widget preferences are removed first, then JobManager.cancelAll removes every
            // scheduled job, whichever widget it was for.
            WidgetHelper.deletePreferencesForWidget(context, appWidgetId);
        }
        JobManager.instance().cancelAll();
        Common.log("WIDGET DELETE");
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void responseWidgetConnection(int result, int action, String response, int appWidgetId, String mobilnaStevilka) {
        Common.log("result: " + result);

        // A null number cannot be queried, so the chain stops with the no-number error, whose tap
        // target is the configuration screen.
        if (mobilnaStevilka == null) {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.no.mobile.number");
            updateAppWidget(context, appWidgetManager, appWidgetId);
            return;
        }
        // Without a connected network this counts as no connection. The check runs after the
        // response has arrived, and the response is then dropped.
        if (!Common.isConnected(context)) {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.no.connection");
            updateAppWidget(context, appWidgetManager, appWidgetId);
            return;
        }

        // The success chain is mobile usage, then service plan, then prepaid balance for prepaid
        // plans only. For each request, 403 stores not-logged-in and redraws, 401 stores the same
        // error and signs in again, and any other status stores the unknown error.
        switch (action) {
            case GetWidgetDataTask.TYPE_SERVICE_PLAN:
                switch (result) {
                    case HttpURLConnection.HTTP_OK:
                        Common.log(response);
                        // The error is cleared before parsing; a response that fails to parse or
                        // lacks a key stores the unknown error below.
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        try {
                            JSONObject json = new JSONObject(response);
                            // Both keys must be present, or control falls through to the unknown
                            // error. The inner break leaves the result switch, so a success skips
                            // that error.
                            if (json.has("Name") && json.has("IsPrepaid")) {
                                String packageName = json.getString("Name");
                                boolean isPrepaid = json.getBoolean("IsPrepaid");
                                WidgetHelper.savePackageName(context, appWidgetId, packageName);
                                WidgetHelper.saveIsPrepaid(context, appWidgetId, isPrepaid);
                                // Postpaid plans end the chain here with a redraw. Prepaid ones
                                // fetch the balance first, and the widget keeps its refreshing
                                // state meanwhile.
                                if (isPrepaid) {
                                    GetWidgetDataTask getWidgetDataTask = new GetWidgetDataTask(context, this,
                                            GetWidgetDataTask.TYPE_PREPAID_BALANCE, appWidgetId);
                                    getWidgetDataTask.execute(mobilnaStevilka);
                                } else {
                                    updateAppWidget(context, appWidgetManager, appWidgetId);
                                }
                                break;
                            }
                        } catch (Exception e) {
                            Common.exception(e);
                        }
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Common.log("Unauthorized");
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        // No redraw happens here; the widget keeps its refreshing state until
                        // responseLoginWidget or responseNadprijavaWidget draws. The stored
                        // username and password are read again for the sign-in.
                        LoginTask loginTask = new LoginTask(context, this, mobilnaStevilka, appWidgetId);
                        loginTask.execute(AccountHelper.getUsername(context), AccountHelper.getPassword(context));
                        break;
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                }
                break;
            case GetWidgetDataTask.TYPE_PREPAID_BALANCE:
                switch (result) {
                    case HttpURLConnection.HTTP_OK:
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only the presence of the two keys is checked, and the raw response
                            // string, not the parsed object, is what gets stored.
                            if (json.has("Balance") && json.has("AccountExpirationDate")) {
                                WidgetHelper.savePrepaidBalance(context, appWidgetId, response);
                                updateAppWidget(context, appWidgetManager, appWidgetId);
                                break;
                            }
                        } catch (Exception e) {
                            Common.exception(e);
                        }
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Common.log("Unauthorized");
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        LoginTask loginTask = new LoginTask(context, this, mobilnaStevilka, appWidgetId);
                        loginTask.execute(AccountHelper.getUsername(context), AccountHelper.getPassword(context));
                        break;
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                }
                break;
            case GetWidgetDataTask.TYPE_MOBILE_USAGE:
                switch (result) {
                    case HttpURLConnection.HTTP_OK:
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        // The raw usage JSON is stored as received, and setUpWidgetForDataPlan
                        // turns it into a WidgetData when drawing. Nothing is redrawn until a
                        // later reply ends the chain.
                        WidgetHelper.saveMobileUsage(context, appWidgetId, response);
                        GetWidgetDataTask getWidgetDataTask1 = new GetWidgetDataTask(context, this,
                                GetWidgetDataTask.TYPE_SERVICE_PLAN, appWidgetId);
                        getWidgetDataTask1.execute(mobilnaStevilka);
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Common.log("Unauthorized");
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        LoginTask loginTask = new LoginTask(context, this, mobilnaStevilka, appWidgetId);
                        loginTask.execute(AccountHelper.getUsername(context), AccountHelper.getPassword(context));
                        break;
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                }
                break;
        }
    }

    /**
     * Fills the data panel from preferences according to the widget's selection: the prepaid
     * balance, the total of the usage items, or otherwise one service plan matched by id. A null
     * selection makes the string switch throw; that and any other exception is caught and logged
     * at the end, leaving the views as far as they were set, and the caller still pushes them.
     */
    private static void setUpWidgetForDataPlan(Context context, int appWidgetId, RemoteViews views) {
        String widgetSelected = WidgetHelper.getWidgetSmallPlanSelected(context, appWidgetId);
        String mobileUsage = WidgetHelper.getMobileUsage(context, appWidgetId);
        WidgetData widgetData = new WidgetData();
        // createWidgetObject fills widgetData from the stored usage JSON; baseArr and
        // servicePlanArr are read below.
        WidgetHelper.createWidgetObject(mobileUsage, widgetData);

        try {
            switch (widgetSelected) {
                case "widget.small.prepaid.selected":
                    views.setViewVisibility(R.id.w_small_ll_view_one, View.VISIBLE);
                    views.setViewVisibility(R.id.w_small_ll_view_two, View.GONE);
                    views.setViewVisibility(R.id.w_small_ll_viewtwo_prepaid, View.GONE);
                    views.setViewVisibility(R.id.llErrorWidgetTwo, View.GONE);
                    PrepaidBalance prepaidBalance = WidgetHelper.getPrepaidBalance(context, appWidgetId);
                    // %.2f follows the default locale, so the separator is a point or a comma, and
                    // the split picks whichever is present. A balance of 12.5 becomes 12.50 and is
                    // shown as 12 and 50 in two text views.
                    String balanceValue = String.format("%.2f", prepaidBalance.getBalance());

                    if (balanceValue.contains(".")) {//ce je zapis 0.00
                        String temp = balanceValue.split("\\.")[0];
                        String temp1 = balanceValue.split("\\.")[1];
                        views.setTextViewText(R.id.w_small_tv_current_consumption_value, temp);
                        views.setTextViewText(R.id.w_small_tv_current_consumption_decimal_value, temp1);
                    } else { //ce je zapis 0,00
                        String temp = balanceValue.split("\\,")[0];
                        String temp1 = balanceValue.split("\\,")[1];
                        views.setTextViewText(R.id.w_small_tv_current_consumption_value, temp);
                        views.setTextViewText(R.id.w_small_tv_current_consumption_decimal_value, temp1);
                    }

                    views.setViewVisibility(R.id.w_small_rl_row_one, View.VISIBLE);
                    views.setViewVisibility(R.id.w_small_rl_row_two, View.GONE);
                    views.setViewVisibility(R.id.w_small_rl_row_three, View.GONE);

                    views.setTextViewText(R.id.w_small_tv_title_type_one, context.getString(R.string.w_small_element_status));

                    views.setTextViewText(R.id.w_small_tv_first_title, context.getString(R.string.w_small_element_prepaid_expire_label));
                    // Only the first row is used, showing the account expiry date with an empty
                    // unit.
                    views.setTextViewText(R.id.w_small_tv_first_value, WidgetHelper.getPrepaidDate(prepaidBalance.getAccountExpirationDate()));
                    views.setTextViewText(R.id.w_small_tv_first_unit, "");
                    break;
                case "widget.small.total.usage.selected":
                    views.setViewVisibility(R.id.w_small_ll_view_one, View.VISIBLE);
                    views.setViewVisibility(R.id.w_small_ll_view_two, View.GONE);
                    views.setViewVisibility(R.id.w_small_ll_viewtwo_prepaid, View.GONE);
                    views.setViewVisibility(R.id.llErrorWidgetTwo, View.GONE);

                    views.setTextViewText(R.id.w_small_tv_title_type_one, context.getString(R.string.w_small_element_total_used));

                    double fullValue = 0.0;

                    // All usage items are summed, including any past the third, which get no row
                    // of their own. Values 3.5 and 1.25 give 4.75, shown as 4 and 75.
                    for (BaseObject baseObject : widgetData.baseArr) {
                        fullValue += baseObject.getValue();
                    }

                    String fullValueString = String.format("%.2f", fullValue);
                    Common.log("fullValue:" + fullValueString);
                    if (fullValueString.contains(".")) {//ce je zapis 0.00
                        String temp = fullValueString.split("\\.")[0];
                        String temp1 = fullValueString.split("\\.")[1];
                        views.setTextViewText(R.id.w_small_tv_current_consumption_value, temp);
                        views.setTextViewText(R.id.w_small_tv_current_consumption_decimal_value, temp1);
                    } else { //ce je zapis 0,00
                        String temp = fullValueString.split("\\,")[0];
                        String temp1 = fullValueString.split("\\,")[1];
                        views.setTextViewText(R.id.w_small_tv_current_consumption_value, temp);
                        views.setTextViewText(R.id.w_small_tv_current_consumption_decimal_value, temp1);
                    }

                    // Rows start hidden and are shown only for items that exist, so fewer than
                    // three items leave the later rows hidden.
                    views.setViewVisibility(R.id.w_small_rl_row_one, View.GONE);
                    views.setViewVisibility(R.id.w_small_rl_row_two, View.GONE);
                    views.setViewVisibility(R.id.w_small_rl_row_three, View.GONE);

                    for (int i = 0; i < widgetData.baseArr.size(); i++) {
                        BaseObject baseObject = widgetData.baseArr.get(i);
                        switch (i) {
                            case 0:
                                views.setViewVisibility(R.id.w_small_rl_row_one, View.VISIBLE);
                                // Each row shows two decimals with a comma and a euro sign: 3.5
                                // becomes 3,50 €. In a comma locale the replace changes nothing.
                                String value0Zacetek = String.format("%.2f", baseObject.getValue());
                                String finalOne0 = value0Zacetek.replace(".", ",");

                                views.setTextViewText(R.id.w_small_tv_first_title, baseObject.getTitle() + ":");
                                views.setTextViewText(R.id.w_small_tv_first_value, finalOne0 + " €");
                                break;
                            case 1:
                                views.setViewVisibility(R.id.w_small_rl_row_two, View.VISIBLE);
                                String value1Zacetek = String.format("%.2f", baseObject.getValue());
                                String finalOne1 = value1Zacetek.replace(".", ",");
                                views.setTextViewText(R.id.w_small_tv_second_title, baseObject.getTitle() + ":");
                                views.setTextViewText(R.id.w_small_tv_second_value, finalOne1 + " €");
                                break;
                            case 2:
                                views.setViewVisibility(R.id.w_small_rl_row_three, View.VISIBLE);
                                String value2Zacetek = String.format("%.2f", baseObject.getValue());
                                String finalOne2 = value2Zacetek.replace(".", ",");
                                views.setTextViewText(R.id.w_small_tv_third_title, baseObject.getTitle() + ":");
                                views.setTextViewText(R.id.w_small_tv_third_value, finalOne2 + " €");
                                break;
                        }
                    }
                    break;
                default:
                    // Any other selection is taken as a service id. Only the first panel and the
                    // error panel are hidden here; the branch below picks which plan panel to
                    // show.
                    views.setViewVisibility(R.id.w_small_ll_view_one, View.GONE);
                    views.setViewVisibility(R.id.llErrorWidgetTwo, View.GONE);
                    ServicePlanObject servicePlanObject = null;
                    // There is no break, so with duplicate ids the last match wins. With no match
                    // nothing more is drawn, and neither plan panel is made visible here.
                    for (ServicePlanObject servicePlanObject1 : widgetData.servicePlanArr) {
                        if (servicePlanObject1.getServiceId().equals(widgetSelected)) {
                            servicePlanObject = servicePlanObject1;
                        }
                    }
                    if (servicePlanObject != null) {
                        // The prepaid flag saved from the service-plan reply chooses between the
                        // prepaid panel and the postpaid bar panel.
                        if (WidgetHelper.getIsPrepaid(context, appWidgetId)) {
                            views.setViewVisibility(R.id.w_small_ll_view_two, View.GONE);
                            views.setViewVisibility(R.id.w_small_ll_viewtwo_prepaid, View.VISIBLE);
                            if (servicePlanObject.isInfinity()) {
                                views.setViewVisibility(R.id.w_small_ll_circle_prepaid, View.INVISIBLE);
                                views.setViewVisibility(R.id.w_small_img_infinity, View.VISIBLE);
                            } else {
                                views.setViewVisibility(R.id.w_small_ll_circle_prepaid, View.VISIBLE);
                                views.setViewVisibility(R.id.w_small_img_infinity, View.GONE);
                                // The available amount is truncated to an int. Up to four
                                // characters use the big text view, and longer values use the
                                // small one: 1500 is big, 20000 is small.
                                String valueP = "" + (int) servicePlanObject.getAvailable();
                                if (valueP.length() <= 4) {
                                    views.setViewVisibility(R.id.w_small_tv_value_prepaid_small, View.GONE);
                                    views.setViewVisibility(R.id.w_small_tv_value_prepaid_big, View.VISIBLE);
                                    views.setTextViewText(R.id.w_small_tv_value_prepaid_big, valueP);
                                } else {
                                    views.setViewVisibility(R.id.w_small_tv_value_prepaid_small, View.VISIBLE);
                                    views.setViewVisibility(R.id.w_small_tv_value_prepaid_big, View.INVISIBLE);
                                    views.setTextViewText(R.id.w_small_tv_value_prepaid_small, valueP);
                                }
                                views.setTextViewText(R.id.w_small_tv_unit_prepaid, servicePlanObject.getUnit());
                            }

                            views.setTextViewText(R.id.w_small_tv_title_prepaid,
                                    servicePlanObject.getTitle().toUpperCase());
                            // For this combined service id the second line shows the available
                            // amount and unit of the EU sub-plan instead of an expiry date.
                            if (servicePlanObject.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {
                                String value = (int) servicePlanObject.servicePlanObjectZakupiSkupnoEU.getAvailable() + " " +
                                        servicePlanObject.servicePlanObjectZakupiSkupnoEU.getUnit();
                                views.setTextViewText(R.id.w_small_tv_used_prepaid, context.getString(R.string.w_small_element_prepaid_eu_label));
                                views.setTextViewText(R.id.w_small_tv_used_value_prepaid, value);
                            } else {
                                views.setTextViewText(R.id.w_small_tv_used_prepaid, context.getString(R.string.w_small_element_prepaid_expire_label));
                                views.setTextViewText(R.id.w_small_tv_used_value_prepaid, WidgetHelper.getPrepaidDate(servicePlanObject.getValidTo()));
                            }
                        } else {
                            views.setViewVisibility(R.id.w_small_ll_view_two, View.VISIBLE);
                            views.setViewVisibility(R.id.w_small_ll_viewtwo_prepaid, View.GONE);
                            views.setTextViewText(R.id.w_small_tv_title, servicePlanObject.getTitlePostpaid().toUpperCase());
                            // The used amount is total minus available, truncated: a total of 10
                            // and an available 3 give 7 followed by the unit.
                            String value = (int) (servicePlanObject.getTotal() - servicePlanObject.getAvailable()) + " " + servicePlanObject.getUnit();
                            if (servicePlanObject.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {

                                // For the combined id the used line becomes an HTML-coloured label
                                // with the EU sub-plan's available amount, and the separate value
                                // view is emptied.
                                views.setTextViewText(R.id.w_small_tv_used, Html.fromHtml("<font color=\"#7B7B7B\">" + servicePlanObject.servicePlanObjectZakupiSkupnoEU.getTitlePostpaid() + ":  </font>" + "<font color=\"#212121\">" + (int) servicePlanObject.servicePlanObjectZakupiSkupnoEU.getAvailable() + " "
                                        + servicePlanObject.servicePlanObjectZakupiSkupnoEU.getUnit() + "</font>"));
                                views.setTextViewText(R.id.w_small_tv_used_value, "");

                                Common.log("-pp1");
                            } else {
                                views.setTextViewText(R.id.w_small_tv_used, context.getString(R.string.w_small_element_used));
                                views.setTextViewText(R.id.w_small_tv_used_value, value);
                                Common.log("-pp2");
                            }

                            // Available and total are truncated to ints, so 2.9 shows as 2.
                            views.setTextViewText(R.id.w_small_tv_value, "" + (int) servicePlanObject.getAvailable());
                            views.setTextViewText(R.id.w_small_tv_total, "" + (int) servicePlanObject.getTotal());
                            views.setTextViewText(R.id.w_small_tv_unit, " " + servicePlanObject.getUnit());
                            // Available 3 and total 10 give ratio 0.3, bar value 80 - 24 = 56 and
                            // the blue bar. A ratio at or below 0.2 uses the red bar. A zero total
                            // has nothing used, so its ratio is 1.
                            double ratio = servicePlanObject.getTotal() > 0 ? (servicePlanObject.getAvailable() / servicePlanObject.getTotal()) : 1;
                            // The coloured bar is set to 80 of 100 in both cases, and only its
                            // colour depends on the ratio. The gray and smooth bars get the
                            // computed value, which rises as less remains available.
                            int moveProgressBar = 80 - ((int) (80 * ratio));
                            if (ratio > 0.2) {
                                views.setViewVisibility(R.id.w_small_pb_blue, View.VISIBLE);
                                views.setViewVisibility(R.id.w_small_pb_red, View.GONE);
                                views.setProgressBar(R.id.w_small_pb_blue, 100, 80, false);
                            } else {
                                views.setViewVisibility(R.id.w_small_pb_blue, View.GONE);
                                views.setViewVisibility(R.id.w_small_pb_red, View.VISIBLE);
                                views.setProgressBar(R.id.w_small_pb_red, 100, 80, false);
                            }
                            views.setProgressBar(R.id.w_small_pb_gray, 100, moveProgressBar, false);
                            views.setProgressBar(R.id.w_small_pb_smooth, 100, moveProgressBar, false);
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            Common.log(e.toString());
        }
    }

    @Override
    public void responseLoginWidget(int result, String mobilnaStevilka, int appWidgetId) {
        // 0 is the only result that continues: NadprijavaTask then runs with the same number and
        // widget id. Any other result ends the chain with the unknown error, which replaces the
        // not-logged-in error saved on the 401.
        if (result == 0) {
            NadprijavaTask nadprijavaTask = new NadprijavaTask(context, this,
                    mobilnaStevilka, appWidgetId);
            nadprijavaTask.execute();
        } else {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void responseNadprijavaWidget(int result, String mobilnaStevilka, int appWidgetId) {
        // The result is not checked. The chain restarts at request 0 with the same number once per
        // refresh; when the new session is rejected again, the not-logged-in error saved on the
        // 401 is drawn.
        if (!restartedAfterLogin.add(appWidgetId)) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            return;
        }
        // The restart begins again at mobile usage, so all data is fetched again under the new
        // session.
        GetWidgetDataTask getWidgetDataTask = new GetWidgetDataTask(context, this,
                GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId);
        getWidgetDataTask.execute(mobilnaStevilka);
    }
}
