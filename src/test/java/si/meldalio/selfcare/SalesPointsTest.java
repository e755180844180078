/*
 * Robolectric tests for the sales points screen, which is reached from MainActivity's toolbar pin.
 * openPoints() clicks the pin and steps the main looper until both spinners and the list hold
 * data. The tests then move the region and store-type spinners with select() and read the outcome
 * through rows(), which binds every adapter position, or through the map tab's markers and camera.
 * A region and a store type filter together, and the list shows each post-name header followed by
 * its points. One test replaces the points through SellingPointsHelper.saveSellingPoints, and
 * another repeats the visit with no network and compares the list with the online one.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Activity.PointDetailActivity;
import si.meldalio.selfcare.Fragment.SalesPointsFragment;
import si.meldalio.selfcare.Helper.SellingPointsHelper;
import si.meldalio.selfcare.Model.SellingPoint;

@RunWith(RobolectricTestRunner.class)
public class SalesPointsTest {

    @BeforeClass
    public static void server() {
        // Started once, before the first test opens the points screen.
        TestSupport.startServer();
    }

    /** From the launcher to the logged-out home, then the toolbar pin; waits for points, regions and store types. */
    static MainActivity openPoints() {
        // The home screen is built from the intent that AppStartTest.startFromLauncher returns and
        // is fully set up before the pin is clicked.
        return openPoints(Robolectric.buildActivity(MainActivity.class, AppStartTest.startFromLauncher()).setup().get());
    }

    static MainActivity openPoints(MainActivity main) {
        main.findViewById(R.id.action_sales_points).performClick();
        // In the lists asserted below, the first four region entries and the first two store-type
        // entries are labels, so more than 4 and more than 2 mean each spinner has real entries;
        // the list also needs at least one row, and the wait fails after 20 s.
        TestSupport.waitFor(() -> items(main, R.id.regions_spinner).size() > 4 && items(main, R.id.stores_spinner).size() > 2
                && !rows(main).isEmpty());
        return main;
    }

    static List<String> items(MainActivity main, int spinnerId) {
        List<String> out = new ArrayList<>();
        Spinner spinner = main.findViewById(spinnerId);
        // A missing spinner or adapter gives an empty list, so waitFor keeps polling instead of
        // failing on a null.
        for (int i = 0; spinner != null && spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            out.add(spinner.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** The list's rows as bound by its adapter: a post name header or a point's name. */
    static List<View> rowViews(MainActivity main) {
        List<View> out = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.list_selling_points);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list == null ? null : list.getAdapter();
        // Every position gets a freshly created and bound holder, so rows that are off screen are
        // read too, and clicks still reach the adapter's listeners, although these are not the
        // views on screen.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.add(holder.itemView);
        }
        return out;
    }

    static List<String> rows(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (View row : rowViews(main)) {
            TextView name = row.findViewById(R.id.rowName);
            // Header rows have no rowName view and fall back to title, so every row must carry one
            // of the two.
            out.add((name != null ? name : (TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    static void select(MainActivity main, int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        // A condition that is already true runs exactly one 100 ms step of the main looper, which
        // lets the selection listener refilter the list before the caller reads it.
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void listShowsTheServersPointsAndOpensADetail() {
        MainActivity main = openPoints();
        // Positions 0 to 3 are the screen's own entries and the regions start at 4, so a select()
        // position counts through this list; for example, 5 is Podravska.
        assertEquals(Arrays.asList("Trenutno odprta", "Celotna Slovenija", "V bližini", "PO REGIJAH:", "Osrednjeslovenska",
                "Podravska", "Savinjska", "Gorenjska", "Obalno-kraška"), items(main, R.id.regions_spinner));
        // Demo točke, Posrednik and E-trgovina are hidden, Drugo is renamed
        assertEquals(Arrays.asList("Vsa prodajna mesta", "PO TIPIH:", "Telekomov center", "Partner", "Pooblaščeni prodajalci"),
                items(main, R.id.stores_spinner));
        // first server type preselected, whole country, grouped under sorted post names
        assertEquals(Arrays.asList("CELJE", "Center Celje", "KOPER", "Center Koper", "LJUBLJANA", "Center Ljubljana",
                "Center BTC", "MARIBOR", "Center Maribor"), rows(main));

        // Row 5 is "Center Ljubljana", after CELJE, Center Celje, KOPER, Center Koper and
        // LJUBLJANA.
        rowViews(main).get(5).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PointDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the whole SellingPoint as the serializable "Point" extra.
        assertEquals("Center Ljubljana", ((SellingPoint) detail.getSerializableExtra("Point")).getPointName());

        // a store type that comes without a name is listed blank
        Fragment points = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((SalesPointsFragment) points.getChildFragmentManager().getFragments().get(0)).responseStoreTypes(200, "[{\"Key\": \"7\"}]");
        Spinner stores = main.findViewById(R.id.stores_spinner);
        // Position 2 is the first server type after "Vsa prodajna mesta" and "PO TIPIH:"; there it
        // held "Telekomov center", and now the nameless type shows an empty string.
        assertEquals("", ((TextView) stores.getAdapter().getDropDownView(2, null, stores).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void filtersNarrowTheList() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the last known location matter only for the "V bližini" step further
        // down.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(46.0569);
        here.setLongitude(14.5058);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        MainActivity main = openPoints();

        // all store types: the web store comes first under SPLET, every other type is listed
        select(main, R.id.stores_spinner, 0);
        List<String> all = rows(main);
        assertEquals(Arrays.asList("SPLET", "E-trgovina", "CELJE", "Center Celje", "DOMŽALE", "Partner Domžale"), all.subList(0, 6));
        // With every store type there are 19 rows, headers included, and they include the demo
        // point whose type the spinner hides.
        assertEquals(19, all.size());
        assertTrue(all.contains("Demo točka Izola"));

        // region Podravska (the web store stays)
        select(main, R.id.regions_spinner, 5);
        assertEquals(Arrays.asList("SPLET", "E-trgovina", "MARIBOR", "Center Maribor", "PTUJ", "Partner Ptuj"), rows(main));
        // and store type Partner
        select(main, R.id.stores_spinner, 3);
        assertEquals(Arrays.asList("PTUJ", "Partner Ptuj"), rows(main));
        // "Pooblaščeni prodajalci" is the server's Drugo, in the whole country
        select(main, R.id.regions_spinner, 1);
        select(main, R.id.stores_spinner, 4);
        assertEquals(Arrays.asList("KRANJ", "Trgovina Kranj"), rows(main));

        // nearby: within 8 km of the last known location (Domžale, about 11 km, is out)
        select(main, R.id.stores_spinner, 0);
        // Position 2 is "V bližini": the two Ljubljana points lie within range of the location set
        // above, and the Domžale partner does not.
        select(main, R.id.regions_spinner, 2);
        assertEquals(Arrays.asList("SPLET", "E-trgovina", "LJUBLJANA", "Center Ljubljana", "Center BTC"), rows(main));

        // open now, by its row's checkbox: closed points (BTC, Ptuj, Izola) drop out
        select(main, R.id.regions_spinner, 1);
        Spinner regions = main.findViewById(R.id.regions_spinner);
        // The checkbox lives in the drop-down view of region entry 0, which is created here
        // without a parent; ticking it refilters the list at once, with no looper step.
        View openRow = regions.getAdapter().getDropDownView(0, null, regions);
        ((CheckBox) openRow.findViewById(R.id.checkbox_open)).setChecked(true);
        List<String> open = rows(main);
        // 14 rows remain; PTUJ drops out along with Partner Ptuj, which the Podravska list shows
        // to be its only point.
        assertEquals(14, open.size());
        assertTrue(open.contains("Center Ljubljana") && !open.contains("Center BTC") && !open.contains("Partner Ptuj"));
        // the "Trenutno odprta" row itself gives the same points
        ((CheckBox) openRow.findViewById(R.id.checkbox_open)).setChecked(false);
        // The box was cleared just before, so this list comes from choosing entry 0 alone.
        select(main, R.id.regions_spinner, 0);
        assertEquals(open, rows(main));
    }

    @Test
    public void aPointWithAnEmptyAddressKeepsTheOthers() {
        MainActivity main = openPoints();
        // The saved answer replaces the server's points with two: one with an empty Address and
        // one with an address.
        SellingPointsHelper.saveSellingPoints(main, "[{\"Name\": \"Center Novo mesto\", \"Address\": \"\", \"PostName\": \"Novo mesto\", "
                + "\"StoreType\": \"1\"}, {\"Name\": \"Center Kranj\", \"Address\": \"KOROŠKA CESTA 1\", \"PostName\": \"Kranj\", \"StoreType\": \"1\"}]");
        // Choosing entry 0 of the store types refilters the list, which then picks up the saved
        // points.
        select(main, R.id.stores_spinner, 0);
        // Headers are the post names in upper case and sorted, so KRANJ comes before NOVO MESTO
        // even though Novo mesto came first in the answer.
        assertEquals(Arrays.asList("KRANJ", "Center Kranj", "NOVO MESTO", "Center Novo mesto"), rows(main));
    }

    @Test
    public void offlineListComesFromTheSavedAnswers() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The online visit comes first, so the offline run has earlier answers to show.
        List<String> online = rows(openPoints());
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStartTest.startFromLauncher()).setup().get();
        // Clears earlier dialogs, so getLatestDialog returns the alert shown by this start.
        ShadowDialog.reset();
        openPoints(main);
        assertEquals(online, rows(main));
        // Nine region entries, as online: the four entries of the screen's own plus five regions.
        assertEquals(9, items(main, R.id.regions_spinner).size());
        // the no-connection alert
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Ste brez spletne povezave"));
    }

    @Test
    public void mapShowsTheListedPointsAndOpensADetail() {
        MainActivity main = openPoints();
        ((TabLayout) main.findViewById(R.id.points_tabLayout)).getTabAt(1).select();
        // Tab 1 is the map; one looper step lets it place its markers.
        TestSupport.waitFor(() -> true);
        // The map is read right after getMapAsync, which requires the callback to run before that
        // call returns.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);

        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) titles.add(marker.getTitle());
        // The markers follow the list's order of points, with titles in upper case; headers get no
        // marker.
        assertEquals(Arrays.asList("CENTER CELJE", "CENTER KOPER", "CENTER LJUBLJANA", "CENTER BTC", "CENTER MARIBOR"), titles);
        CameraUpdate camera = map[0].getCameraUpdate();
        // The camera is moved to bounds, not to a zoom, and both corners are compared to 1e-9.
        assertEquals(45.544, camera.getBounds().southwest.latitude, 1e-9);
        assertEquals(13.73, camera.getBounds().southwest.longitude, 1e-9);
        assertEquals(46.559, camera.getBounds().northeast.latitude, 1e-9);
        assertEquals(15.649, camera.getBounds().northeast.longitude, 1e-9);

        // Index 4 is Maribor, the fifth title above.
        Marker maribor = map[0].getMarkers().get(4);
        // showInfoWindow returns the info view, whose tvInfo repeats the upper-case title.
        assertEquals("CENTER MARIBOR", ((TextView) map[0].showInfoWindow(maribor).findViewById(R.id.tvInfo)).getText().toString());
        // Clicking the info window opens the detail with the point's mixed-case name.
        map[0].clickInfoWindow(maribor);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PointDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Center Maribor", ((SellingPoint) detail.getSerializableExtra("Point")).getPointName());

        // nearby with no known location leaves only the web store, which has no place on the map
        ((TabLayout) main.findViewById(R.id.points_tabLayout)).getTabAt(0).select();
        // This test set no location, so "V bližini" keeps only the web store.
        select(main, R.id.stores_spinner, 0);
        select(main, R.id.regions_spinner, 2);
        assertEquals(Arrays.asList("SPLET", "E-trgovina"), rows(main));
        ((TabLayout) main.findViewById(R.id.points_tabLayout)).getTabAt(1).select();
        TestSupport.waitFor(() -> true);
        // Returning to the map tab removes the old markers, and the web store has no coordinates
        // to add one.
        assertTrue(map[0].getMarkers().isEmpty());
    }
}
