/*
 * Robolectric tests for the app's web view screens: the drawer fragments on MainActivity, the four
 * contact activities, the TID home, an account status tab and the rating page. signIn() first runs
 * the real sign-in tasks so that a session cookie is stored. checkScreen() and
 * refusesBadCertificateAndLinklessWindow() then check each screen's loaded URL, cookie, JavaScript
 * bridge and refusals. The PDF tests drive the storage permission, the DownloadManager requests
 * and the completion broadcast. RecordingAnalytics puts FirebaseAnalytics calls into one static
 * list, which is cleared before each test, as is FileProvider's static cache.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import si.meldalio.selfcare.Activity.ErrorHistoryActivity;
import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Activity.RateAppActivity;
import si.meldalio.selfcare.Activity.ReclamationHistoryActivity;
import si.meldalio.selfcare.Activity.ReportErrorActivity;
import si.meldalio.selfcare.Activity.ReportReclamationActivity;
import si.meldalio.selfcare.Connection.CheckLoyaltyTask;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Fragment.GDPRFragment;
import si.meldalio.selfcare.Fragment.LoyaltyFragment;
import si.meldalio.selfcare.Fragment.TIDFragment;
import si.meldalio.selfcare.Fragment.WebViewFragment;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.AnalyticsWebInterface;
import si.meldalio.selfcare.Helper.WidgetHelper;

/** The web screens (session cookie, renewal, PDF, e-mail, Back, analytics), the video link and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebScreensTest.RecordingAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class WebScreensTest {

    /**
     * When a screen's web view client is handed this sign-in address, the screen must renew the
     * session and reload its page (see checkScreen).
     */
    private static final String SIGN_IN_PAGE = "https://prijava.meldalio.si/sso/UI/Login?goto=https%3A%2F%2Fportal.operator.example";
    /**
     * A .pdf on the portal host: its downloads carry the session cookie, while a PDF from another
     * host is downloaded without it.
     */
    private static final String PDF = "https://portal.operator.example/sl/app/invoices/racun-2024-01.pdf";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Records what reaches FirebaseAnalytics. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static, so the list is shared by every shadowed instance and every test; each entry is
         * {name, params} or {name, value}.
         */
        static final List<Object[]> calls = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            calls.add(new Object[]{name, params});
        }

        @Implementation
        public void setUserProperty(String name, String value) {
            calls.add(new Object[]{name, value});
        }
    }

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    @Before
    public void clear() {
        // Without this, calls from earlier tests would still be in the list.
        RecordingAnalytics.calls.clear();
        // FileProvider keeps the storage roots that it first saw, and each test has its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Signs in as LoginFragment does: LoginTask, then CheckLoyaltyTask and NadprijavaTask; remember-me on. */
    private void signIn(String user, String password) {
        // A static counter, reset so that each sign-in, including the second one in the first
        // test, starts from 0.
        LoginTask.counter = 0;
        // Starts at -1, so the wait ends only when NadprijavaTask reports 0; any other result
        // makes waitFor time out after 20 s.
        int[] done = {-1};
        // The loyalty check and NadprijavaTask start only inside LoginTask's callback, and the
        // callback's code is not checked.
        new LoginTask(ctx, code -> {
            new CheckLoyaltyTask(ctx).execute();
            new NadprijavaTask(ctx, result -> done[0] = result).execute();
        }).execute(user, password);
        TestSupport.waitFor(() -> done[0] == 0);
        AccountHelper.saveRememberMe(ctx, true);
    }

    private String session() {
        // The part before the first ';': a stored "name=value; Domain=…; Path=/" gives
        // "name=value".
        return AccountHelper.getTSsessionCookie(ctx).split(";")[0];
    }

    private String string(int id, Object... args) {
        // Looks up a resource string with format arguments, as the video URLs need for the link's
        // query.
        return ctx.getString(id, args);
    }

    private static MainActivity openVideoLink(String status) {
        // The status becomes the link's path and "sess42" its query, and the query reappears in
        // the loaded URL (see videoLinkOpensProfileOnItsStatus).
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telekom://video/" + status + "?sess42"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // The intent names MainActivity explicitly, so no intent resolution takes place; the video
        // test checks resolution separately.
        link.setClassName("si.meldalio.selfcare", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, link).setup().get();
    }

    private static void openFromDrawer(MainActivity main, String label) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer items are lists with the label at index 1, and labels must match exactly.
            if (label.equals(((List<?>) drawer.getAdapter().getItem(i)).get(1))) {
                drawer.performItemClick(null, i, i);
                // Idling lets the click's work finish on the main looper before the caller reads
                // content_frame.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown label fails the test instead of silently doing nothing.
        fail("no drawer item " + label);
    }

    private static void show(MainActivity main, Fragment fragment) {
        // commitNow applies the replacement synchronously, so the new fragment's views exist when
        // the caller looks them up.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Checks the page, the cookie (stale ones cleared first) and the JS object; then sends the page to the sign-in page and waits for the renewed session's reload. */
    private void checkScreen(Activity screen, String url) {
        // Every screen checked here uses the id gdpr_web_view for its page.
        WebView webView = screen.findViewById(R.id.gdpr_web_view);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        // getCookie joins all the cookies for a URL, so equality with the bare session pair means
        // this is the only cookie for web_view_url.
        assertEquals(session(), CookieManager.getInstance().getCookie(string(R.string.web_view_url)));
        assertTrue(page.getJavascriptInterface("AnalyticsWebInterface") instanceof AnalyticsWebInterface);
        // Any mode except always-allow passes here; the TID and rating tests require never-allow.
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.getSettings().getMixedContentMode());
        refusesBadCertificateAndLinklessWindow(webView);

        // An expired cookie is stored, so the renewal has to replace it.
        AccountHelper.saveTSsessionCookie(ctx, "iPlanetDirectoryPro=expired; Domain=.meldalio.si; Path=/");
        // Returning true means the screen handles the sign-in URL itself and the WebView does not
        // load it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, SIGN_IN_PAGE));
        // The renewal runs in the background; the wait ends at the first reload and fails after 20
        // s.
        TestSupport.waitFor(() -> page.getReloadInvocations() == 1);
        assertNotEquals("iPlanetDirectoryPro=expired", session());
        // The renewed pair is also written into the CookieManager.
        assertEquals(session(), CookieManager.getInstance().getCookie(string(R.string.web_view_url)));
    }

    /** Neither button of the invalid-certificate dialog loads the page; a window that script opens (no link) opens nothing. */
    private void refusesBadCertificateAndLinklessWindow(WebView webView) {
        boolean[] proceeded = {false};
        // Records proceed(); cancel() does nothing, so only proceeding can fail the check.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        };
        // button1 and button2 are the dialog's positive and negative buttons; each round raises a
        // new SSL error, with a null error object, and so gets its own dialog.
        for (int button : new int[]{android.R.id.button1, android.R.id.button2}) {
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            // Runs whatever the click posted before the next round or the assertion.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(proceeded[0]);
        // With checkActivities on, starting an activity that no app resolves throws, so any
        // attempt to open the empty link would fail the test.
        shadowOf((Application) ctx).checkActivities(true);
        // The hit test carries no link to open.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // Returning false tells the WebView that no window was created.
        assertFalse(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, false, null));
        shadowOf((Application) ctx).checkActivities(false);
    }

    private static void staleCookie() {
        CookieManager.getInstance().setCookie("https://portal.operator.example", "stale=1");
    }

    @Test
    public void eachWebScreenLoadsItsPageWithTheSessionAndRenewsIt() {
        signIn("test", "test123");
        // "test" has accounts; the video link opens Moj Profil (not the account home) with the same drawer
        MainActivity main = openVideoLink("uspesno");
        // Each pair is a drawer label and the URL resource its screen must load.
        Object[][] screens = {
                {"Moj Profil", R.string.web_view_user_profile}, {"Računi", R.string.web_view_invoices},
                {"Nastavitve zasebnosti", R.string.web_view_gdpr}, {"Maks, digitalni svetovalec", R.string.web_view_maks},
                {"Program zvestobe", R.string.web_view_loyalty_activation}};
        for (Object[] screen : screens) {
            staleCookie();
            openFromDrawer(main, (String) screen[0]);
            checkScreen(main, string((Integer) screen[1]));
            View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            assertFalse(page.findViewById(R.id.title).isShown()); // no band above the page
        }

        // The contact screens are separate activities, built without an intent, and each loads its
        // own URL resource.
        Object[][] contactScreens = {
                {ReportErrorActivity.class, R.string.web_view_error_report},
                {ErrorHistoryActivity.class, R.string.web_view_error_view},
                {ReportReclamationActivity.class, R.string.web_view_reclamation_report},
                {ReclamationHistoryActivity.class, R.string.web_view_reclamation_history}};
        for (Object[] screen : contactScreens) {
            staleCookie();
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen[0]).setup().get();
            checkScreen(activity, string((Integer) screen[1]));
            View title = activity.findViewById(R.id.title);
            // Unlike the drawer screens, these show a title band with a real height.
            assertTrue(title.isShown() && title.getHeight() > 0);
        }

        // For the second user, the same drawer label loads the loyalty page itself instead of the
        // activation page.
        signIn("zvest", "zvest123");
        MainActivity member = openVideoLink("uspesno");
        openFromDrawer(member, "Program zvestobe");
        checkScreen(member, string(R.string.web_view_loyalty));
    }

    @Test
    public void videoLinkOpensProfileOnItsStatus() {
        signIn("test", "test123");
        // An implicit browsable link must resolve through the manifest to MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telekom://video/uspesno?sess42"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Object[][] statuses = {{"uspesno", R.string.web_view_video_id_uspesno}, {"neuspesno", R.string.web_view_video_id_neuspesno},
                {"neuspesnoTehnicno", R.string.web_view_video_id_neuspesno_technical}};
        for (Object[] status : statuses) {
            MainActivity main = openVideoLink((String) status[0]);
            // Each status picks its own URL resource, formatted with the link's query sess42.
            assertEquals(string((Integer) status[1], "sess42"),
                    shadowOf((WebView) main.findViewById(R.id.gdpr_web_view)).getLastLoadedUrl());
        }
    }

    private void visits(int count, int daysAgo, boolean shownAfter7Days) {
        // Stores the visit count, a last-visit date daysAgo days back and, if asked, the
        // saveVisits7days flag.
        AccountHelper.saveVisits(ctx, count);
        AccountHelper.saveVisitsDate(ctx, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        if (shownAfter7Days) AccountHelper.saveVisits7days(ctx);
    }

    private static boolean ratePromptShown() {
        // Only a dialog that is still showing and has the rate prompt's title counts; a null
        // latest dialog means no prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && "DELITE SVOJO IZKUŠNJO Z NAMI".equals(
                ((TextView) dialog.findViewById(R.id.intro_title_text)).getText().toString());
    }

    @Test
    public void ratePromptFollowsVisitRules() {
        // Each case is {visits, days ago, flag set, prompt expected}; of these, only 10 visits 90
        // days back with the flag set shows the prompt.
        Object[][] cases = {{2, 30, false, false}, {3, 6, false, false}, {9, 100, true, false}, {3, 30, true, false},
                {10, 90, true, true}};
        for (Object[] c : cases) {
            // Reset so that a dialog from the previous case cannot count.
            ShadowDialog.reset();
            visits((Integer) c[0], (Integer) c[1], (Boolean) c[2]);
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(c[0] + " visits, " + c[1] + " days", c[3], ratePromptShown());
        }
        // After the last case, which showed the prompt, the stored count is 0.
        assertEquals(0, AccountHelper.getVisits(ctx));
    }

    @Test
    public void ratePromptOpensRateAppWhichClosesAfterThanks() {
        signIn("test", "test123");
        // 3 visits 7 days back with the flag unset: unlike the case of 3 visits 6 days back above,
        // this shows the prompt, and the flag is then set.
        visits(3, 7, false);
        MainActivity main = openVideoLink("uspesno");
        assertTrue(ratePromptShown());
        assertTrue(AccountHelper.getVisits7days(ctx));
        // intro_nadaljuj is the prompt's button that goes on to the rating screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.intro_nadaljuj).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RateAppActivity.class.getName(), next.getComponent().getClassName());
        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class, next).setup().get();
        WebView webView = rate.findViewById(R.id.rate_app_webview);
        // "test" as character codes + 100: t=216 e=201 s=215
        assertEquals(string(R.string.web_view_rate_app) + "&sid=1000001&e=216201215216", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // Loading the thanks page schedules the close: 2.9 s later the screen is still open, and
        // 0.2 s more closes it, so the delay lies between 2.9 and 3.1 s.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://portal.operator.example/sl/app/rate/zahvala");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(rate.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(rate.isFinishing());
    }

    private DownloadManager.Request lastDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
        // Returns null when nothing was queued, otherwise the newest request.
        return downloads.getRequestCount() == 0 ? null : downloads.getRequest(downloads.getRequestCount() - 1);
    }

    /** A .pdf link asks for the storage permission; the answer comes back as the system sends it, with the code that was requested. */
    private int clickPdfAndAnswer(Activity activity, WebView webView, int answer) {
        // Denied first, so the screen must ask for the permission rather than download straight
        // away.
        shadowOf((Application) ctx).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PDF));
        // The request leaves as an activity started for result, which is how the platform shows
        // its permission dialog.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting before the result arrives keeps any permission check the screen repeats
            // consistent with the answer.
            shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The extras use the platform's own keys for the permission names and their results.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer}));
        // The count is cumulative over the test: 0 after the denial, then one more for each
        // granted answer.
        return shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void pdfDownloadsAfterTheGrantAndOpensThroughTheProvider() {
        signIn("tid", "tid123");
        // Mounted storage lets the download go to the Downloads folder; the browser test removes
        // the storage instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "tid" lands on TIDFragment, whose page is the first to get the PDF.
        assertTrue(content(main) instanceof TIDFragment);
        WebView tid = main.findViewById(R.id.gdpr_web_view);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, tid.getSettings().getMixedContentMode());
        refusesBadCertificateAndLinklessWindow(tid);
        assertEquals(0, clickPdfAndAnswer(main, tid, PackageManager.PERMISSION_DENIED));
        assertEquals(1, clickPdfAndAnswer(main, tid, PackageManager.PERMISSION_GRANTED));
        show(main, new GDPRFragment());
        // The same flow holds on the GDPR fragment, the error history activity and the loyalty
        // fragment, giving counts 2 to 4.
        assertEquals(2, clickPdfAndAnswer(main, main.findViewById(R.id.gdpr_web_view), PackageManager.PERMISSION_GRANTED));
        ErrorHistoryActivity errors = Robolectric.buildActivity(ErrorHistoryActivity.class).setup().get();
        assertEquals(3, clickPdfAndAnswer(errors, errors.findViewById(R.id.gdpr_web_view), PackageManager.PERMISSION_GRANTED));
        show(main, new LoyaltyFragment());
        WebView loyalty = main.findViewById(R.id.gdpr_web_view);
        assertEquals(4, clickPdfAndAnswer(main, loyalty, PackageManager.PERMISSION_GRANTED));

        DownloadManager.Request request = lastDownload();
        ShadowDownloadManager.ShadowRequest recorded = shadowOf(request);
        assertEquals(Uri.parse(PDF), recorded.getUri());
        // The file is named after the URL's last segment and placed under the public Downloads
        // directory.
        assertTrue(recorded.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/racun-2024-01.pdf"));
        // The header carries the whole stored cookie, attributes included, not just the pair that
        // session() returns.
        assertTrue(recorded.getRequestHeaders().contains(new Pair<>("Cookie", AccountHelper.getTSsessionCookie(ctx))));

        // a new window for a PDF (permission already granted) downloads at once
        shadowOf(loyalty).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PDF));
        // isUserGesture is true, and the hit test supplies the link the new window would open.
        shadowOf(loyalty).getWebChromeClient().onCreateWindow(loyalty, false, true, null);
        assertEquals(5, shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // This broadcast carries no download id, and the newest download is opened through the
        // FileProvider content URI with the PDF type.
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://si.meldalio.selfcare.provider/download/racun-2024-01.pdf", open.getDataString());
    }

    /** Adds an account status tab (WebViewFragment) on the accounts page and returns its web view. */
    private WebView statusTab(MainActivity main) {
        Bundle args = new Bundle();
        // The tab loads the page given in its "url" argument.
        args.putString("url", string(R.string.web_view_account_empty));
        WebViewFragment tab = new WebViewFragment();
        tab.setArguments(args);
        // The tab is added by tag without a container, so its view is created but not placed in
        // any layout.
        main.getSupportFragmentManager().beginTransaction().add(tab, "tab").commitNow();
        return tab.getView().findViewById(R.id.status_webview);
    }

    @Test
    public void pdfFromAnotherHostGoesWithoutTheCookieAndAMissingViewerIsToldNotCrashed() {
        signIn("tid", "tid123");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is granted beforehand, so downloads start without a permission round.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String foreign = "https://letaki.example/ponudba.pdf";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView status = statusTab(main);
        shadowOf(status).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, foreign));
        // A new window on a PDF from another host downloads it with no request headers, so the
        // session cookie is not sent there.
        shadowOf(status).getWebChromeClient().onCreateWindow(status, false, true, null);
        assertEquals(Uri.parse(foreign), shadowOf(lastDownload()).getUri());
        assertTrue(shadowOf(lastDownload()).getRequestHeaders().isEmpty());
        for (Class<? extends Activity> screen : java.util.Arrays.asList(ErrorHistoryActivity.class,
                ReportReclamationActivity.class, ReclamationHistoryActivity.class)) {
            WebView webView = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.gdpr_web_view);
            // These three contact screens treat a link to a PDF on another host the same way.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, foreign));
            assertEquals(Uri.parse(foreign), shadowOf(lastDownload()).getUri());
            assertTrue(shadowOf(lastDownload()).getRequestHeaders().isEmpty());
        }

        ReportErrorActivity report = Robolectric.buildActivity(ReportErrorActivity.class).setup().get();
        WebView webView = report.findViewById(R.id.gdpr_web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PDF));
        long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"); // the last download's id
        shadowOf((Application) ctx).checkActivities(true); // no app here opens a PDF
        // The completion broadcast names that download; with no viewer available, the screen shows
        // pdf_no_viewer instead of throwing.
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.pdf_no_viewer), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog latestAlert(String message) {
        // The cast and the message check fail the test if the latest dialog is of another kind or
        // says something else.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void pdfWithoutStorageOffersTheBrowserAndMailtoTheEmailApp() {
        signIn("tid", "tid123");
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the storage removed, the PDF is not downloaded and the user is offered the browser
        // instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(main, new GDPRFragment());
        WebView webView = main.findViewById(R.id.gdpr_web_view);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PDF));
        assertEquals(null, lastDownload());
        latestAlert("Za nadaljevanje boste preusmerjeni na spletni brskalnik.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser intent is started from the application context, unlike the chooser below,
        // which MainActivity starts.
        Intent browser = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PDF, browser.getDataString());

        // A mailto link is also intercepted and must first be confirmed in an alert.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:pomoc@meldalio.si"));
        latestAlert("Za nadaljevanje boste preusmerjeni na aplikacijo za pošiljanje e-pošte.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SENDTO intent whose mailto URI carries the address as its
        // scheme-specific part.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("pomoc@meldalio.si", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void pageLoadsMarkTheAppRunningAndTheSignInPageRenewsTheSession() {
        signIn("tid", "tid123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView tid = main.findViewById(R.id.gdpr_web_view);
        // The TID page and an account status tab must behave alike.
        WebView status = statusTab(main);

        refusesBadCertificateAndLinklessWindow(status);
        for (WebView webView : new WebView[]{tid, status}) {
            // Finishing a page load sets WidgetHelper's app-running flag.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, string(R.string.web_view_account_empty));
            assertTrue(WidgetHelper.getIsAppRunning(ctx));
            AccountHelper.saveTSsessionCookie(ctx, "iPlanetDirectoryPro=expired; Domain=.meldalio.si; Path=/");
            // A profile login URL also counts as a sign-in page: it is intercepted, clears the
            // running flag and starts the renewal.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://moj.meldalio.si/sl/Profile/Login/Index"));
            assertFalse(WidgetHelper.getIsAppRunning(ctx));
            // Each web view has its own reload counter, so the wait for 1 holds again in the
            // second round.
            TestSupport.waitFor(() -> shadowOf(webView).getReloadInvocations() == 1);
            assertEquals(session(), CookieManager.getInstance().getCookie(string(R.string.web_view_url)));
        }
    }

    private static void pressBack(WebView webView) {
        // WebView hands key events to its (absent) engine, so the screen's key listener is called directly
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
        // Reads the OnKeyListener from View's private listener info by reflection, and sends it
        // only a key-down event.
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsThroughThePageHistoryThenLeaves() {
        signIn("tid", "tid123");
        Intent start = AppStartTest.startFromLauncher();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(content(main) instanceof TIDFragment);

        openFromDrawer(main, "Moj Profil");
        WebView profile = main.findViewById(R.id.gdpr_web_view);
        // With page history, Back steps the page back once and stays on the screen.
        shadowOf(profile).setCanGoBack(true);
        pressBack(profile);
        assertEquals(1, shadowOf(profile).getGoBackInvocations());
        shadowOf(profile).setCanGoBack(false);
        // Without history, Back leaves the profile and returns to the TID home.
        pressBack(profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof TIDFragment);

        openFromDrawer(main, "Nastavitve zasebnosti");
        // Opened after the return home, the privacy settings page with no history ends the
        // activity on Back.
        pressBack(main.findViewById(R.id.gdpr_web_view));
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageScriptsReachFirebaseAnalytics() {
        // The error report screen sets up the bridge without any sign-in.
        Activity screen = Robolectric.buildActivity(ReportErrorActivity.class).setup().get();
        AnalyticsWebInterface js = (AnalyticsWebInterface) shadowOf((WebView) screen.findViewById(R.id.gdpr_web_view))
                .getJavascriptInterface("AnalyticsWebInterface");
        // Cleared after the screen is built, so only the two calls below are counted.
        RecordingAnalytics.calls.clear();
        // The JSON parameters are mapped by value type: the string to getString, 12.5 to a double,
        // 2 to an int and true to a boolean.
        js.logEvent("racun_odprt", "{\"stevilka\":\"2024-01\",\"znesek\":12.5,\"kosov\":2,\"placan\":true}");
        js.setUserProperty("segment", "zasebni");

        assertEquals(2, RecordingAnalytics.calls.size());
        assertEquals("racun_odprt", RecordingAnalytics.calls.get(0)[0]);
        Bundle params = (Bundle) RecordingAnalytics.calls.get(0)[1];
        assertEquals("2024-01", params.getString("stevilka"));
        assertEquals(12.5, params.getDouble("znesek"), 0);
        assertEquals(2, params.getInt("kosov"));
        assertTrue(params.getBoolean("placan"));
        assertEquals("zasebni", RecordingAnalytics.calls.get(1)[1]);
    }
}
