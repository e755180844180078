/*
 * Drives the app's home-screen widgets under Robolectric, the way a launcher would, against the
 * server started once in server(). Each test signs in through LoginTask when it needs an account,
 * places a widget with the shadow AppWidgetManager, and reads back the views inflated from the
 * widget's RemoteViews. Its configure screens are built as activities, its list rows come from
 * WidgetService's factory, and background refresh goes through the job manager and broadcasts.
 * Helpers share the per-test app and widgets fields. Placing must come before tapping or reading,
 * because those helpers look views up by the id that placing returns.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Activity.SplashActivity;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.WidgetHelper;
import si.meldalio.selfcare.Widget.JobDispatcher.UnlockReceiver;
import si.meldalio.selfcare.Widget.OnClearFromRecentService;
import si.meldalio.selfcare.Widget.TelekomWidgetFull;
import si.meldalio.selfcare.Widget.TelekomWidgetFullConfigureActivity;
import si.meldalio.selfcare.Widget.TelekomWidgetSmall;
import si.meldalio.selfcare.Widget.TelekomWidgetSmallConfigureActivity;
import si.meldalio.selfcare.Widget.WidgetConstant;
import si.meldalio.selfcare.Widget.WidgetService;

/** Home-screen widgets as the host drives them: configure screens, drawing, refresh, errors, background refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Robolectric supplies the application for the running test. JUnit builds a new instance of
     * this class for each test, so these fields are set up again every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget host: createWidget places widgets and getViewFor returns the view
     * currently drawn for an id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Holds the default zone found before each test so restore() can put it back.
     */
    private TimeZone zone;

    @BeforeClass
    public static void server() {
        // Runs once, before any test in the class, so every test talks to the same server.
        TestSupport.startServer();
    }

    @Before
    public void utc() {
        // Saved first, because the next line replaces the process-wide default that other test
        // classes also see.
        zone = TimeZone.getDefault();
        // Fixing the default zone keeps date texts such as "30.6.2030" the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        // Runs even when a test fails, so a failed test cannot leave UTC as the default for later
        // classes.
        TimeZone.setDefault(zone);
    }

    /** Signs in through the app's LoginTask with remember-me, as the sign-in screen leaves it. */
    private void signIn() {
        // A one-element array, because the callback lambda can only write through an effectively
        // final reference. The value -1 means no result has been reported yet.
        int[] status = {-1};
        new LoginTask(app, result -> status[0] = result).execute("test", "test123");
        // The login runs in the background, so the test waits for the callback before reading
        // status.
        TestSupport.waitFor(() -> status[0] != -1);
        // 0 is the only result this class accepts as a successful login.
        assertEquals(0, status[0]);
        // Without remember-me the widgets treat the account as signed out, as
        // smallShowsItsErrorTexts shows.
        AccountHelper.saveRememberMe(app, true);
    }

    private static String text(View root, int id) {
        // The cast throws if the id is not a TextView, and the lookup gives null if the id is not
        // in this view tree.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Places a widget; its first update has no number yet, so it settles on an error. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Returns the new widget's id. Every other helper takes that id.
        int id = widgets.createWidget(provider, layout);
        // Both layouts carry w_full_tv_error_msg. Waiting until it is non-empty keeps callers from
        // reading the widget before its first draw has finished.
        TestSupport.waitFor(() -> !text(widgets.getViewFor(id), R.id.w_full_tv_error_msg).isEmpty());
        return id;
    }

    private int placeSmall(String number, String plan) {
        int id = place(TelekomWidgetSmall.class, R.layout.widget_telekom_small);
        // Saved after placing, so the first draw has neither value. The next refresh tap is what
        // uses them.
        WidgetHelper.saveSelectedMobileNumber(app, id, number);
        WidgetHelper.saveWidgetSmallPlanSelected(app, id, plan);
        return id;
    }

    private void tap(int widgetId, int viewId) {
        // Clicks the view inflated from the widget's RemoteViews, which fires the click intent set
        // on that view.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
    }

    private void waitForText(int widgetId, int viewId, String expected) {
        // Reads a fresh view on every poll, because each redraw of the widget can replace the view
        // tree.
        TestSupport.waitFor(() -> expected.equals(text(widgets.getViewFor(widgetId), viewId)));
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null until the row has been laid out and bound,
        // so the test waits for it first.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(ViewGroup items) {
        List<String> out = new ArrayList<>();
        // Collects the plan label of each child, in child order, so a list comparison also checks
        // order.
        for (int i = 0; i < items.getChildCount(); i++) out.add(text(items.getChildAt(i), R.id.w_element_plan));
        return out;
    }

    private Intent configure(int id) {
        // The same action and id extra a host sends when it opens a widget's configure screen.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    private RemoteViewsService.RemoteViewsFactory listOf(int id) {
        // setupService creates the service, so onGetViewFactory runs as it would under the system.
        WidgetService service = Robolectric.setupService(WidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Called here as a host would, before any caller asks for getCount or getViewAt.
        factory.onCreate();
        return factory;
    }

    private View rowAt(RemoteViewsService.RemoteViewsFactory factory, int index) {
        // apply inflates the RemoteViews into a real view, using a FrameLayout as the parent for
        // layout params.
        return factory.getViewAt(index).apply(app, new FrameLayout(app));
    }

    @Test
    public void smallConfigureListsNumbersExpandsPlansAndDrawsTheChosenOne() {
        signIn();
        int id = place(TelekomWidgetSmall.class, R.layout.widget_telekom_small);
        // Signed in but with no number saved, the first draw ends on the no-number message.
        assertEquals("Ni izbrane številke", text(widgets.getViewFor(id), R.id.w_full_tv_error_msg));

        Activity screen = Robolectric.buildActivity(TelekomWidgetSmallConfigureActivity.class, configure(id)).setup().get();
        RecyclerView list = screen.findViewById(R.id.w_small_config_list);
        // The adapter is set once the numbers load, and the test account has three numbers.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The list shows numbers grouped with spaces, for example "041 111 111".
        assertEquals("041 111 111", text(row(list, 0), R.id.w_element_number));
        assertEquals("051 333 333", text(row(list, 2), R.id.w_element_number));

        // Tapping a number expands that row and fills w_element_items with its plans.
        row(list, 0).findViewById(R.id.w_element_number).performClick();
        TestSupport.waitFor(() -> ((ViewGroup) row(list, 0).findViewById(R.id.w_element_items)).getChildCount() > 0);
        ViewGroup plans = row(list, 0).findViewById(R.id.w_element_items);
        // Index 0 is the total-usage entry, and the other three are the number's plans.
        assertEquals(Arrays.asList("Skupaj porabljeno", "Prenos podatkov", "Pogovori", "Mobilni internet v SLO ali EU"), texts(plans));

        // Child 1 is "Prenos podatkov". Choosing it saves the number and plan, then ends the
        // screen.
        plans.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The widget redraws after the screen finishes, so the test waits for the number to
        // appear.
        waitForText(id, R.id.w_small_tv_phone_number, "041 111 111");
        View widget = widgets.getViewFor(id);
        // A metered plan is drawn in view two, with title, value, total and unit.
        assertTrue(shown(widget, R.id.w_small_ll_view_two));
        // The widget title is the chosen plan label in upper case.
        assertEquals("PRENOS PODATKOV", text(widget, R.id.w_small_tv_title));
        assertEquals("6656", text(widget, R.id.w_small_tv_value));
        assertEquals("10240", text(widget, R.id.w_small_tv_total));
        assertEquals(" MB", text(widget, R.id.w_small_tv_unit));
        // The used figure matches total minus value: 10240 − 6656 = 3584.
        assertEquals("3584 MB", text(widget, R.id.w_small_tv_used_value));
        assertTrue(shown(widget, R.id.w_small_pb_blue));
    }

    @Test
    public void configureScreensNeedSignInAndConnection() {
        ShadowApplication shadowApp = shadowOf(app);
        // Id 7 is never created with createWidget in this test. Nobody is signed in yet, so the
        // screen refuses at once.
        Activity small = Robolectric.buildActivity(TelekomWidgetSmallConfigureActivity.class, configure(7)).setup().get();
        assertEquals("Za uporabo pripomočka se prijavite v aplikacijo.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity consumes the intent, so a later call would not see the same start
        // again.
        assertEquals(SplashActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(small).getResultCode());
        assertTrue(small.isFinishing());

        signIn();
        // A null active network is how this test makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Signed in now, so the only failing condition left is the missing connection.
        Activity full = Robolectric.buildActivity(TelekomWidgetFullConfigureActivity.class, configure(8)).setup().get();
        assertEquals("Ste brez spletne povezave.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(full).getResultCode());
        assertTrue(full.isFinishing());
    }

    @Test
    public void configureWithAnExpiredSessionSignsInAgainAndListsTheNumbers() {
        signIn();
        // Stores a cookie the server rejects, so loading the numbers has to sign in again first.
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        Activity screen = Robolectric.buildActivity(TelekomWidgetFullConfigureActivity.class, configure(9)).setup().get();
        RecyclerView list = screen.findViewById(R.id.w_full_config_list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The stored cookie was replaced during the configure load, not just worked around.
        assertFalse(AccountHelper.getTSsessionCookie(app).contains("expired"));
    }

    @Test
    public void smallRefreshRunsThePrepaidChainAndTheProfileReopensConfigure() {
        signIn();
        // Plan selection here is the prepaid constant, so refresh follows the prepaid request
        // chain.
        int id = placeSmall("051333333", WidgetConstant.SMALL_WIDGET_PREPAID_PLAN_SELECTED);
        tap(id, R.id.w_small_ll_refresh);
        // The balance is split across two views: whole part 12 here and decimal part 35 in the
        // next assert.
        waitForText(id, R.id.w_small_tv_current_consumption_value, "12");
        View widget = widgets.getViewFor(id);
        assertTrue(shown(widget, R.id.w_small_ll_view_one));
        assertEquals("35", text(widget, R.id.w_small_tv_current_consumption_decimal_value));
        assertEquals("Stanje", text(widget, R.id.w_small_tv_title_type_one));
        assertEquals("Velja do", text(widget, R.id.w_small_tv_first_title));
        assertEquals("30.6.2030", text(widget, R.id.w_small_tv_first_value));
        // The refresh records that this widget's number is prepaid.
        assertTrue(WidgetHelper.getIsPrepaid(app, id));

        tap(id, R.id.w_small_ll_profile);
        // peek waits without consuming, so the following getNext still returns the same intent.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(TelekomWidgetSmallConfigureActivity.class.getName(), reopened.getComponent().getClassName());
        // The reopened screen carries this widget's id, so its choice applies to this widget.
        assertEquals(id, reopened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void smallDrawsTotalUsageAndAnUnlimitedPlan() {
        signIn();
        int total = placeSmall("041111111", WidgetConstant.SMALL_WIDGET_TOTAL_USAGE_SELCTED);
        // Plan id "3002" is the unlimited plan this test expects. Both widgets are placed before
        // the single tap.
        int unlimited = placeSmall("051333333", "3002");
        tap(total, R.id.w_small_ll_refresh);
        // The total-usage view shows 29 and 69 as whole and decimal parts, with subscription and
        // extras below.
        waitForText(total, R.id.w_small_tv_current_consumption_value, "29");
        View widget = widgets.getViewFor(total);
        assertEquals("Skupaj porabljeno", text(widget, R.id.w_small_tv_title_type_one));
        assertEquals("69", text(widget, R.id.w_small_tv_current_consumption_decimal_value));
        assertEquals("Naročnina:", text(widget, R.id.w_small_tv_first_title));
        assertEquals("24,99 €", text(widget, R.id.w_small_tv_first_value));
        assertEquals("3,20 €", text(widget, R.id.w_small_tv_second_value));
        assertEquals("Dodatne storitve:", text(widget, R.id.w_small_tv_third_title));

        // The one refresh tap refreshed every small widget.
        waitForText(unlimited, R.id.w_small_tv_title_prepaid, "KLICI V OMREŽJU");
        widget = widgets.getViewFor(unlimited);
        assertTrue(shown(widget, R.id.w_small_img_infinity));
        // INVISIBLE rather than GONE: the circle still takes its space while the infinity image is
        // shown.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.w_small_ll_circle_prepaid).getVisibility());
    }

    @Test
    public void expiredSessionSignsInAgainInTheBackgroundAndRetries() {
        signIn();
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        // The expired cookie is saved before placing, so both the first draw and the refresh meet
        // it.
        int id = placeSmall("041111111", "1002");
        tap(id, R.id.w_small_ll_refresh);
        waitForText(id, R.id.w_small_tv_title, "POGOVORI");
        // The refreshed data shows the retry after signing in again succeeded.
        assertEquals("368", text(widgets.getViewFor(id), R.id.w_small_tv_value));
        assertFalse(AccountHelper.getTSsessionCookie(app).contains("expired"));
    }

    @Test
    public void aSessionStillRejectedAfterSigningInAgainEndsInNotLoggedIn() {
        signIn();
        // The server keeps rejecting the session: each new one the sign-in stores is replaced by an expired one.
        SharedPreferences.OnSharedPreferenceChangeListener reject = (prefs, key) -> {
            // The contains check stops recursion: saving the expired cookie fires this listener
            // again, and by then it does nothing.
            if (!AccountHelper.getTSsessionCookie(app).contains("expired")) AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        };
        // Registered on the preference file the cookie is assumed to be stored in. A different
        // file would make the listener never fire.
        app.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(reject);
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        int small = placeSmall("041111111", "1002");
        waitForText(small, R.id.w_small_tv_phone_number, "041 111 111"); // the placing draw's delayed second pass is done
        tap(small, R.id.w_small_ll_refresh);
        // After one more sign-in the session is still rejected, so the widget gives up and shows
        // the signed-out message.
        waitForText(small, R.id.w_full_tv_error_msg, "Niste prijavljeni");

        // The full widget is checked too, to confirm it follows the same path to the same message.
        int full = place(TelekomWidgetFull.class, R.layout.widget_telekom_full);
        WidgetHelper.saveSelectedMobileNumber(app, full, "041111111");
        tap(full, R.id.w_full_ll_refresh);
        waitForText(full, R.id.w_full_tv_error_msg, "Niste prijavljeni");
    }

    @Test
    public void smallShowsItsErrorTexts() {
        // No signIn here, so the first draw already has the signed-out message.
        int id = placeSmall("041111111", "1001");
        assertEquals("Niste prijavljeni", text(widgets.getViewFor(id), R.id.w_full_tv_error_msg));
        // Errors in the small layout are shown in llErrorWidgetTwo.
        assertTrue(shown(widgets.getViewFor(id), R.id.llErrorWidgetTwo));
        // With fingerprint sign-in set, the signed-out case asks for the fingerprint in the app
        // instead.
        AccountHelper.setFingerprint(app, true);
        tap(id, R.id.w_small_ll_refresh);
        waitForText(id, R.id.w_full_tv_error_msg, "Prijavite se s prstnim odtisom v aplikaciji");

        signIn();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the test.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        tap(id, R.id.w_small_ll_refresh);
        waitForText(id, R.id.w_full_tv_error_msg, "Ni povezave");

        // A 401 whose new sign-in fails ends in the unknown error.
        shadowOf(network).setActiveNetworkInfo(online);
        // Together with the wrong password on the next line, the 401 leads to a new sign-in that
        // also fails.
        AccountHelper.saveTSsessionCookie(app, "iPlanetDirectoryPro=expired");
        AccountHelper.saveUsernamePassword(app, "test", "napacno");
        tap(id, R.id.w_small_ll_refresh);
        waitForText(id, R.id.w_full_tv_error_msg, "Napaka pri osveževanju");
    }

    @Test
    public void fullConfigureSavesTheNumberAndTheListShowsSummaryAndPlans() {
        signIn();
        int id = place(TelekomWidgetFull.class, R.layout.widget_telekom_full);
        Activity screen = Robolectric.buildActivity(TelekomWidgetFullConfigureActivity.class, configure(id)).setup().get();
        RecyclerView list = screen.findViewById(R.id.w_full_config_list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Unlike the small screen, a single tap on a number row chooses it and ends the screen.
        row(list, 0).performClick();
        // The screen finishes after saving, so the test waits before reading the result.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        View widget = widgets.getViewFor(id);
        assertEquals("041 111 111", text(widget, R.id.w_full_tv_phone_number));
        assertEquals("PAKET M", text(widget, R.id.w_full_tv_package_name));
        assertTrue(shown(widget, R.id.w_full_ll_ok));

        // A fresh factory reads what the configure screen saved for this id.
        RemoteViewsService.RemoteViewsFactory rows = listOf(id);
        // For this postpaid number there are four rows: a summary at 0, then plans.
        assertEquals(4, rows.getCount());
        View summary = rowAt(rows, 0);
        assertEquals("Skupaj porabljeno", text(summary, R.id.w_full_data_tv_current_consumption));
        assertEquals("29", text(summary, R.id.w_full_data_tv_current_consumption_value));
        assertEquals("69", text(summary, R.id.w_full_data_tv_current_consumption_decimal_value));
        assertEquals("Klici v tujino:", text(summary, R.id.w_full_data_tv_param_two));
        View plan = rowAt(rows, 3);
        // Row 3 is a metered postpaid plan, drawn in the postpaid row layout with the label
        // upper-cased.
        assertTrue(shown(plan, R.id.w_full_data_ll_row_postpaid));
        assertEquals("MOBILNI INTERNET V SLO ALI EU", text(plan, R.id.w_full_data_tv_data_one));
        assertEquals("V EU še: 768 MB", text(plan, R.id.w_full_data_tv_data_two));
        assertEquals("1536", text(plan, R.id.w_full_data_tv_data_three_value));
        assertEquals("2048", text(plan, R.id.w_full_data_tv_data_four_value));
    }

    @Test
    public void fullRefreshShowsPrepaidRowsWithTheUnlimitedPlan() {
        signIn();
        int id = place(TelekomWidgetFull.class, R.layout.widget_telekom_full);
        WidgetHelper.saveSelectedMobileNumber(app, id, "051333333");
        tap(id, R.id.w_full_ll_refresh);
        // No configure screen here: a saved number plus a refresh tap is enough to fill the
        // widget.
        waitForText(id, R.id.w_full_tv_package_name, "MOBI PAKET");
        // w_full_ll_ok shows once the data is in, after the package name is set.
        TestSupport.waitFor(() -> shown(widgets.getViewFor(id), R.id.w_full_ll_ok));

        RemoteViewsService.RemoteViewsFactory rows = listOf(id);
        // Three rows for this prepaid number: the summary, one metered plan and one unlimited
        // plan.
        assertEquals(3, rows.getCount());
        View summary = rowAt(rows, 0);
        assertEquals("Stanje", text(summary, R.id.w_full_data_tv_current_consumption));
        assertEquals("12", text(summary, R.id.w_full_data_tv_current_consumption_value));
        // For prepaid, the summary row shows the balance and the validity date.
        assertEquals("30.6.2030", text(summary, R.id.w_full_data_tv_param_one_middle_value));
        View unlimited = rowAt(rows, 2);
        assertEquals("KLICI V OMREŽJU", text(unlimited, R.id.w_full_data_tv_data_one_prepaid));
        assertTrue(shown(unlimited, R.id.w_full_data_img_infinity));
        // The right-hand figures are hidden but keep their space while the infinity image shows.
        assertEquals(View.INVISIBLE, unlimited.findViewById(R.id.w_full_data_ll_right_container_prepaid).getVisibility());

        // The list recycles row views: a metered plan drawn into the unlimited plan's view hides the image.
        rows.getViewAt(1).reapply(app, unlimited);
        assertEquals(View.GONE, unlimited.findViewById(R.id.w_full_data_img_infinity).getVisibility());
        // The metered plan's value lands in the small prepaid value view of the reused row.
        assertEquals("3920", text(unlimited, R.id.w_full_data_tv_data_three_value_prepaid_small));
    }

    @Test
    public void periodicJobAndScreenOnRefreshTheWidgets() throws Exception {
        // Placed without signIn. The background paths only have to send refresh broadcasts here.
        int id = place(TelekomWidgetSmall.class, R.layout.widget_telekom_small);
        ShadowApplication shadowApp = shadowOf(app);
        // Clears jobs from earlier tests, so the count of one below covers only this start.
        JobManager.instance().cancelAll();
        Intent main = AppStartTest.startFromLauncher();
        // Starting from the launcher also starts the service that handles the app being swiped
        // away.
        assertEquals(OnClearFromRecentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Setting up MainActivity is what schedules the periodic job.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("periodic_job_tag");
        assertEquals(1, jobs.size());
        JobRequest job = jobs.iterator().next();
        // A 15-minute interval, that is 900000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMs());

        // Clears earlier broadcasts so the check below sees only what the job sends.
        shadowApp.clearBroadcastIntents();
        // Runs the job right away on this thread through the library's common proxy, without
        // waiting for the scheduler.
        Job.Result result = new JobProxy.Common(app, new JobCat("WidgetTest"), job.getJobId()).executeJobRequest(job, null);
        assertEquals(Job.Result.SUCCESS, result);
        // Running the job also registers UnlockReceiver for screen-on, which the next step depends
        // on.
        assertTrue(shadowApp.getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof UnlockReceiver
                && r.intentFilter.hasAction(Intent.ACTION_SCREEN_ON)));
        assertUpdateSentToSmallOnly(shadowApp, id);

        shadowApp.clearBroadcastIntents();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The shadow records the sent screen-on intent too, so more than one broadcast means the
        // receiver sent its own update.
        TestSupport.waitFor(() -> shadowApp.getBroadcastIntents().size() > 1);
        assertUpdateSentToSmallOnly(shadowApp, id);

        // Swiping the app away clears the running flag and refreshes both kinds of widget.
        WidgetHelper.saveIsAppRunning(app, true);
        shadowApp.clearBroadcastIntents();
        // Calls onTaskRemoved directly, as the system would when the app is swiped from recents.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(new Intent());
        assertFalse(WidgetHelper.getIsAppRunning(app));
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowApp.getBroadcastIntents()) actions.add(i.getAction());
        // containsAll ignores order and extra broadcasts, and requires both refresh actions.
        assertTrue(actions.containsAll(Arrays.asList(TelekomWidgetSmall.REFRESH_CLICKED, TelekomWidgetFull.REFRESH_CLICKED)));
    }

    private static void assertUpdateSentToSmallOnly(ShadowApplication shadowApp, int id) {
        List<Intent> updates = new ArrayList<>();
        for (Intent i : shadowApp.getBroadcastIntents()) {
            // Only update broadcasts count. Refresh-click and screen-on intents in the same list
            // are skipped.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) updates.add(i);
        }
        // Exactly one update, so a second update to any provider fails the test.
        assertEquals(1, updates.size());
        assertEquals(TelekomWidgetSmall.class.getName(), updates.get(0).getComponent().getClassName());
        // Only the first id is checked. That is enough here because each test places one small
        // widget.
        assertEquals(id, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }
}
