/*
 * Reacts to the screen turning on by asking both widget providers to refresh, sending each one an
 * update broadcast that carries the ids of its placed widgets. A provider with no placed widgets
 * gets no broadcast, and every other broadcast action is ignored.
 */
package si.meldalio.selfcare.Widget.JobDispatcher;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Widget.TelekomWidgetFull;
import si.meldalio.selfcare.Widget.TelekomWidgetSmall;

public class UnlockReceiver extends BroadcastReceiver {

    private static final String TAG = UnlockReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent and its action are checked for null first, so equalsIgnoreCase is never
        // called on null; the match also ignores case.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            Log.i(TAG, "onReceive: SCREEN ON");

            // Widgets are refreshed on screen-on only when online; otherwise nothing is sent.
            if (Common.isConnected(context)) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                // Ids are looked up for each provider class separately, so small and full widgets
                // are refreshed by separate broadcasts.
                int[] smallWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, TelekomWidgetSmall.class));
                int[] fullWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, TelekomWidgetFull.class));
                if (smallWidgetIds.length > 0) {
                    // Naming the provider class makes this an explicit broadcast aimed only at
                    // that provider.
                    Intent updateWidgetIntent = new Intent(context.getApplicationContext(), TelekomWidgetSmall.class);
                    updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    // This extra tells the provider which instances to redraw; for example, two
                    // placed small widgets give an array of two ids.
                    updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, smallWidgetIds);
                    context.sendBroadcast(updateWidgetIntent);
                }
                if (fullWidgetIds.length > 0) {
                    Intent updateWidgetIntent = new Intent(context.getApplicationContext(), TelekomWidgetFull.class);
                    updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, fullWidgetIds);
                    context.sendBroadcast(updateWidgetIntent);
                }
            }
        }
    }
}
