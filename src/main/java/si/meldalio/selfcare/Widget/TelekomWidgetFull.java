/*
 * Home screen widget provider that shows, per widget id, a mobile number, a plan name and a list
 * view. Each refresh draws a spinner, then runs a chain of GetWidgetDataTask requests: mobile
 * usage, then service plan, then prepaid balance. Each answer returns to responseWidgetConnection
 * together with its step. Results and error keys are stored through WidgetHelper per widget id,
 * and updateAppWidget redraws only from that store. A 401 leads to LoginTask and NadprijavaTask,
 * which restart the chain once per refresh. onUpdate must set context and appWidgetManager before
 * any callback runs.
 */
package si.meldalio.selfcare.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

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

public class TelekomWidgetFull extends AppWidgetProvider implements IGetWidgetData, ILoginWidget, INadprijavaWidget {

    /**
     * Broadcast action that onReceive handles by opening the splash screen.
     */
    public static final String ACTION_OPEN_APP_ACCOUNT = "si.meldalio.selfcare.open_app_account";
    /**
     * Action of the refresh button's broadcast; when it arrives, onReceive refreshes every
     * instance of this provider.
     */
    public static final String REFRESH_CLICKED = "si.meldalio.selfcare.open_app_account.widget.full.refresh";

    /**
     * Both are set in onUpdate before any task starts; the task callbacks and their
     * updateAppWidget calls read them.
     */
    private AppWidgetManager appWidgetManager;
    private Context context;
    // Widgets whose chain has already restarted after a new sign-in in this refresh.
    private final Set<Integer> restartedAfterLogin = new HashSet<>();

    /**
     * Redraws one widget only from values stored per widget id, building a new RemoteViews each
     * time. A stored error key shows the error panel with a matching message and click target;
     * with no error the list shows, fed by WidgetService. Either way it rebinds the refresh and
     * profile clicks and swaps the spinner back to the static icon. Example: the key
     * "widget.error.no.connection" shows that message with no click, while null shows the list.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_telekom_full);

        views.setTextViewText(R.id.w_full_tv_time, WidgetHelper.getWidgetRefreshTime());
        views.setTextViewText(R.id.w_full_tv_phone_number, Utils.formatNumber(WidgetHelper.getSelectedMobileNumber(context, appWidgetId)));
        // Without a stored plan name the text view keeps the layout's text.
        if (WidgetHelper.getPackageName(context, appWidgetId) != null)
            views.setTextViewText(R.id.w_full_tv_package_name, WidgetHelper.getPackageName(context, appWidgetId).toUpperCase());

        String widgetError = WidgetHelper.getWidgetError(context, appWidgetId);
        if (widgetError != null) {
            views.setViewVisibility(R.id.w_full_ll_ok, View.GONE);
            views.setViewVisibility(R.id.w_full_ll_error, View.VISIBLE);

            // Default tap target, kept for the not-logged-in and unknown errors; the other cases
            // replace it or clear it.
            Intent intent = new Intent(context, SplashActivity.class);

            switch (widgetError) {
                case "widget.error.not.logged.in":
                    if (AccountHelper.isFingerprintEnabled(context))
                        views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_not_logged_in_fingerprint));
                    else
                        views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_not_logged_in));
                    break;
                case "widget.error.no.connection":
                    // Null here means the error panel gets no click target below.
                    intent = null;
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_no_connection));
                    break;
                case "widget.error.no.mobile.number":
                    // Sends the user to the configure screen to pick a number for this widget.
                    intent = new Intent(context, TelekomWidgetFullConfigureActivity.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.setAction("action.edit.widget.number");
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_no_mobile_number));
                    break;
                default:
                    views.setTextViewText(R.id.w_full_tv_error_msg, context.getString(R.string.w_error_unknown));
            }

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Using the widget id as the request code keeps each widget's PendingIntent apart.
                // Intents that differ only in extras count as equal, so FLAG_UPDATE_CURRENT would
                // otherwise overwrite one widget's id with another's.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.w_full_ll_error, pendingIntent);
            } else
                views.setOnClickPendingIntent(R.id.w_full_ll_error, null);

        } else {
            views.setViewVisibility(R.id.w_full_ll_ok, View.VISIBLE);
            views.setViewVisibility(R.id.w_full_ll_error, View.GONE);

            // SET ADAPTER
            Intent adapterIntent = new Intent(context, WidgetService.class);
            adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Putting the intent's own URI in its data makes it differ per widget id, because
            // intent comparison ignores extras. Without it, widgets could be served by the same
            // list factory.
            adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.w_full_lv, adapterIntent);
        }

        // The refresh button sends the shared broadcast from getPendingSelfIntent, which carries
        // no widget id.
        views.setOnClickPendingIntent(R.id.w_full_ll_refresh, getPendingSelfIntent(context));

        // The profile area opens the configure screen for this widget in both the error and the
        // list state.
        Intent intent = new Intent(context, TelekomWidgetFullConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction("action.edit.widget.number");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_full_ll_profile, pendingIntent);

        views.setViewVisibility(R.id.w_full_ll_refresh_animated, View.GONE);
        views.setViewVisibility(R.id.w_full_ll_refresh_static, View.VISIBLE);

        // Tells the list to fetch its data again, so new usage stored for this id shows up.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_full_lv);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows the header and the spinning refresh icon while the chain runs. It sets no refresh
     * click, error panel or list adapter. Because updateAppWidget replaces the whole view set, the
     * refresh button has no click target until updateAppWidget draws again.
     */
    private static void updateWidgetRefreshing(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_telekom_full);

        views.setTextViewText(R.id.w_full_tv_time, WidgetHelper.getWidgetRefreshTime());
        views.setTextViewText(R.id.w_full_tv_phone_number, Utils.formatNumber(WidgetHelper.getSelectedMobileNumber(context, appWidgetId)));
        if (WidgetHelper.getPackageName(context, appWidgetId) != null)
            views.setTextViewText(R.id.w_full_tv_package_name, WidgetHelper.getPackageName(context, appWidgetId).toUpperCase());

        // Unlike in updateAppWidget, this profile intent has no action, so its PendingIntent is a
        // separate one from the action.edit.widget.number one.
        Intent intent = new Intent(context, TelekomWidgetFullConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_full_ll_profile, pendingIntent);

        views.setViewVisibility(R.id.w_full_ll_refresh_animated, View.VISIBLE);
        views.setViewVisibility(R.id.w_full_ll_refresh_static, View.GONE);

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.w_full_lv);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts first, so onUpdate and onDeleted still
        // run for them.
        super.onReceive(context, intent);
        if (REFRESH_CLICKED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Built from the runtime class name, so every instance of this provider is refreshed,
            // not only the one tapped.
            ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            onUpdate(context, appWidgetManager, appWidgetIds);
        } else if (ACTION_OPEN_APP_ACCOUNT.equals(intent.getAction())) {
            WidgetHelper.startSplashActivity(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Stored for the async callbacks, which receive only results and ids.
        this.context = context;
        this.appWidgetManager = appWidgetManager;

        for (int appWidgetId : appWidgetIds) {
            // Read before drawing the spinner; getWidgetData passes it on to the first request.
            String mobileNumber = WidgetHelper.getSelectedMobileNumber(context, appWidgetId);
            updateWidgetRefreshing(context, appWidgetManager, appWidgetId);
            // Clearing the mark lets a new sign-in restart this widget's chain once more in this
            // refresh.
            restartedAfterLogin.remove(appWidgetId);
            getWidgetData(context, appWidgetId, mobileNumber);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            WidgetHelper.deletePreferencesForWidget(context, id);
        }
    }

    /**
     * Request code 0 and no widget id make one shared broadcast for every widget, so any tap
     * refreshes all of them through onReceive.
     */
    protected static PendingIntent getPendingSelfIntent(Context context) {
        Intent intent = new Intent(context, TelekomWidgetFull.class);
        intent.setAction(REFRESH_CLICKED);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Starts the chain when username and password are stored with remember-me on, or when the app
     * is flagged as running. Otherwise it shows the not-logged-in error without sending any
     * request. Example: credentials stored but remember-me off and the app closed gives the error
     * straight away.
     */
    private void getWidgetData(Context context, int appWidgetId, String mobileNumber) {
        String username = AccountHelper.getUsername(context);
        String password = AccountHelper.getPassword(context);

        if (username != null && password != null && AccountHelper.isRememberMe(context))
            new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId).execute(new String[]{mobileNumber});
        else {
            if (WidgetHelper.getIsAppRunning(context))
                new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId).execute(new String[]{mobileNumber});
            else {
                WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    @Override
    public void responseWidgetConnection(int result, int step, String response, int appWidgetId, String mobileNumber) {
        // Checked first, so a missing number takes precedence over no connection.
        if (mobileNumber == null) {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.no.mobile.number");
            updateAppWidget(context, appWidgetManager, appWidgetId);
            return;
        }

        // Checked before the result, so any response received without a connection, even a 200,
        // is shown as no connection.
        if (!Common.isConnected(context)) {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.no.connection");
            updateAppWidget(context, appWidgetManager, appWidgetId);
            return;
        }

        // step names the request that answered, so each branch either continues the chain or ends
        // it.
        switch (step) {
            case GetWidgetDataTask.TYPE_MOBILE_USAGE:
                // DATA USAGE
                switch (result) {
                    // Clears any old error, stores the raw usage text and moves on to the service
                    // plan.
                    case 200:
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        WidgetHelper.saveMobileUsage(context, appWidgetId, response);
                        new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_SERVICE_PLAN, appWidgetId).execute(new String[]{mobileNumber});
                        break;
                    case 401:
                        // The error is saved before logging in again with the stored credentials.
                        // If login succeeds, Nadprijava runs and the chain restarts at step 0 (once
                        // per refresh); if not, the unknown error is shown.
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        new LoginTask(context, this, mobileNumber, appWidgetId).execute(new String[]{AccountHelper.getUsername(context), AccountHelper.getPassword(context)});
                        break;
                    // 403 shows the not-logged-in error at once, with no new sign-in.
                    case 403:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    // Any other code ends the refresh with the unknown error.
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                }
                break;
            case GetWidgetDataTask.TYPE_SERVICE_PLAN:
                // PACKAGE
                switch (result) {
                    case 200:
                        Common.log(response);
                        // Cleared before parsing; a bad body saves the unknown error again below.
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Both keys must be present; if either is missing, control falls
                            // through to the unknown error.
                            if (jsonObject.has("Name") && jsonObject.has("IsPrepaid")) {
                                String packageName = jsonObject.getString("Name");
                                boolean isPrepaid = jsonObject.getBoolean("IsPrepaid");
                                WidgetHelper.savePackageName(context, appWidgetId, packageName);
                                WidgetHelper.saveIsPrepaid(context, appWidgetId, isPrepaid);
                                // Only prepaid plans fetch a balance; other plans end the chain
                                // with a redraw.
                                if (isPrepaid)
                                    new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_PREPAID_BALANCE, appWidgetId).execute(new String[]{mobileNumber});
                                else
                                    updateAppWidget(context, appWidgetManager, appWidgetId);
                                // This break leaves the result switch, skipping the unknown-error
                                // lines after the try.
                                break;
                            }
                        } catch (Exception e) {
                            Common.exception(e);
                        }
                        // A body that does not parse or lacks a key ends the refresh with the
                        // unknown error.
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    // Same sign-in path as the usage step, but the restart begins again from
                    // mobile usage, not from this step.
                    case 401:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        new LoginTask(context, this, mobileNumber, appWidgetId).execute(new String[]{AccountHelper.getUsername(context), AccountHelper.getPassword(context)});
                        break;
                    case 403:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                }
                break;
            case GetWidgetDataTask.TYPE_PREPAID_BALANCE:
                // PREPAID BALANCE
                switch (result) {
                    case 200:
                        Common.log(response);
                        WidgetHelper.removeWidgetError(context, appWidgetId);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The whole response text is saved, not just the two checked fields.
                            if (jsonObject.has("Balance") && jsonObject.has("AccountExpirationDate")) {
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
                    // As for the plan step, a successful sign-in restarts the chain from mobile
                    // usage.
                    case 401:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        new LoginTask(context, this, mobileNumber, appWidgetId).execute(new String[]{AccountHelper.getUsername(context), AccountHelper.getPassword(context)});
                        break;
                    case 403:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.not.logged.in");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                        break;
                    default:
                        WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
                        updateAppWidget(context, appWidgetManager, appWidgetId);
                }
                break;
        }
    }

    @Override
    public void responseLoginWidget(int result, String mobileNumber, int appWidgetId) {
        // Result 0 continues to NadprijavaTask; any other value replaces the saved not-logged-in
        // error with the unknown one.
        if (result == 0)
            new NadprijavaTask(context, this, mobileNumber, appWidgetId).execute();
        else {
            WidgetHelper.saveWidgetError(context, appWidgetId, "widget.error.unknown");
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Set.add returns true only the first time for this id within a refresh. Example: a 401 leads
     * to sign-in and this callback, add returns true and usage is fetched again. A second 401 in
     * the same refresh reaches here, add returns false and the stored error is drawn.
     */
    @Override
    public void responseNadprijavaWidget(int result, String mobileNumber, int appWidgetId) {
        // The result is not checked. The chain restarts at step 0 once per refresh; when the new
        // session is rejected again, the not-logged-in error saved on the 401 is shown.
        if (restartedAfterLogin.add(appWidgetId))
            new GetWidgetDataTask(context, this, GetWidgetDataTask.TYPE_MOBILE_USAGE, appWidgetId).execute(new String[]{mobileNumber});
        else
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }
}
