package si.meldalio.selfcare.Helper;

import android.content.Context;
import android.content.SharedPreferences;

public class AppUtils {

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable(Context context) {
        return Common.isConnected(context);
    }

    /** A toast, so that it stays visible when the screen closes right after. */
    public static void showConnectionError(Context context) {
        Common.toastRelese(context, "Ste brez spletne povezave. Preverite povezavo in poskusite znova.");
    }
}
