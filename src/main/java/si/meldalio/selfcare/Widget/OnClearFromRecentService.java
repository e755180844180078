/*
 * Started, unbound service whose end marks the app as not running and redraws the widgets. When
 * the user removes the app's task, onTaskRemoved clears the flag, refreshes the widgets and calls
 * stopSelf. stopSelf then leads to onDestroy, which does both again.
 */
package si.meldalio.selfcare.Widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.WidgetHelper;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Common.log("ClearFromRecentService: Service Started");
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WidgetHelper.saveIsAppRunning(OnClearFromRecentService.this, false);
        WidgetHelper.refreshWidgets(OnClearFromRecentService.this);
        Common.log("ClearFromRecentService: Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        WidgetHelper.saveIsAppRunning(OnClearFromRecentService.this, false);
        Common.log("ClearFromRecentService: END");
        WidgetHelper.refreshWidgets(OnClearFromRecentService.this);
        this.stopSelf();
    }
}
