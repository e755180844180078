/*
 * Robolectric tests of MainActivity's information screens against StubServer, each starting from
 * the launcher through AppStartTest.startFromLauncher, so the user is signed out unless a test
 * saves credentials. Screens are reached by drawer label or the top bar buttons, and most checks
 * wait for a list to reach an exact row count. The tests cover the notification badge and detail
 * pager with read marks and link handling, contacts signed out and as a business user, the FAQ
 * accordion, other apps with their icon cache, saved copies used when a download fails or the
 * device is offline, and the about screen.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.meldalio.selfcare.Activity.ErrorHistoryActivity;
import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Activity.NotificationDetailActivity;
import si.meldalio.selfcare.Activity.ReclamationHistoryActivity;
import si.meldalio.selfcare.Activity.ReportErrorActivity;
import si.meldalio.selfcare.Activity.ReportReclamationActivity;
import si.meldalio.selfcare.Fragment.NotificationsFragment;
import si.meldalio.selfcare.Fragment.OtherAppsFragment;
import si.meldalio.selfcare.Fragment.PreloginFragment;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.FaqHelper;
import si.meldalio.selfcare.Helper.NotificationsHelper;
import si.meldalio.selfcare.Model.FAQdataArr;
import si.meldalio.selfcare.Model.Notification;
import si.meldalio.selfcare.Model.OtherApp;

/** Notifications, contacts and help, FAQ, other apps and about, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields wrap the same application: the plain context for services and helpers, the
     * shadow for reading started activities in order.
     */
    private final ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    private static ActivityController<MainActivity> startMain() {
        // Builds MainActivity from the launcher's hand-off intent, so it starts as it would after
        // the splash screen.
        Intent next = AppStartTest.startFromLauncher();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        TestSupport.waitFor(() -> true);
        return controller;
    }

    private static void openDrawer(MainActivity main, String label) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Drawer items are lists with the label second; equals on a String needs an exact
            // label, and performItemClick with a null view still runs the click listener for
            // position i.
            if (((ArrayList<?>) drawer.getAdapter().getItem(i)).get(1).equals(label)) {
                drawer.performItemClick(null, i, i);
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /** The list with this id once it shows the given number of rows. */
    private static ListView list(MainActivity main, int id, int rows) {
        // The view is looked up on each poll because the screen's fragment may not have inflated
        // it yet; it is returned once its adapter holds exactly rows items.
        TestSupport.waitFor(() -> main.findViewById(id) != null
                && ((ListView) main.findViewById(id)).getAdapter().getCount() == rows);
        return main.findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirmLatestDialog() {
        // The latest dialog must be an appcompat AlertDialog; links and store rows ask first, and
        // only its positive button starts the next activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** The no-connection alert is up; it is closed so that the next check needs a new one. */
    private static void assertAlertShownAndClose() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network puts the rest of the test offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** On the notifications screen the help and sales-points buttons stand at the bar's right, clear of the title. */
    private static void assertBarButtonsRight(MainActivity main) {
        View bar = main.findViewById(R.id.top_bar), title = main.findViewById(R.id.title);
        View help = main.findViewById(R.id.action_help), points = main.findViewById(R.id.action_sales_points);
        assertEquals("Obvestila", ((TextView) title).getText().toString());
        // Help must sit flush with the bar's right padding and sales points right against help;
        // the width check keeps a collapsed button from passing the title check trivially.
        assertEquals(bar.getWidth() - bar.getPaddingRight(), help.getRight());
        assertEquals(help.getLeft(), points.getRight());
        assertTrue(points.getWidth() > 0 && title.getRight() <= points.getLeft());
    }

    @Test
    public void notificationsFromBellPageThroughDetailAndMarkRead() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        TextView badge = main.findViewById(R.id.notifications_count);
        // The stub serves three notifications and none are read yet, so the badge shows 3.
        TestSupport.waitFor(() -> badge.getText().toString().equals("3"));
        assertEquals(View.VISIBLE, badge.getVisibility());

        main.findViewById(R.id.action_notifications).performClick();
        ListView list = list(main, R.id.myListViewNotification, 3);
        assertBarButtonsRight(main);
        // Row 1 built by the adapter still has the unread background colour.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Vzdrževalna dela", text(row, R.id.rowTitle));
        assertEquals("2024-05-09", text(row, R.id.rowDate));
        int unread = main.getResources().getColor(R.color.background_lightblue);
        assertEquals(unread, ((ColorDrawable) row.getBackground()).getColor());

        list.performItemClick(row, 1, 1);
        Intent intent = app.getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The clicked position reaches the detail screen as the POSITION extra.
        assertEquals(1, intent.getIntExtra("POSITION", -1));

        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.btn_viewpager_right) != null);
        TextView counter = detail.findViewById(R.id.page_counter);
        // The counter is one-based, so position 1 shows 2/3; opening the page marks its id, 302,
        // as read.
        assertEquals("2/3", counter.getText().toString());
        assertEquals(Arrays.asList("302"), AccountHelper.getRead(context));

        detail.findViewById(R.id.btn_viewpager_right).performClick();
        detail.findViewById(R.id.btn_viewpager_right).performClick(); // past the last page: stays there
        TestSupport.waitFor(() -> true);
        // Pages 2/3, 3/3 and then 1/3 have all been shown, so all three ids are in the read list.
        assertEquals("3/3", counter.getText().toString());
        detail.viewPager.setCurrentItem(0, true); // what a swipe back lands on
        assertEquals("1/3", counter.getText().toString());
        assertEquals(3, AccountHelper.getRead(context).size());

        controller.pause().stop().restart().resume(); // back from the detail screen
        // On return the badge shows 0 and is hidden, and row 1 turns from the unread colour to
        // white.
        assertEquals("0", badge.getText().toString());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        int read = main.getResources().getColor(R.color.colorWhite);
        TestSupport.waitFor(() -> ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor() == read);

        TextView title = main.findViewById(R.id.title);
        // Help, back to notifications and then sales points each set the bar title.
        main.findViewById(R.id.action_help).performClick();
        assertEquals("Kontakti in pomoč", title.getText().toString());
        TestSupport.waitFor(() -> main.findViewById(R.id.contacts_help_pager) != null);
        main.findViewById(R.id.action_notifications).performClick();
        main.findViewById(R.id.action_sales_points).performClick();
        assertEquals("Prodajna mesta", title.getText().toString());
        // the pages of the help and sales points screens are their own, not the activity's
        TestSupport.waitFor(() -> true);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void detailPagesMoreThanTenAndItsLinksAskThenOpen() {
        StringBuilder json = new StringBuilder("[");
        // Twelve notifications with ids 1 to 12, each with an email address in its body; the dates
        // are not checked.
        for (int i = 1; i <= 12; i++) {
            json.append(i > 1 ? "," : "").append("{\"Id\":").append(i).append(",\"Title\":\"Obvestilo ").append(i)
                    .append("\",\"Body\":\"<p>Pišite na info@meldalio.si.</p>\",\"Modified\":\"2024-06-0").append(i % 10).append("T10:00\"}");
        }
        // saveNotifications stores this JSON as the copy the detail screen reads.
        NotificationsHelper.saveNotifications(context, json.append("]").toString());

        // POSITION 11 is the twelfth item, beyond ten pages, so the counter reads 12/12 and only
        // id 12 is marked read.
        Intent intent = new Intent(context, NotificationDetailActivity.class).putExtra("POSITION", 11);
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.wv_notification_body) != null);
        assertEquals(11, detail.viewPager.getCurrentItem());
        assertEquals("12/12", ((TextView) detail.findViewById(R.id.page_counter)).getText().toString());
        assertEquals(Arrays.asList("12"), AccountHelper.getRead(context));

        WebView body = null;
        // The pager holds several page views as children, so the body of page 12 is picked by its
        // title.
        for (int i = 0; i < detail.viewPager.getChildCount(); i++) {
            View page = detail.viewPager.getChildAt(i);
            if (text(page, R.id.tv_notification_title).equals("Obvestilo 12")) body = page.findViewById(R.id.wv_notification_body);
        }
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        // The HTML is loaded with a base URL and a script follows straight after the body's last
        // paragraph.
        assertTrue(html.contains("info@meldalio.si.</p><script>"));

        WebViewClient client = shadowOf(body).getWebViewClient();
        // A web link is consumed and starts nothing until the confirm dialog's positive button;
        // then a VIEW intent opens it.
        assertTrue(client.shouldOverrideUrlLoading(body, "http://www.meldalio.si"));
        assertNull(app.getNextStartedActivity());
        confirmLatestDialog();
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.meldalio.si", browser.getDataString());

        // A mailto link also asks first; the started intent wraps a SENDTO to the address in
        // EXTRA_INTENT.
        assertTrue(client.shouldOverrideUrlLoading(body, "mailto:info@meldalio.si"));
        confirmLatestDialog();
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@meldalio.si", mail.getData().getSchemeSpecificPart());

        // A tel link dials at once, with no dialog.
        assertTrue(client.shouldOverrideUrlLoading(body, "tel:0801000"));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0801000", dial.getDataString());
    }

    @Test
    public void contactsSignedOutDialsMailsAndAsksToLogIn() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.action_help).performClick();
        // The wait covers inflation of the contacts page inside the pager.
        TestSupport.waitFor(() -> main.findViewById(R.id.btn_telInfo1) != null);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals("Kontakti", tabs.getTabAt(0).getText().toString());
        assertEquals("Pogosta vprašanja", tabs.getTabAt(1).getText().toString());

        // Signed out, the first info line and the help line each start a dial intent, and the
        // email button a wrapped SENDTO.
        main.findViewById(R.id.btn_telInfo1).performClick();
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000 00 01", dial.getDataString());
        main.findViewById(R.id.btn_telHelp).performClick();
        assertEquals("tel:000 00 03", app.getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_emailInfo).performClick();
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@support.example", mail.getData().getSchemeSpecificPart());

        View overlay = main.findViewById(R.id.dialog_alert);
        // Signed out, each of the four rows starts nothing and shows the in-layout alert overlay,
        // which OK hides before the next row.
        for (int id : new int[]{R.id.btn_reportError, R.id.btn_reportErrorView, R.id.btn_sendReclamation, R.id.btn_reviewReclamation}) {
            main.findViewById(id).performClick();
            assertNull(app.getNextStartedActivity());
            assertEquals(View.VISIBLE, overlay.getVisibility());
            main.findViewById(R.id.popup_btn_ok_blue).performClick();
            assertEquals(View.GONE, overlay.getVisibility());
        }
    }

    @Test
    public void contactsSignedInBusinessUserOpensTheFourScreens() {
        MainActivity main = startMain().get();
        // Credentials and the business flag are saved after MainActivity has started, so they take
        // effect from the contacts screen opened next.
        AccountHelper.saveUsernamePassword(context, "poslovni", "poslovni123");
        AccountHelper.saveBusiness(context);
        openDrawer(main, "Kontakti in pomoč");
        TestSupport.waitFor(() -> main.findViewById(R.id.btn_telInfo1) != null);
        // A business user sees the second info number and the business address.
        assertEquals("000 00 02", ((TextView) main.findViewById(R.id.contacts_telInfo1)).getText().toString());
        main.findViewById(R.id.btn_emailInfo).performClick();
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("business@support.example", mail.getData().getSchemeSpecificPart());

        int[] rows = {R.id.btn_reportError, R.id.btn_reportErrorView, R.id.btn_sendReclamation, R.id.btn_reviewReclamation};
        Class<?>[] screens = {ReportErrorActivity.class, ErrorHistoryActivity.class, ReportReclamationActivity.class,
                ReclamationHistoryActivity.class};
        // Each row now opens its own screen, in the order of the two arrays, and the overlay stays
        // hidden.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(View.GONE, main.findViewById(R.id.dialog_alert).getVisibility());
    }

    private static List<String> faqRows(ListView list) {
        // Flattens the adapter's FAQdataArr items to their labels, with "+" after each item whose
        // isOpen is set.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FAQdataArr row = (FAQdataArr) list.getAdapter().getItem(i);
            rows.add(row.faqData + (row.isOpen ? "+" : ""));
        }
        return rows;
    }

    @Test
    public void faqAccordionOpensOneBranchAtATime() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.action_help).performClick();
        TestSupport.waitFor(() -> main.findViewById(R.id.tabLayout) != null);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView list = list(main, R.id.myListViewFAQ, 2);
        // Selecting tab 1 moves the contacts pager to the FAQ page.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.contacts_help_pager)).getCurrentItem());
        // Closed, the list shows the two top categories and nothing else.
        assertEquals(Arrays.asList("Mobilna telefonija", "Internet in TV"), faqRows(list));

        list.performItemClick(null, 0, 0);
        // Opening category 0 inserts its two subcategories right after it, so Poraba becomes index
        // 1 and the next click opens its two questions.
        assertEquals(Arrays.asList("Mobilna telefonija+", "Poraba", "Gostovanje", "Internet in TV"), faqRows(list));
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("Mobilna telefonija+", "Poraba+", "Kje vidim porabo?", "Kdaj se zakup obnovi?",
                "Gostovanje", "Internet in TV"), faqRows(list));

        list.performItemClick(null, 2, 0);
        View answer = list.getAdapter().getView(2, null, list).findViewById(R.id.tv_faq_row_answer);
        // A question row toggles the visibility of its answer rather than inserting rows.
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("Porabo vidite v zavihku Status ali na pripomočku.", ((TextView) answer).getText().toString().trim());
        list.performItemClick(null, 2, 0);
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.tv_faq_row_answer).getVisibility());

        list.performItemClick(null, 4, 0); // another subcategory: the first one closes
        // Index 4 was Gostovanje; closing Poraba removes its two questions, and Gostovanje's one
        // question follows it.
        assertEquals(Arrays.asList("Mobilna telefonija+", "Poraba", "Gostovanje+", "Ali gostovanje v EU stane več?",
                "Internet in TV"), faqRows(list));
        list.performItemClick(null, 4, 0); // another category: the open one closes
        // Index 4 was Internet in TV; closing the first category removes everything under it, and
        // Motnje follows the newly open category.
        assertEquals(Arrays.asList("Mobilna telefonija", "Internet in TV+", "Motnje"), faqRows(list));
        list.performItemClick(null, 2, 0); // then clicking an open subcategory closes its whole category
        // The first click on index 2 opened Motnje; this second one finds it open.
        list.performItemClick(null, 2, 0);
        assertEquals(Arrays.asList("Mobilna telefonija", "Internet in TV"), faqRows(list));
    }

    @Test
    public void faqKeepsCategoriesAfterOneWithoutSubcategoriesOrQuestions() {
        MainActivity main = startMain().get();
        // Saved FAQ: Novosti has no Categories key, Internet in TV has one subcategory without
        // questions, and Elektrika follows.
        FaqHelper.saveFAQ(context, "[{\"Id\": 1, \"Name\": \"Novosti\"}, {\"Id\": 2, \"Name\": \"Internet in TV\", "
                + "\"Categories\": [{\"Id\": 21, \"ParentId\": 2, \"Name\": \"Motnje\"}]}, {\"Id\": 3, \"Name\": \"Elektrika\"}]");
        // Offline, the screen shows this saved copy.
        goOffline();
        openDrawer(main, "Kontakti in pomoč");
        ListView list = list(main, R.id.myListViewFAQ, 3);
        // Opening index 1 adds Motnje, and Elektrika, listed after the category with nothing under
        // it, is still there.
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("Novosti", "Internet in TV+", "Motnje", "Elektrika"), faqRows(list));
    }

    @Test
    public void otherAppsSkipOwnAppLoadIconsAndOpenStore() {
        MainActivity main = startMain().get();
        openDrawer(main, "Ostale aplikacije");
        ListView list = list(main, R.id.myListViewOtherApps, 3);
        List<String> names = new ArrayList<>();
        // Exactly three apps, in this order.
        for (int i = 0; i < 3; i++) names.add(((OtherApp) list.getAdapter().getItem(i)).getAppTitle());
        assertEquals(Arrays.asList("TV Go", "Oblak", "Plačilo"), names);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Televizija na telefonu.", text(row, R.id.rowDescription));
        TelekomApplication application = (TelekomApplication) main.getApplication();
        // Icons load asynchronously, first into the application's cache keyed by the icon string,
        // then into the row's image view.
        TestSupport.waitFor(() -> application.getIconsCache().get(((OtherApp) list.getAdapter().getItem(0)).getAppIcon()) != null);
        TestSupport.waitFor(() -> ((ImageView) row.findViewById(R.id.rowImage)).getDrawable() != null);

        list.performItemClick(row, 0, 0);
        // A row asks before leaving; confirming opens that app's store page with a VIEW intent.
        assertNull(app.getNextStartedActivity());
        confirmLatestDialog();
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=si.meldalio.tvgo", store.getDataString());

        goOffline(); // offline, the row recycled for the next app keeps no icon of the first
        // Passing the old row as convertView makes the adapter reuse it for the app at index 1.
        list.getAdapter().getView(1, row, list);
        assertNull(((ImageView) row.findViewById(R.id.rowImage)).getDrawable());
    }

    @Test
    public void failedDownloadsShowTheSavedCopy() {
        MainActivity main = startMain().get();
        openDrawer(main, "Obvestila");
        list(main, R.id.myListViewNotification, 3);
        openDrawer(main, "Ostale aplikacije");
        // Both screens were loaded online first, so each has a saved copy.
        list(main, R.id.myListViewOtherApps, 3);

        NotificationsFragment notifications = new NotificationsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, notifications).commitNow();
        // A fresh fragment answered with status 401 and no body must hide the loader and still
        // list the three saved notifications.
        notifications.responseNotifications(401, null);
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(3, ((ListView) main.findViewById(R.id.myListViewNotification)).getAdapter().getCount());

        OtherAppsFragment apps = new OtherAppsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, apps).commitNow();
        // The same holds for other apps with status 500.
        apps.responseOtherApps(500, null);
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(3, ((ListView) main.findViewById(R.id.myListViewOtherApps)).getAdapter().getCount());
    }

    @Test
    public void offlineScreensShowTheSavedCopyAfterTheAlert() {
        MainActivity main = startMain().get();
        openDrawer(main, "Kontakti in pomoč");
        list(main, R.id.myListViewFAQ, 2);
        openDrawer(main, "Ostale aplikacije");
        // FAQ and other apps are loaded online first; notifications are not opened before going
        // offline, yet must still list three rows.
        list(main, R.id.myListViewOtherApps, 3);

        goOffline();
        openDrawer(main, "Obvestila");
        // Offline, each screen first shows the no-connection alert and then its saved list.
        assertAlertShownAndClose();
        ListView notifications = list(main, R.id.myListViewNotification, 3);
        assertBarButtonsRight(main);
        assertEquals("Nova različica aplikacije", ((Notification) notifications.getAdapter().getItem(0)).getTitle());

        openDrawer(main, "Ostale aplikacije");
        assertAlertShownAndClose();
        assertEquals("TV Go", ((OtherApp) list(main, R.id.myListViewOtherApps, 3).getAdapter().getItem(0)).getAppTitle());

        openDrawer(main, "Kontakti in pomoč");
        assertAlertShownAndClose();
        assertEquals(Arrays.asList("Mobilna telefonija", "Internet in TV"), faqRows(list(main, R.id.myListViewFAQ, 2)));
    }

    @Test
    public void aboutShowsVersionAndReplaysIntro() {
        MainActivity main = startMain().get();
        openDrawer(main, "O aplikaciji");
        TextView version = main.findViewById(R.id.tv_about_version);
        // The about screen shows version 3.2, the version AppStartTest's update checks compare
        // against.
        assertEquals("Verzija aplikacije: 3.2", version.getText().toString());
        assertEquals("O aplikaciji", ((TextView) main.findViewById(R.id.title)).getText().toString());

        main.findViewById(R.id.btn_show_intro).performClick();
        TestSupport.waitFor(() -> true);
        // signed out, the intro starts at the drawer's first item, the sign-in screen
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PreloginFragment);
        // Replaying the intro leaves the user signed out.
        assertFalse(AccountHelper.isLoggedIn(main));
    }
}
