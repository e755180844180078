/*
 * Hands the widget host a new WidgetRemoteViewsFactory for each requested list, passing the
 * request intent.
 */
package si.meldalio.selfcare.Widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactory(this, intent);
    }
}
