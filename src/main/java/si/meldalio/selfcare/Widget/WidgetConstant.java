/*
 * Shared string keys for the widget code: service ids and titles, request endpoints, error keys,
 * an intent action and the ids that stand for a row's first plan entry.
 */
package si.meldalio.selfcare.Widget;

public class WidgetConstant {

    /**
     * Service ids that can be matched against a plan's service id.
     */
    public static final String SERVICE_ID_ZAKUPI_SKUPNO_EU = "1538";
    public static final String SERVICE_ID_ZAKUPI_SKUPNO = "1539";
    public static final String TITLE_ZAKUPI_SKUPNO_EU =  "Brezpla\u010dno v EU na voljo \u0161e";
    public static final String TITLE_ZAKUPI_SKUPNO_EU_SHORT =  "V EU \u0161e";

    public static final String TITLE_ZAKUPI_SKUPNO = "Mobilni internet v SLO ali EU";

    /**
     * Base addresses for the usage, prepaid balance and service plan requests.
     */
    public static final String URL_MOBILE_USAGE = "https://portal.example/api/mobile/usage/";
    public static final String URL_PREPAID_BALANCE = "https://portal.example/api/mobile/prepaid/balance/";
    public static final String URL_SERVICE_PLAN = "https://portal.example/api/mobile/serviceplan/";

    //Widget small errors
    public static final String WIDGET_ERROR_NOT_LOGGED_IN = "widget.error.not.logged.in";
    public static final String WIDGET_ERROR_NO_CONNECTION = "widget.error.no.connection";
    public static final String WIDGET_ERROR_NO_MOBILE_NUMBER = "widget.error.no.mobile.number";
    public static final String WIDGET_ERROR_UNKNOWN = "widget.error.unknown";


    /**
     * The setup activity compares the launching intent's action with this value and shows the edit
     * title when they match.
     */
    public static final String ACTION_EDIT_WIDGET_NUMBER = "action.edit.widget.number";

    /**
     * Reported and saved as the chosen plan id in place of a service id when a row's total-usage
     * or prepaid status entry is picked.
     */
    public static final String SMALL_WIDGET_TOTAL_USAGE_SELCTED = "widget.small.total.usage.selected";
    public static final String SMALL_WIDGET_PREPAID_PLAN_SELECTED = "widget.small.prepaid.selected";


  }
