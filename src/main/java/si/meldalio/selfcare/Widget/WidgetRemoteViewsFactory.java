/*
 * Builds the rows of an Android home-screen widget's list from a JSON usage snapshot stored for
 * one widget id. updateWidgetListView parses that snapshot into a WidgetData and copies its
 * service plans; it runs from onCreate and again on every onDataSetChanged. The host then asks
 * getCount and getViewAt for each row. Row 0 is a summary: the prepaid balance and expiry, or the
 * postpaid total with up to three cost lines. Each later row shows one service plan, in a prepaid
 * or postpaid layout chosen by the stored prepaid flag. Every row inflates the same layout and
 * hides the sections it does not use.
 */
package si.meldalio.selfcare.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Locale;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.WidgetHelper;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.Widget.Model.BaseObject;
import si.meldalio.selfcare.Widget.Model.PrepaidBalance;
import si.meldalio.selfcare.Widget.Model.ServicePlanObject;
import si.meldalio.selfcare.Widget.Model.WidgetData;

public class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Widget whose stored data is read; AppWidgetManager.INVALID_APPWIDGET_ID when the intent
     * carried no id.
     */
    private int appWidgetId;
    /**
     * Last parsed snapshot, replaced only when non-empty JSON is found, so an empty read keeps the
     * previous data on screen.
     */
    private WidgetData widgetData;
    /**
     * Chooses the prepaid or postpaid cell layout in getViewAt; refreshed together with
     * widgetData.
     */
    private boolean isPrepaid;
    /**
     * Plan list behind getCount; it is cleared and refilled from widgetData on each refresh, so it
     * holds the same plans in the same order that getViewAt reads.
     */
    private ArrayList<ServicePlanObject> servicePlanArr = new ArrayList<>();

    public WidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // The id comes from the intent the host passes to WidgetService, which is what ties this
        // factory to one widget's stored data.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Common.log("WidgetRemoteViewsFactory");
    }

    /**
     * Reloads the cached JSON for this widget, parses it into a fresh WidgetData and copies its
     * plans for counting. It must run before any getCount or getViewAt call reads the lists.
     */
    private void updateWidgetListView() {
        String json = WidgetHelper.getMobileUsage(context, appWidgetId);
        // With no stored JSON, nothing is touched, and the previous rows stay as they were.
        if (json != null && !json.isEmpty()) {
            widgetData = new WidgetData();
            WidgetHelper.createWidgetObject(json, widgetData);
            isPrepaid = WidgetHelper.getIsPrepaid(context, appWidgetId);
            // Clearing before addAll stops plans from an earlier refresh from piling up as
            // duplicates.
            servicePlanArr.clear();
            servicePlanArr.addAll(widgetData.servicePlanArr);
        }
    }

    @Override
    public int getCount() {
        // One summary row plus one row per plan, so three plans give four rows, and an empty plan
        // list still gives the summary row.
        return servicePlanArr.size() + 1;
    }

    @Override
    public RemoteViews getViewAt(int index) {
        // Every row uses one layout holding all three sections (summary, postpaid, prepaid); the
        // update methods show one section and hide the other two.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_telekom_full_element_data);

        if(index==0){ // always case for first row
            updateFirstRow(row);
        }else{ // for cell all elements
            // Row 1 maps to plan 0, because row 0 is taken by the summary.
            ServicePlanObject servicePlanObject = widgetData.servicePlanArr.get(index-1);
            if (isPrepaid) {
                updateCellsPrepaid(row, servicePlanObject, index);
            } else {
                updateCellsPostpaid(row,servicePlanObject);
            }
        }
        return row;
    }

    /**
     * Fills the summary row. Errors are caught and logged, so a failure leaves the row only partly
     * filled instead of breaking the list.
     */
    private void updateFirstRow(RemoteViews row) {
        try {
            row.setViewVisibility(R.id.w_full_data_ll_row_data, View.VISIBLE);
            row.setViewVisibility(R.id.w_full_data_ll_row_postpaid, View.GONE);
            row.setViewVisibility(R.id.w_full_data_ll_row_prepaid, View.GONE);

            // Read fresh from WidgetHelper into a local that hides the field of the same name, so
            // the summary follows the stored flag even if it changed after the last refresh.
            boolean isPrepaid = WidgetHelper.getIsPrepaid(context, appWidgetId);
            if(isPrepaid) { //prepaid
                PrepaidBalance prepaidBalance = WidgetHelper.getPrepaidBalance(context, appWidgetId);
                row.setTextViewText(R.id.w_full_data_tv_current_consumption, context.getString(R.string.w_full_element_status));

                String fullValue;
                // The balance is formatted with the device locale, so the decimal separator is
                // either a point or a comma. For example, 15.7 gives "15.70" or "15,70", and the
                // split puts "15" and "70" into the large and small text views.
                fullValue = String.format(Locale.getDefault(), "%.2f", prepaidBalance.getBalance());
                // When there is no point, the separator is taken to be a comma.
                if(fullValue.contains(".")){
                    String beforePoint = fullValue.split("\\.")[0];
                    String afterPoint = fullValue.split("\\.")[1];
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_value, beforePoint);
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_decimal_value, afterPoint);
                }else{
                    String beforeComma = fullValue.split("\\,")[0];
                    String afterComma = fullValue.split("\\,")[1];
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_value, beforeComma);
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_decimal_value, afterComma);
                }

                // Parameter one's label and middle value show the expiry date; its right-hand
                // value view is hidden again below.
                row.setViewVisibility(R.id.w_full_data_tv_param_one, View.VISIBLE);
                row.setViewVisibility(R.id.w_full_data_tv_param_one_value, View.VISIBLE);
                row.setViewVisibility(R.id.w_full_data_tv_param_one_middle_value, View.VISIBLE);

                row.setViewVisibility(R.id.w_full_data_tv_param_two, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_two_value, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_three, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_three_value, View.GONE);

                row.setTextViewText(R.id.w_full_data_tv_param_one, context.getString(R.string.w_full_element_prepaid_expire_label));
                row.setTextViewText(R.id.w_full_data_tv_param_one_middle_value, WidgetHelper.getPrepaidDate(prepaidBalance.getAccountExpirationDate()));
                row.setViewVisibility(R.id.w_full_data_tv_param_one_value, View.GONE);

            }else{ // postpaid
                row.setTextViewText(R.id.w_full_data_tv_current_consumption, context.getString(R.string.w_full_element_total_used));
                // The postpaid total is the sum of every base entry. For example, 12.5 and 3.25
                // give 15.75, shown as "15" and "75".
                double fullFloat=0;
                 for (BaseObject baseObject : widgetData.baseArr) {
                     fullFloat += baseObject.getValue();
                 }

                String fullValue;
                fullValue = String.format(Locale.getDefault(), "%.2f", fullFloat);
                Common.log("fullValue:"+fullValue);
                if(fullValue.contains(".")){
                    String beforePoint = fullValue.split("\\.")[0];
                    String afterPoint = fullValue.split("\\.")[1];
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_value, beforePoint);
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_decimal_value, afterPoint);
                }else{
                    String beforeComma = fullValue.split("\\,")[0];
                    String afterComma = fullValue.split("\\,")[1];
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_value, beforeComma);
                    row.setTextViewText(R.id.w_full_data_tv_current_consumption_decimal_value, afterComma);
                }

                // All three parameter lines are hidden first, and the loop below shows only as
                // many as there are base entries.
                row.setViewVisibility(R.id.w_full_data_tv_param_one, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_two, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_three, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_one_value, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_one_middle_value, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_two_value, View.GONE);
                row.setViewVisibility(R.id.w_full_data_tv_param_three_value, View.GONE);

                // The loop index chooses the slot: entry 0 fills parameter one, entry 1 parameter
                // two, entry 2 parameter three.
                for (int i = 0; i< widgetData.baseArr.size(); i++) {
                    BaseObject baseObject = widgetData.baseArr.get(i);

                    switch (i) {
                        case 0:
                            row.setViewVisibility(R.id.w_full_data_tv_param_one, View.VISIBLE);
                            row.setViewVisibility(R.id.w_full_data_tv_param_one_value, View.VISIBLE);
                            // Each value is forced to a comma separator whatever the locale and is
                            // shown as euros. For example, 12.5 becomes "12,50 €".
                            String valueOne = String.format(Locale.getDefault(), "%.2f", baseObject.getValue());
                            valueOne = valueOne.replace(".", ",");
                            row.setTextViewText(R.id.w_full_data_tv_param_one, baseObject.getTitle() + ":");
                            row.setTextViewText(R.id.w_full_data_tv_param_one_value, valueOne + " €");
                            break;
                        case 1:
                            row.setViewVisibility(R.id.w_full_data_tv_param_two, View.VISIBLE);
                            row.setViewVisibility(R.id.w_full_data_tv_param_two_value, View.VISIBLE);
                            String valueTwo = String.format(Locale.getDefault(), "%.2f", baseObject.getValue());
                            valueTwo = valueTwo.replace(".", ",");
                            row.setTextViewText(R.id.w_full_data_tv_param_two, baseObject.getTitle() + ":");
                            row.setTextViewText(R.id.w_full_data_tv_param_two_value, valueTwo + " €");
                            break;
                        case 2:
                            row.setViewVisibility(R.id.w_full_data_tv_param_three, View.VISIBLE);
                            row.setViewVisibility(R.id.w_full_data_tv_param_three_value, View.VISIBLE);
                            String valueThree = String.format(Locale.getDefault(), "%.2f", baseObject.getValue());
                            valueThree = valueThree.replace(".", ",");
                            row.setTextViewText(R.id.w_full_data_tv_param_three, baseObject.getTitle() + ":");
                            row.setTextViewText(R.id.w_full_data_tv_param_three_value, valueThree + " €");
                            break;
                        default:
                            // only the first three entries are shown
                            break;
                    }
                }
            }

        }catch (Exception e){
            // Exceptions are only logged, and the partly filled row is still returned by
            // getViewAt.
            Common.exception(e);
        }
    }

    /**
     * Fills a postpaid plan row with the amount used, the amount left, the total, the unit and a
     * two-layer progress bar.
     */
    private void updateCellsPostpaid(RemoteViews row, ServicePlanObject servicePlanObject) {
        try {
            row.setViewVisibility(R.id.w_full_data_ll_row_data, View.GONE);
            row.setViewVisibility(R.id.w_full_data_ll_row_postpaid, View.VISIBLE);
            row.setViewVisibility(R.id.w_full_data_ll_row_prepaid, View.GONE);

            row.setTextViewText(R.id.w_full_data_tv_data_one, servicePlanObject.getTitlePostpaid().toUpperCase());
            // Used is total minus available, truncated to an integer. For example, 10.0 − 2.7 =
            // 7.3, shown as "7" plus the unit.
            String used = ((int) (servicePlanObject.getTotal() - servicePlanObject.getAvailable())) + " " + servicePlanObject.getUnit();
            // Plans with this service id replace the "used" line with the title and available
            // amount of the nested plan object, written as coloured HTML, and the value view is
            // cleared.
            if(servicePlanObject.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)){
                row.setTextViewText(R.id.w_full_data_tv_data_two, Html.fromHtml("<font color=\"#7B7B7B\">"+servicePlanObject.servicePlanObjectZakupiSkupnoEU.getTitlePostpaid()+": </font><font color=\"#212121\">"+((int)servicePlanObject.servicePlanObjectZakupiSkupnoEU.getAvailable())+" "+servicePlanObject.servicePlanObjectZakupiSkupnoEU.getUnit()+"<font>"));
                row.setTextViewText(R.id.w_full_data_tv_data_two_value, "");
                Common.log("-pp1");
            }else{
                row.setTextViewText(R.id.w_full_data_tv_data_two, context.getString(R.string.w_full_element_used));
                row.setTextViewText(R.id.w_full_data_tv_data_two_value, used);
                Common.log("-pp2");
            }

            // Available and total are truncated to integers for display.
            row.setTextViewText(R.id.w_full_data_tv_data_three_value, ""+((int)servicePlanObject.getAvailable()));
            row.setTextViewText(R.id.w_full_data_tv_data_four_value, "" + ((int)servicePlanObject.getTotal()));
            row.setTextViewText(R.id.w_full_data_tv_data_four_unit, " " + servicePlanObject.getUnit());

            // Share still available, from 0 to 1. A zero total has nothing used, so its share is 1.
            double percentage = servicePlanObject.getTotal() > 0 ? servicePlanObject.getAvailable() / servicePlanObject.getTotal() : 1;
            // The bars use a 0–100 scale with 80 as full width, so this is the used share scaled
            // to 80. For example, 5 of 10 left gives 0.5, then 80 − 40 = 40. With 1 of 10 left it
            // gives 80 − 8 = 72.
            int percentageOfMax = (int) (80.0 * percentage);
            percentageOfMax = 80 - percentageOfMax;

            // More than 20 % left shows the blue bar, and 20 % or less shows the red one. For
            // example, 2 of 10 left is exactly 0.2 and goes red. The coloured bar is always set to
            // 80.
            if(percentage>0.2) { // blue
                row.setViewVisibility(R.id.w_full_data_pb_blue, View.VISIBLE);
                row.setViewVisibility(R.id.w_full_data_pb_red, View.GONE);
                row.setProgressBar(R.id.w_full_data_pb_blue, 100, 80, false);
            }else{ // red
                row.setViewVisibility(R.id.w_full_data_pb_blue, View.GONE);
                row.setViewVisibility(R.id.w_full_data_pb_red, View.VISIBLE);
                row.setProgressBar(R.id.w_full_data_pb_red, 100, 80, false);
            }
            // The gray and smooth bars are drawn at the used amount, layered over the coloured bar
            // at full width.
            row.setProgressBar(R.id.w_full_data_pb_gray, 100, percentageOfMax, false);
            row.setProgressBar(R.id.w_full_data_pb_smooth, 100, percentageOfMax, false);
        }catch (Exception e){
            Common.exception(e);
        }
    }

    /**
     * Fills a prepaid plan row with its title, validity date, the amount available (or an infinity
     * mark) and its unit. cellNumber is not read.
     */
    private void updateCellsPrepaid(RemoteViews row, ServicePlanObject servicePlanObject, int cellNumber) {
        try {
            row.setViewVisibility(R.id.w_full_data_ll_row_data, View.GONE);
            row.setViewVisibility(R.id.w_full_data_ll_row_postpaid, View.GONE);
            row.setViewVisibility(R.id.w_full_data_ll_row_prepaid, View.VISIBLE);
            // The right container and infinity image are reset on every call because the host can
            // reuse RemoteViews rows.
            row.setViewVisibility(R.id.w_full_data_ll_right_container_prepaid, View.VISIBLE);
            row.setViewVisibility(R.id.w_full_data_img_infinity, View.GONE);

            row.setTextViewText(R.id.w_full_data_tv_data_one_prepaid, servicePlanObject.getTitlePrepaid().toUpperCase());

            row.setTextViewText(R.id.w_full_data_tv_data_two_value_prepaid, WidgetHelper.getPrepaidDate(servicePlanObject.getValidTo()));

            // An unlimited plan shows the infinity image. INVISIBLE keeps the space of the right
            // container while hiding its contents.
            if(servicePlanObject.isInfinity()){ // infinity
                row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_small,View.VISIBLE);
                row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_big, View.GONE);
                row.setViewVisibility(R.id.w_full_data_ll_right_container_prepaid, View.INVISIBLE);
                row.setViewVisibility(R.id.w_full_data_img_infinity,View.VISIBLE);
            }else{
                String amount = ((int)servicePlanObject.getAvailable())+"";
                // Amounts of up to four digits go into the small-text view and longer ones into
                // the big-text view. For example, 9999 is small and 12345 is big.
                if(amount.length()<=4){
                    row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_small,View.VISIBLE);
                    row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_big, View.GONE);
                    row.setTextViewText(R.id.w_full_data_tv_data_three_value_prepaid_small, amount);
                }else{
                    row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_small,View.GONE);
                    row.setViewVisibility(R.id.w_full_data_tv_data_three_value_prepaid_big, View.VISIBLE);
                    row.setTextViewText(R.id.w_full_data_tv_data_three_value_prepaid_big, amount);
                }
            }

            // Same service-id special case as in the postpaid rows: an extra line shows the nested
            // plan's prepaid title and available amount.
            if(servicePlanObject.getServiceId().equals(WidgetConstant.SERVICE_ID_ZAKUPI_SKUPNO)){

                row.setViewVisibility(R.id.w_full_data_tv_data_special_case_prepaid,View.VISIBLE);
                row.setTextViewText(R.id.w_full_data_tv_data_special_case_prepaid,
                        Html.fromHtml("<font color=\"#7B7B7B\">"+servicePlanObject.servicePlanObjectZakupiSkupnoEU.getTitlePrepaid()+": </font><font color=\"#212121\">"+((int)servicePlanObject.servicePlanObjectZakupiSkupnoEU.getAvailable())+" "+servicePlanObject.servicePlanObjectZakupiSkupnoEU.getUnit()+"</font>"));
            }else{
                row.setViewVisibility(R.id.w_full_data_tv_data_special_case_prepaid,View.GONE);
            }

            row.setTextViewText(R.id.w_full_data_tv_data_four_unit_prepaid, " " + servicePlanObject.getUnit());

        }catch (Exception e){
            // Like the other row builders, errors are logged and swallowed.
            Common.exception(e);
        }
    }

    @Override
    public void onCreate() {
        Common.log("onCreate");
        // The data is loaded once when the factory is created, before the host first asks for the
        // count.
        updateWidgetListView();
    }

    @Override
    public void onDataSetChanged() {
        Common.log("onDataSetChanged");
        // Called when the widget's list data is reported as changed; it reloads the stored JSON so
        // the next getCount and getViewAt calls see new data.
        updateWidgetListView();
    }

    @Override
    public void onDestroy() {
        Common.log("onDestroy");
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so one view type is enough.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions. Because hasStableIds is false, the host does not rely on them across
        // data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
