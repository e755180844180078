package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.util.TypedValue;

public class Utils {

    /** Groups a mobile number for display: 041234567 -> 041 234 567; other accounts stay as they are. */
    public static String formatNumber(String number) {
        if (number == null || !number.matches("\\d{9}")) return number;
        return number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6);
    }

    public static int convertDipToPixels(Context context, float dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /** Opens the link in the browser (used where a file can't be saved on the device). */
    public static void browseLink(Context context, String url) {
        Common.openBrowser(context, url);
    }
}
