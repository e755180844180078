/*
 * Launches the app as its launcher would and reports the screen it settles on. start() builds the
 * launch activity, then steps the main looper and builds each activity the current one starts. It
 * stops at a screen that neither finishes nor starts another and is not the splash. It prints that
 * screen's visible texts, found by a depth-first walk of the views, and its drawer labels, then
 * draws the decor view into a PNG. activityClass() turns an intent into a buildable Activity
 * class, or null.
 */
package si.meldalio.selfcare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn -Pstart test, see README): opens the app from its launcher activity in its host, Robolectric,
 * against the stand-in server, prints what the screen then shows and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        // The shadow records every started activity, and the loop reads those records to find the
        // next screen.
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity activity = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // follow the screens that the app opens by itself (the splash hands on to the home screen)
        while (true) {
            Activity current = activity;
            // Waits until the current screen is finishing or has started another; if neither
            // happens within 20 s, the assertion in waitFor fails the run.
            TestSupport.waitFor(() -> current.isFinishing() || app.peekNextStartedActivity() != null);
            Intent next = app.getNextStartedActivity();
            if (next == null) break;
            Class<? extends Activity> cls = activityClass(next);
            // Intents with no component, or that name a class which is not an Activity, are
            // skipped.
            if (cls == null) continue;
            activity = Robolectric.buildActivity(cls, next).setup().get();
            // Stops at a screen that stays open, starts nothing and is not the splash; otherwise
            // the loop waits on this screen.
            if (!activity.isFinishing() && app.peekNextStartedActivity() == null && !(activity instanceof si.meldalio.selfcare.Activity.SplashActivity)) break;
        }
        TestSupport.waitFor(() -> true);

        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        TextView title = activity.findViewById(R.id.title);
        if (title != null) System.out.println("== Title bar: " + title.getText());
        View content = activity.findViewById(R.id.content_frame);
        List<String> texts = new ArrayList<>();
        // Without a content_frame, the whole window is walked.
        collectTexts(content != null ? content : activity.getWindow().getDecorView(), texts);
        System.out.println("== Content: " + String.join(" | ", texts));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        if (drawer != null) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // Each drawer item is a list whose element 1 is the label, the same shape that
                // openFromDrawer in WebScreensTest relies on.
                items.add(String.valueOf(((List<?>) drawer.getAdapter().getItem(i)).get(1)));
            }
            System.out.println("== Drawer: " + String.join(" | ", items));
        }

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so a window that was never laid
        // out still gets a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Returns null for implicit intents and for classes that are not activities; Class.forName
        // throws if the named class does not exist.
        if (intent.getComponent() == null) return null;
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
