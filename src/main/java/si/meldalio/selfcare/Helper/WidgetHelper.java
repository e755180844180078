/*
 * Keeps per-widget state in one private SharedPreferences file, parses the widget's JSON into
 * model objects, formats dates for display and asks both widget providers to redraw. Every
 * per-widget key is a base name, a hyphen and the app widget id, so widget 42 stores its usage
 * under "mobileUsage-42"; the app-running flag is the only key without an id. The public save and
 * get methods all go through two private savePreferences overloads and two private getters, which
 * skip writes of null and fall back to null or false on reads. deletePreferencesForWidget removes
 * the seven id-suffixed keys when a widget goes away, and createWidgetObject fills a WidgetData
 * the caller supplies.
 */
package si.meldalio.selfcare.Helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import si.meldalio.selfcare.Activity.SplashActivity;
import si.meldalio.selfcare.Widget.Model.BaseObject;
import si.meldalio.selfcare.Widget.Model.PrepaidBalance;
import si.meldalio.selfcare.Widget.Model.RoamingDataLimitObject;
import si.meldalio.selfcare.Widget.Model.ServicePlanObject;
import si.meldalio.selfcare.Widget.Model.WidgetData;
import si.meldalio.selfcare.Widget.TelekomWidgetFull;
import si.meldalio.selfcare.Widget.TelekomWidgetSmall;
import si.meldalio.selfcare.Widget.WidgetConstant;

/**
 * Static-only utility with no instance state; everything it remembers lives in the PREFS_NAME
 * preferences file, so it is shared by all callers in the process.
 */
public class WidgetHelper {
    // private static variables
    private static final String PREFS_NAME = "SharedPrefs";

    /*
    * key to save selected phone number
    * */
    private static final String KEY_SELECTED_PHONE_NUMBER = "selectedMobileNumber";

    /*
    * key to save usage data for current selected phone number
    * */
    private static final String KEY_MOBILE_USAGE = "mobileUsage";

    /*
    * key to save prepaid balance data for current selected phone number
    * */
    private static final String KEY_PREPAID_BALANCE = "prepaidBalance";

    /*
    * key to save widget error state for current selected phone number
    * */
    private static final String KEY_WIDGET_ERROR = "widgetError";

    // key to save package name data for current selected phone number
    private static final String KEY_WIDGET_PACKAGE_NAME = "packageName";

    // key to remember if the widget phone is prepaid or not
    private static final String KEY_WIDGET_IS_PREPAID = "widgetPrepaid";

    // key to remember the selected plan in small widget
    private static final String KEY_WIDGET_SMALL_PLAN = "widgetSmallPlanName";

    // key to remember if the application is running
    private static final String KEY_IS_APP_RUNNING = "widgetAppRuning";

    /**
     * The NEW_TASK flag lets this be started from a non-activity context such as a widget
     * provider, and CLEAR_TASK drops whatever activities were already open. A failure to start is
     * passed to Common.exception and not rethrown, so callers get no sign of it.
     */
    public static void startSplashActivity(Context context) {
        try {
            Intent intent = new Intent(context, SplashActivity.class);
            /*
            * start in a new task and clear any existing task,
            * so the splash activity becomes the root activity of the application
            * */
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Broadcasts a custom refresh action to each provider class; a null context returns without
     * sending anything.
     */
    public static void refreshWidgets(Context context) {
        if(context == null) {
            return;
        }
        Intent intentUpdateFull = new Intent(context, TelekomWidgetFull.class);
        intentUpdateFull.setAction("si.meldalio.selfcare.open_app_account.widget.full.refresh");
        Intent intentUpdateSmall = new Intent(context, TelekomWidgetSmall.class);
        intentUpdateSmall.setAction("si.meldalio.selfcare.open_app_account.widget.small.refresh");
        try {
            // Both PendingIntents use request code 0, but their intents differ in component and
            // action, so they do not replace each other. If the first send throws
            // CanceledException the second is skipped.
            PendingIntent pendingUpdateFull = PendingIntent.getBroadcast(context, 0, intentUpdateFull, 0);
            pendingUpdateFull.send();
            PendingIntent pendingUpdateSmall = PendingIntent.getBroadcast(context, 0, intentUpdateSmall, 0);
            pendingUpdateSmall.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null mobileUsageData is ignored by savePreferences, so the previously stored usage for
     * this widget stays in place.
     */
    public static void saveMobileUsage(
            Context context,
            int mAppWidgetId,
            String mobileUsageData) {
        // save mobile usage to shared preferences
        savePreferences(
                context,
                KEY_MOBILE_USAGE + "-" + mAppWidgetId,
                mobileUsageData);
    }

    public static String getMobileUsage(Context context, int mAppWidgetId) {
        return getPreferencesString(context, KEY_MOBILE_USAGE + "-" + mAppWidgetId);
    }

    /**
     * Passing null does not clear the number; the old value remains until
     * deletePreferencesForWidget runs.
     */
    public static void saveSelectedMobileNumber(
            Context context,
            int mAppWidgetId,
            String selectedPhoneNumber) {
        savePreferences(
                context,
                KEY_SELECTED_PHONE_NUMBER + "-" + mAppWidgetId,
                selectedPhoneNumber);
    }

    /**
     * Returns null both when nothing was saved and when context is null.
     */
    public static String getSelectedMobileNumber(Context context, int mAppWidgetId) {
        return getPreferencesString(context, KEY_SELECTED_PHONE_NUMBER + "-" + mAppWidgetId);
    }

    public static void savePackageName(
            Context context,
            int mAppWidgetId,
            String packageName) {
        savePreferences(
                context,
                KEY_WIDGET_PACKAGE_NAME + "-" + mAppWidgetId,
                packageName);
    }

    public static String getPackageName(Context context, int mAppWidgetId) {
        return getPreferencesString(context, KEY_WIDGET_PACKAGE_NAME + "-" + mAppWidgetId);
    }

    /**
     * The primitive is boxed into the Boolean overload of savePreferences, so it is never skipped
     * as null.
     */
    public static void saveIsPrepaid(
            Context context,
            int mAppWidgetId,
            boolean isPrepaid) {
        savePreferences(
                context,
                KEY_WIDGET_IS_PREPAID + "-" + mAppWidgetId,
                isPrepaid);
    }

    /**
     * A missing key reads as false, so a widget whose prepaid flag was never saved looks the same
     * as a postpaid one.
     */
    public static boolean getIsPrepaid(Context context, int mAppWidgetId) {
        return getPreferencesBoolean(
                context,
                KEY_WIDGET_IS_PREPAID + "-" + mAppWidgetId);
    }

    /**
     * There is no matching string getter; getPrepaidBalance reads this key back and parses it as
     * JSON.
     */
    public static void savePrepaidBalance(
            Context context,
            int mAppWidgetId,
            String balance) {
        // save prepaidBalance JSON as string to shared preferences
        savePreferences(
                context,
                KEY_PREPAID_BALANCE +"-" + mAppWidgetId,
                balance);
    }

    public static String getWidgetError(Context context, int mAppWidgetId) {
        return getPreferencesString(context, KEY_WIDGET_ERROR + "-" + mAppWidgetId);
    }

    public static void saveWidgetError(Context context, int mAppWidgetId, String error) {
        savePreferences(context, KEY_WIDGET_ERROR + "-" + mAppWidgetId, error);
    }

    /**
     * Unlike the save and get helpers, this has no null check on context, so a null context throws
     * here.
     */
    public static void removeWidgetError(Context context, int mAppWidgetId) {
        String keyWidgetError = KEY_WIDGET_ERROR + "-" + mAppWidgetId;
        /**
         * Save shared preferences
         */
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(keyWidgetError);
        /**
         * Commit changes
         */
        editor.apply();
    }

    public static String getWidgetSmallPlanSelected(Context context, int mAppWidgetId) {
        return getPreferencesString(context, KEY_WIDGET_SMALL_PLAN + "-" + mAppWidgetId);
    }

    public static void saveWidgetSmallPlanSelected(Context context, int mAppWidgetId, String planName) {
        savePreferences(context, KEY_WIDGET_SMALL_PLAN + "-" + mAppWidgetId, planName);
    }

    /**
     * Global flag shared by all widgets, and kept by deletePreferencesForWidget.
     */
    public static boolean getIsAppRunning(Context context) {
        return getPreferencesBoolean(context, KEY_IS_APP_RUNNING);
    }

    public static void saveIsAppRunning(Context context, boolean isAppRunning) {
        savePreferences(context, KEY_IS_APP_RUNNING, isAppRunning);
    }

    /**
     * Writes go through apply(), which updates the in-memory preferences at once and writes to
     * disk in the background. Because a null value returns early, this cannot remove a key;
     * removal goes through removeWidgetError or deletePreferencesForWidget.
     */
    private static void savePreferences(Context context, String key, String value) {
        if(context == null || value == null) {
            return;
        }
        try {
            /*
            * Save shared preferences
            * */
            SharedPreferences sharedPref =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            /*
            * Commit changes
            * */
            editor.apply();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Same flow as the String overload but stores with putBoolean; a key written here must be read
     * with getPreferencesBoolean.
     */
    private static void savePreferences(Context context, String key, Boolean value) {
        if(context == null || value == null) {
            return;
        }
        try {
            /*
            * Save shared preferences
            * */
            SharedPreferences sharedPref =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            /*
            * Commit changes
            * */
            editor.apply();
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    private static String getPreferencesString(Context context, String key) {
        if(context == null) {
            return null;
        }
        try {
            SharedPreferences sharedPref =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // If the key holds a non-string value, SharedPreferences throws ClassCastException,
            // which is caught below and turned into null.
            return sharedPref.getString(key, null);
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }
    }

    /**
     * Returns false for a null context, a missing key or any exception; callers unbox the result
     * into a primitive boolean.
     */
    private static Boolean getPreferencesBoolean(Context context, String key) {
        try {
            if(context == null) {
                return false;
            }
            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sharedPref.getBoolean(key, false);
        } catch (Exception e) {
            Common.exception(e);
            return false;
        }
    }

    /**
     * All seven removals share one editor and one apply(), so they land together; removing a key
     * that was never saved is harmless. Context is not null-checked here.
     */
    public static void deletePreferencesForWidget(Context context, int mAppWidgetId) {
        String keys[] = new String[7];
        keys[0] = KEY_MOBILE_USAGE + "-" + mAppWidgetId;
        keys[1] = KEY_SELECTED_PHONE_NUMBER + "-" + mAppWidgetId;
        keys[2] = KEY_WIDGET_PACKAGE_NAME + "-" + mAppWidgetId;
        keys[3] = KEY_WIDGET_IS_PREPAID + "-" + mAppWidgetId;
        keys[4] = KEY_PREPAID_BALANCE +"-" + mAppWidgetId;
        keys[5] = KEY_WIDGET_ERROR +"-" + mAppWidgetId;
        keys[6] = KEY_WIDGET_SMALL_PLAN + "-" + mAppWidgetId;

        /**
         * Save shared preferences
         */
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        for(String key : keys) {
            editor.remove(key);
        }

        /**
         * Commit changes
         */
        editor.apply();
    }

    /**
     * The input is logged, then parsed as UTC with a literal Z, so a string without that exact
     * shape throws and the method returns an empty string. Day and month come out unpadded, so day
     * 5 of month 3 prints as 5.3 followed by the year.
     */
    public static String getPrepaidDate(String ISODateOrigin) {
        try {
            Common.log("date:" + ISODateOrigin);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = f.parse(ISODateOrigin);
            // No time zone is set on this formatter, so it uses the device zone; a late-evening
            // UTC time can come out as the next day in a zone ahead of UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("d.M.yyyy");
            return formatter.format(d);
        } catch(Exception ex) {
            Common.exception(ex);
            return "";
        }
    }

    /**
     * Objects are appended to wd's existing lists, which are not cleared first, so parsing into
     * the same WidgetData twice duplicates entries. Every section and field is optional. A single
     * catch covers the whole method, so an error stops parsing at that point but keeps whatever
     * was already added.
     */
    public static void createWidgetObject(String jsonString, WidgetData wd) {
        try {
            JSONObject jobj = new JSONObject(jsonString);

            if (jobj.has("Base")) {
                JSONArray ja = jobj.getJSONArray("Base");
                // Fields missing from an element are left at the model's defaults; a value that
                // cannot be read as the expected type throws and ends the whole parse.
                for (int i = 0; i < ja.length(); i++) {
                    BaseObject bo = new BaseObject();
                    JSONObject jtmp = ja.getJSONObject(i);

                    if (jtmp.has("Title"))
                        bo.setTitle(jtmp.getString("Title"));
                    if (jtmp.has("Value"))
                        bo.setValue(jtmp.getDouble("Value"));
                    if (jtmp.has("Limit"))
                        bo.setLimit(jtmp.getDouble("Limit"));
                    if (jtmp.has("Tooltip"))
                        bo.setTooltip(jtmp.getString("Tooltip"));
                    wd.baseArr.add(bo);

                }
            }

            if (jobj.has("ServicePlan")) {
                JSONArray ja = jobj.getJSONArray("ServicePlan");
                for (int i = 0; i < ja.length(); i++) {
                    ServicePlanObject sbo = new ServicePlanObject();
                    JSONObject jtmp = ja.getJSONObject(i);

                    if (jtmp.has("ServiceId"))
                        sbo.setServiceId(jtmp.getString("ServiceId"));
                    if (jtmp.has("Title"))
                        sbo.setTitle(jtmp.getString("Title"));
                    // Total can arrive as a JSON string or as a number, so its runtime type is
                    // checked before reading.
                    if (jtmp.has("Total")) {
                        if(jtmp.get("Total") instanceof String) {
                            String total = jtmp.getString("Total");
                            if(total != null && total.equals("Infinity")) {
                                sbo.setInfinity(true);
                                Common.log("continue:" + sbo.getTitle());
                                // An "Infinity" total marks the plan, which is then read on and
                                // added like any other. A Total string other than "Infinity" sets
                                // nothing and the plan is still added.
                            }
                        } else {
                            // A Total that is neither a string nor readable as a number, such as a
                            // boolean, makes getDouble throw and aborts the rest of the parse.
                            sbo.setTotal(jtmp.getDouble("Total"));
                        }
                    }
                    if (jtmp.has("Available"))
                        sbo.setAvailable(jtmp.getDouble("Available"));
                    if (jtmp.has("Unit"))
                        sbo.setUnit(jtmp.getString("Unit"));
                    if (jtmp.has("ValidTo"))
                        sbo.setValidTo(jtmp.getString("ValidTo"));
                    if (jtmp.has("ToolTip"))
                        sbo.setToolTip(jtmp.getString("ToolTip"));

                    wd.servicePlanArr.add(sbo);
                }
            }

            // An explicit JSON null is skipped, leaving wd.roamingDataLimitObject as it was;
            // otherwise it is replaced.
            if (jobj.has("RoamingDataLimit") && !jobj.isNull("RoamingDataLimit")) {
                RoamingDataLimitObject roa = new RoamingDataLimitObject();
                JSONObject jtmp = jobj.getJSONObject("RoamingDataLimit");

                if (jtmp.has("Title"))
                    roa.setTitle(jtmp.getString("Title"));
                if (jtmp.has("Value"))
                    roa.setValue(jtmp.getDouble("Value"));
                if (jtmp.has("Limit"))
                    roa.setLimit(jtmp.getDouble("Limit"));
                if (jtmp.has("Tooltip"))
                    roa.setTooltip(jtmp.getString("Tooltip"));
                wd.roamingDataLimitObject = roa;
            }

            // Only the first plan whose id matches SERVICE_ID_ZAKUPI_SKUPNO receives the paired
            // plan; any later matches stay unpaired.
            ServicePlanObject spoSKEU = null;
            for(ServicePlanObject spo : wd.servicePlanArr) {
                if(spo.getServiceId() != null && spo.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)) {
                    spoSKEU = spo;
                    break;
                }
            }
            if(spoSKEU != null) {
                /*find the service plan with service id 1538 and attach it to the 1539 service plan*/
                Iterator<ServicePlanObject> iterator = wd.servicePlanArr.iterator();
                ServicePlanObject spoEU;
                // Scans for the first plan with the EU id; if the list runs out first, the method
                // returns with the list unchanged and nothing attached.
                do {
                    if(!iterator.hasNext()) {
                        return;
                    }
                    spoEU = iterator.next();
                } while(spoEU.getServiceId() == null || !spoEU.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO_EU));
                // The removal happens after the iterator is no longer used, so it does not trigger
                // a ConcurrentModificationException.
                spoSKEU.servicePlanObjectZakupiSkupnoEU = spoEU;
                /*since we used that service plan object --> remove from main plans array*/
                wd.servicePlanArr.remove(spoEU);
            }
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Formats the current time as a 24-hour hour and minute in the device zone and locale, so a
     * quarter past two in the afternoon gives "14:15".
     */
    public static String getWidgetRefreshTime() {
        try {
            Date currentTime = new Date();
            DateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
            df.setTimeZone(TimeZone.getDefault());
            String date = df.format(currentTime);
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Never returns null: a null context, a missing key or bad JSON all yield a PrepaidBalance
     * with the model's defaults.
     */
    public static PrepaidBalance getPrepaidBalance(Context context, int mAppWidgetId) {
        PrepaidBalance pb = new PrepaidBalance();
        if(context == null) {
            return pb;
        }
        try {
            String key = KEY_PREPAID_BALANCE +"-" + mAppWidgetId;

            SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String prepaidBalanceString = sharedPref.getString(key, null);

            if(prepaidBalanceString == null) {
                return pb;
            }

            // Fields are set one by one, so if a later field fails to parse, the ones set before
            // it are kept in the returned object.
            JSONObject jo = new JSONObject(prepaidBalanceString);
            if(jo.has("Balance")) {
                pb.setBalance(jo.getDouble("Balance"));
            }
            if(jo.has("AccountExpirationDate")) {
                pb.setAccountExpirationDate(jo.getString("AccountExpirationDate"));
            }
            if(jo.has("CanExtendValidity")) {
                pb.setCanExtendValidity(jo.getBoolean("CanExtendValidity"));
            }

        } catch(Exception ex) {
            Common.exception(ex);
        }
        return pb;
    }
}
