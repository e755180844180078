/*
 * Robolectric tests of start-up against StubServer: the splash activity is launched and the
 * activity it starts next is checked. With the default server version the start reaches
 * MainActivity with the signed-out drawer and the sign-in fragment; a newer server version, or the
 * saved force-update flag while offline, routes to ForceUpdateActivity instead. startFromLauncher
 * is also used by InfoScreensTest to reach MainActivity.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.meldalio.selfcare.Activity.ForceUpdateActivity;
import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Activity.SplashActivity;
import si.meldalio.selfcare.Fragment.PreloginFragment;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Constants;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @After
    public void resetVersion() {
        // setVersion is a static call, so the version outlives the test that set it; resetting to
        // null keeps it out of the next test.
        StubServer.setVersion(null);
    }

    /** Starts the launcher activity and returns the activity it hands on to. */
    static Intent startFromLauncher() {
        // setup() drives the splash activity to the resumed state; the hand-off checked below
        // comes from that start.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Waits until a started activity is queued whose class name does not contain
        // OnClearFromRecent; peeking leaves it queued for the get below.
        TestSupport.waitFor(() -> app.peekNextStartedActivity() != null
                && !app.peekNextStartedActivity().getComponent().getClassName().contains("OnClearFromRecent"));
        // Popping the intent means later checks in the same test see only activities started after
        // it.
        return app.getNextStartedActivity();
    }

    @Test
    public void startReachesLoggedOutHome() {
        Intent next = startFromLauncher();
        // With the default version the splash hands on to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor(() -> true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each drawer item is a list whose second element is its label; the labels must equal
            // the signed-out constants in order.
            labels.add(((ArrayList<?>) drawer.getAdapter().getItem(i)).get(1).toString());
        }
        assertEquals(Arrays.asList(Constants.PREDEFINED_VALUES_LOGGED_OUT), labels);
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Signed out, the content frame holds the sign-in fragment.
        assertTrue(content instanceof PreloginFragment);
    }

    @Test
    public void newerServerVersionForcesUpdate() {
        // The about screen in InfoScreensTest shows the app as 3.2, so 3.3 is newer and must force
        // an update and save the flag that isForceUpdate reads.
        StubServer.setVersion("3.3");
        Intent next = startFromLauncher();
        assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Common.isForceUpdate(RuntimeEnvironment.getApplication()));

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class, next).setup().get();
        update.findViewById(R.id.btnUpdate).performClick();
        Intent browser = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The update button must open the app's own store page with a VIEW intent.
        assertEquals("https://play.google.com/store/apps/details?id=si.meldalio.selfcare", browser.getDataString());
    }

    @Test
    public void versionsCompareNumberByNumberAndAnUnreadableOneOpensTheApp() {
        // Against 3.2: "3.10" compares 10 with 2 as numbers, though as text it would sort before
        // "3.2"; "3.2.1" equals 3.2 and then has an extra part, so it counts as newer; "beta"
        // cannot be read and opens the app.
        String[][] cases = {{"3.10", ForceUpdateActivity.class.getName()}, {"3.2.1", ForceUpdateActivity.class.getName()},
                {"beta", MainActivity.class.getName()}};
        for (String[] c : cases) {
            StubServer.setVersion(c[0]);
            // The version is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], startFromLauncher().getComponent().getClassName());
        }
    }

    @Test
    public void offlineStartObeysSavedFlag() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the saved true flag must still send the start to
        // ForceUpdateActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        Common.saveForceUpdate(context, true);
        Intent next = startFromLauncher();
        assertNotNull(next);
        assertEquals(ForceUpdateActivity.class.getName(), next.getComponent().getClassName());
    }
}
