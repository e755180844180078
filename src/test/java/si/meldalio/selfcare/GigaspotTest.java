/*
 * Robolectric tests of the gigaspot hunt in CollectGBActivity and of GuideActivity, run against
 * StubServer. Map tests sign in through the stub's two-step login and store the session cookie
 * with AccountHelper, grant fine location, enable GPS and the NFC feature, and set the last known
 * location 20 m from Park Tivoli before starting the activity. The chosen user selects the stub's
 * data: test has 1 GB, veliko is a new player and tid has no game. Claims are simulated by
 * delivering a tag-discovered intent with an NDEF URI through the kept controller. Guide tests
 * vary GPS and the fromMap extra.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import si.meldalio.selfcare.Activity.CollectGBActivity;
import si.meldalio.selfcare.Activity.GuideActivity;
import si.meldalio.selfcare.Helper.AccountHelper;

/** The gigabyte hunt: CollectGBActivity against the stand-in server, and GuideActivity. */
@RunWith(RobolectricTestRunner.class)
public class GigaspotTest {

    /** Park Tivoli (in stubs/server/data/gigaspots.json) and a point 20 m from it. */
    static final double TIVOLI_LAT = 46.0560, TIVOLI_LNG = 14.4960, NEAR_LAT = 46.05618;

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Holds the running map activity so scan can deliver new intents to it and tests can pause it;
     * startMap and the expired-session case reassign it.
     */
    private ActivityController<CollectGBActivity> controller;

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    /** Signs in at the stand-in sign-in service and keeps the session cookie as the app does. */
    private void signIn(String user, String password) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://prijava.meldalio.si/sso/UI/Login").openConnection();
        // The first request is read for its cookie alone; the text before the first ';' is its
        // name=value without attributes.
        String authCookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c = (HttpsURLConnection) new URL("https://prijava.meldalio.si/sso/UI/Login/realm=telekom").openConnection();
        // Redirects are not followed so the Set-Cookie read below is the login response's own, not
        // that of a page it redirects to.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", authCookie);
        // The form sends the user as IDToken1 and the password as IDToken2, with the cookie from
        // the first request attached.
        c.getOutputStream().write(("IDToken1=" + user + "&IDToken2=" + password).getBytes(StandardCharsets.UTF_8));
        // The whole Set-Cookie header of the login answer is saved as the session cookie for the
        // app to use.
        AccountHelper.saveTSsessionCookie(app, c.getHeaderField("Set-Cookie"));
    }

    /** Starts the map signed in, with location allowed, GPS on and the user 20 m from Park Tivoli; waits for the list. */
    private CollectGBActivity startMap(String user, String password) throws IOException {
        signIn(user, password);
        // Permission, NFC feature and GPS are set before the activity is built so its first load
        // already sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 46.05618 − 46.0560 = 0.00018° of latitude, about 20 m at roughly 111 km per degree, due
        // north at the same longitude.
        here.setLatitude(NEAR_LAT);
        here.setLongitude(TIVOLI_LNG);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        controller = Robolectric.buildActivity(CollectGBActivity.class).setup();
        CollectGBActivity activity = controller.get();
        // The load counts as done once the loading view is GONE; every map test waits here before
        // checking anything.
        TestSupport.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        return activity;
    }

    private static GoogleMap map(CollectGBActivity activity) {
        // The one-element array lets the lambda hand the map out; it is read right after
        // getMapAsync, so this relies on the callback having run by then and returns null
        // otherwise.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The pin at the point (a single gigaspot's pin has no title). */
    private static Marker pinAt(GoogleMap map, double lat, double lng) {
        for (Marker pin : map.getMarkers()) {
            // Coordinates are compared with ==, so they must match the pin's position exactly, not
            // within a tolerance.
            if (pin.getPosition().latitude == lat && pin.getPosition().longitude == lng) return pin;
        }
        throw new AssertionError("no pin at " + lat + "," + lng);
    }

    /** Delivers a scanned NFC tag carrying the gigaspot link and returns the dialog that the claim's answer opens. */
    private Dialog scan(String tagId) {
        // Counting shown dialogs first lets the wait below look for two new ones rather than any
        // two.
        int shown = ShadowDialog.getShownDialogs().size();
        // The single URI record ends with the tag id, which each test chooses per claim.
        NdefMessage message = new NdefMessage(NdefRecord.createUri("mojtelekom://nfc/" + tagId));
        // newIntent delivers the tag to the running activity, with the message in the extra where
        // NFC dispatch puts NDEF messages.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message}));
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown + 2); // loading, then the answer
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsProgressPinsAndGigaspotInfo() throws IOException {
        CollectGBActivity activity = startMap("test", "test123");
        // User test has 1 of 5 GB collected.
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.tvCurrentPts));
        assertEquals("/5 GB", text(activity.getWindow().getDecorView(), R.id.tvAllPts));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(activity.readLocationsJson()); // the asset that every load reads ships

        GoogleMap map = map(activity);
        assertEquals(4, map.getMarkers().size()); // the castle and the bridges share one pin
        assertTrue(map.isMyLocationEnabled());
        assertEquals(150, map.getCameraUpdate().getPadding()); // fitted to the nearest gigaspots and the user

        // The move goes through the shadow's registered location listeners, so it also shows a
        // listener is active while resumed.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(TIVOLI_LAT);
        moved.setLongitude(TIVOLI_LNG);
        shadowOf(locations).simulateLocation(moved);
        TestSupport.waitFor(() -> map.getCircles().get(0).isVisible());
        // The visible circle is centred on Park Tivoli once the user stands there.
        assertEquals(TIVOLI_LAT, map.getCircles().get(0).getCenter().latitude, 1e-9);

        // Park Tivoli is near the user, so clicking its pin zooms to 16 and the info window shows
        // title, hint and the NFC button.
        assertTrue(map.clickMarker(pinAt(map, TIVOLI_LAT, TIVOLI_LNG)));
        assertEquals(16, map.getCameraUpdate().getZoom(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clIw).getVisibility());
        assertEquals("Park Tivoli", text(activity.findViewById(R.id.clIw), R.id.tvIwTitle));
        assertEquals("Ob vodnjaku, na strani proti gradu.", text(activity.findViewById(R.id.clIw), R.id.tvIwHint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNfc).getVisibility());

        // A far-away spot gives the come-closer text in place of the hint and hides the NFC
        // button.
        assertTrue(map.clickMarker(pinAt(map, 46.5640, 15.6400)));
        assertEquals("Pridi bliže za prikaz namiga.", text(activity.findViewById(R.id.clIw), R.id.tvIwDescription));
        assertEquals(View.GONE, activity.findViewById(R.id.btnNfc).getVisibility());

        Marker cluster = null;
        // A cluster pin is titled with its member count; the loop keeps the last pin titled "2".
        for (Marker pin : map.getMarkers()) if ("2".equals(pin.getTitle())) cluster = pin;
        assertTrue(map.clickMarker(cluster));
        CameraUpdate zoom = map.getCameraUpdate();
        // A cluster click fits the camera to its members with padding 100; their latitudes span
        // 46.0490 to 46.0513.
        assertEquals(100, zoom.getPadding());
        assertEquals(46.0490, zoom.getBounds().southwest.latitude, 1e-9);
        assertEquals(46.0513, zoom.getBounds().northeast.latitude, 1e-9);

        controller.pause(); // no location listener stays behind
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void offlineMapShowsErrorAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // No sign-in or location is set up: offline, the activity must finish during setup and
        // show the no-connection toast.
        CollectGBActivity activity = Robolectric.buildActivity(CollectGBActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("Ste brez spletne povezave. Preverite povezavo in poskusite znova.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadWithoutGameOrSessionShowsDialogThatCloses() throws IOException {
        // User tid has no game, so the load ends in the thanks dialog with a check button; its
        // close icon finishes the map.
        CollectGBActivity activity = startMap("tid", "tid123");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Hvala za zanimanje", text(dialog.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("PREVERI", text(dialog.getWindow().getDecorView(), R.id.btnError));
        dialog.findViewById(R.id.ivCancel).performClick();
        TestSupport.waitFor(activity::isFinishing);

        // On a fresh activity an expired session cookie leads to the error dialog instead.
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        controller = Robolectric.buildActivity(CollectGBActivity.class).setup();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Kaj se je zgodilo?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvTitle));
    }

    @Test
    public void scannedTagClaimsGigaspotAndReloads() throws IOException {
        CollectGBActivity activity = startMap("veliko", "veliko123"); // a new player: intro text and help
        // A new player starts at 0 and sees the help icon, which opens the guide with fromMap set.
        assertEquals("0", text(activity.getWindow().getDecorView(), R.id.tvCurrentPts));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivHelp2).getVisibility());
        activity.findViewById(R.id.ivHelp2).performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("fromMap", false));

        // NFC is enabled on the default adapter before any tag is delivered.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);

        // The success dialog names the spot claimed; closing it reloads the map, where the count
        // goes from 0 to 1.
        Dialog success = scan("GS-TIVOLI");
        assertEquals("Park Tivoli", text(success.getWindow().getDecorView(), R.id.tvLocation));
        success.findViewById(R.id.btnClose).performClick();
        TestSupport.waitFor(() -> "1".equals(text(controller.get().getWindow().getDecorView(), R.id.tvCurrentPts)));
    }

    @Test
    public void claimStatusesPickTheirDialogs() throws IOException {
        CollectGBActivity activity = startMap("test", "test123");

        Dialog dialog = scan("GS-GRAD"); // claimed before
        View root = dialog.getWindow().getDecorView();
        assertEquals("Ampak ta gigaspot si že osvojil/a.", text(root, R.id.tvDescription));
        assertEquals("NAJDI NASLEDNJEGA", text(root, R.id.btnError));
        root.findViewById(R.id.btnError).performClick(); // to the nearest unclaimed one
        // The nearest unclaimed spot for user test is Park Tivoli, so the camera targets its
        // latitude and its info window opens.
        assertEquals(TIVOLI_LAT, map(activity).getCameraUpdate().getTarget().latitude, 1e-9);
        assertEquals("Park Tivoli", text(activity.findViewById(R.id.clIw), R.id.tvIwTitle));

        // A tag id that matches no gigaspot gets its own text and the check button.
        root = scan("GS-NI-TAK").getWindow().getDecorView();
        assertEquals("Ta oznaka ni gigaspot.", text(root, R.id.tvDescription));
        assertEquals("PREVERI", text(root, R.id.btnError));

        // With an expired cookie a claim gets the error dialog with no action button, and the map
        // stays open.
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        root = scan("GS-TIVOLI").getWindow().getDecorView();
        assertEquals("Kaj se je zgodilo?", text(root, R.id.tvTitle));
        assertEquals(View.GONE, root.findViewById(R.id.btnError).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void nfcOffNfcMissingAndGpsOffShowTheirDialogs() throws IOException {
        CollectGBActivity activity = startMap("test", "test123");
        GoogleMap map = map(activity);
        // Opening the near pin's info window makes btnNfc visible so it can be clicked.
        map.clickMarker(pinAt(map, TIVOLI_LAT, TIVOLI_LNG));

        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        activity.findViewById(R.id.btnNfc).performClick();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Kaj pa NFC? Vključi ga.", text(root, R.id.tvTitle));
        // The NFC-off dialog's own button, which shares the id btnNfc, opens the NFC settings
        // screen.
        root.findViewById(R.id.btnNfc).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With no NFC hardware the same map button opens the no-NFC dialog instead.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        activity.findViewById(R.id.btnNfc).performClick();
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Navijali smo zate, vendar tvoj mobitel nima NFC-ja", text(root, R.id.tvTitle));

        // Turning GPS off while the map runs must bring up the location dialog without any click
        // and hide the NFC button.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.waitFor(() -> true);
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Preden začneš, vključi lokacijo v nastavitvah mobitela.", text(root, R.id.tvTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.btnNfc).getVisibility());
    }

    private GuideActivity startGuide(boolean gps, boolean fromMap) {
        // GPS is set before the guide starts because the page count depends on it; fromMap is
        // added only when true.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        Intent intent = new Intent(app, GuideActivity.class);
        if (fromMap) intent.putExtra("fromMap", true);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> true);
        return guide;
    }

    private static void next(GuideActivity guide, int page) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page fragment and clicks its next button.
        guide.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page)
                .getView().findViewById(R.id.btnGuideNext).performClick();
    }

    @Test
    public void guidePagesBackAndCloseOpenMap() {
        GuideActivity guide = startGuide(false, false);
        ViewPager pager = guide.findViewById(R.id.view_pager);
        next(guide, 0);
        next(guide, 1);
        assertEquals(2, pager.getCurrentItem());
        // Two next clicks reached page 2; back steps one page at a time, and back on page 0
        // finishes the guide.
        guide.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        guide.onBackPressed();
        guide.onBackPressed();
        assertTrue(guide.isFinishing());

        guide = startGuide(false, false);
        // Not opened from the map, the close icon starts CollectGBActivity and finishes the guide.
        guide.findViewById(R.id.ivCancel).performClick();
        Intent map = shadowOf(guide).getNextStartedActivity();
        assertEquals(CollectGBActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideHasFourPagesWithGpsOffAndThreeWithGpsOn() {
        GuideActivity guide = startGuide(false, true);
        // With GPS off the guide has four pages and as many tabs; with GPS on, one fewer.
        assertEquals(4, ((ViewPager) guide.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(4, ((TabLayout) guide.findViewById(R.id.tab_layout)).getTabCount());

        guide = startGuide(true, true);
        ViewPager pager = guide.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumps to the last page without animation so its fragment exists before next() looks it
        // up.
        pager.setCurrentItem(2, false);
        TestSupport.waitFor(() -> true);
        next(guide, 2); // the last page starts the hunt; from the map it only closes the guide
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
