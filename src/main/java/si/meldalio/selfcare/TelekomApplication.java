/*
 * Sets up the app process once at startup: it installs multidex, starts the shared helpers,
 * Facebook app events, background job creation and the fingerprint library, and creates an
 * in-memory icon cache. Activities reach the cache and the public selling-point list through this
 * Application instance.
 */
package si.meldalio.selfcare;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.multidex.MultiDex;

import com.evernote.android.job.JobManager;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.github.ajalt.reprint.core.Reprint;

import java.util.ArrayList;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.Widget.JobDispatcher.LockScreenJobCreator;

public class TelekomApplication extends Application {

    /**
     * List of selling points shared across the app through the Application object; it starts
     * empty.
     */
    public ArrayList<SellingPoint> pointsList = new ArrayList<>();

    private LruCache<String, Bitmap> mMemoryCache;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run before any class from a secondary dex file is loaded, which is why it sits in
        // attachBaseContext and not in onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Common.init(this);
        AppEventsLogger.activateApp(this);

        // Turns on Facebook SDK debug output and app-event logging for every build type.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

        // Registers the job creator at startup so scheduled lock-screen jobs can be created when
        // they run.
        JobManager.create(this).addJobCreator(new LockScreenJobCreator());

        // Cache size is measured in kilobytes, one eighth of the heap limit. Example: a 256 MB
        // limit gives 262144 KB, so a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each bitmap counts by its own size in kilobytes, the same unit as the limit; a
                // 100x100 ARGB_8888 icon uses 40000 bytes, counted as 39.
                return bitmap.getByteCount() / 1024;
            }
        };

        Reprint.initialize(this);
    }

    /**
     * Returns the cache built in onCreate, shared by all callers.
     */
    public LruCache<String, Bitmap> getIconsCache() {
        return mMemoryCache;
    }
}
