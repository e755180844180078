/*
 * Drives the app's main activity under Robolectric through sign-in, the account drawer,
 * fingerprint unlock, logout, report mailing and the back key, checking the screens shown, the
 * login state saved through AccountHelper and the status codes the server returns. Each test
 * builds a MainActivity with start(), then reaches the form through openLogin or login, which
 * waits for the form's loading spinner to hide before anything is asserted. The drawer helpers
 * read labels from the left drawer's adapter and click by label, so the tests depend on those
 * exact strings. Saved state lives on the shared application context, so it carries over when one
 * test starts a second or third activity.
 */
package si.meldalio.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Dialog.FingerprintDialog;
import si.meldalio.selfcare.Fragment.LoginFragment;
import si.meldalio.selfcare.Fragment.PreloginFragment;
import si.meldalio.selfcare.Fragment.ProfileFragment;
import si.meldalio.selfcare.Fragment.StatusFragment;
import si.meldalio.selfcare.Fragment.TIDFragment;
import si.meldalio.selfcare.Fragment.WebViewFragment;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Utils;

/** Sign-in, accounts, the logged-in home, logout and report, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Application context used for saved login state through AccountHelper and for the fingerprint
     * and input method system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test in the class, so every test talks to the server that
     * TestSupport.startServer brings up.
     */
    @BeforeClass
    public static void server() {
        TestSupport.startServer();
    }

    // ------------------------------------------------------------ helpers

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible with the launcher
        // intent from AppStartTest, so the app picks its first screen as on a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStartTest.startFromLauncher()).setup().get();
        // The condition is always true, so the call is only there for what waitFor does on the way
        // to its first check, letting work posted during startup run.
        TestSupport.waitFor(() -> true);
        return main;
    }

    /**
     * The tests identify the current screen by the class of the fragment in the content frame.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The caller must be on a screen that shows btn_login, or findViewById returns null and the
     * click throws.
     */
    private static View openLogin(MainActivity main) {
        main.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> content(main) instanceof LoginFragment);
        return content(main).getView();
    }

    /** Fills the login form and taps login; returns the form when the request is done. */
    private static View login(MainActivity main, String user, String password, boolean remember) {
        View form = openLogin(main);
        ((EditText) form.findViewById(R.id.et_username)).setText(user);
        ((EditText) form.findViewById(R.id.et_password)).setText(password);
        // The row toggles the checkbox, so a single tap checks it only when it starts unchecked,
        // which holds on a freshly opened form.
        if (remember) form.findViewById(R.id.rl_cb_remember).performClick();
        form.findViewById(R.id.btn_login).performClick();
        awaitLogin(main, form);
        return form;
    }

    /**
     * The spinner returning to GONE marks the end of the request; the trivial wait after it lets
     * what the response posts (the drawer, the next fragment, dialogs) run before the caller
     * asserts.
     */
    private static void awaitLogin(MainActivity main, View form) {
        TestSupport.waitFor(() -> form.findViewById(R.id.loading).getVisibility() == View.GONE);
        TestSupport.waitFor(() -> true);
    }

    /**
     * Labels come back in adapter order, which lets a test check positions as well as membership.
     */
    private static List<String> drawer(MainActivity main) {
        ListView list = main.findViewById(R.id.left_drawer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is an ArrayList whose element at index 1 is the shown label; any
            // other item type makes the cast throw.
            labels.add(((ArrayList<?>) list.getAdapter().getItem(i)).get(1).toString());
        }
        return labels;
    }

    private static void tap(MainActivity main, String label) {
        ListView list = main.findViewById(R.id.left_drawer);
        // indexOf gives the first row with that label, or -1, which fails the assert with the
        // label as its message.
        int position = drawer(main).indexOf(label);
        assertTrue(label, position >= 0);
        // performItemClick needs a row view, so one is built from the adapter with no recycled
        // view, using the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.waitFor(() -> true);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Only WebViewFragment children of the current screen whose views are attached are counted, so
     * pages of screens already left are not listed.
     */
    private static List<String> loadedUrls(MainActivity main) {
        List<String> urls = new ArrayList<>();
        for (Fragment f : content(main).getChildFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && f.getView() != null && f.getView().isAttachedToWindow()) {
                // This is the last URL the shadow WebView recorded as requested, not a page that
                // finished loading.
                urls.add(shadowOf((WebView) f.getView().findViewById(R.id.status_webview)).getLastLoadedUrl());
            }
        }
        return urls;
    }

    /**
     * Each call consumes one started intent, so successive calls see the intents in the order they
     * were started.
     */
    private static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the positive button of the latest alert (its click is posted to the main looper). */
    private static void confirmAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Status code of the accounts call made with the given session cookie. */
    private static int accountsStatus(String cookie) throws Exception {
        // Sends a fresh request carrying only the given cookie; the tests read 401 as the server
        // no longer accepting that session.
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.operator.example/nadprijava_profile.aspx").openConnection();
        c.setRequestProperty("Cookie", cookie);
        return c.getResponseCode();
    }

    /**
     * Makes the shadow report fingerprint hardware with the given number of enrolled fingerprints;
     * 0 gives hardware with none enrolled.
     */
    private FingerprintManager fingerprintDevice(int fingers) {
        FingerprintManager fm = app.getSystemService(FingerprintManager.class);
        finger(fm).setIsHardwareDetected(true);
        finger(fm).setDefaultFingerprints(fingers);
        return fm;
    }

    /**
     * Shadow.extract returns the Robolectric shadow that backs this framework manager.
     */
    private static ShadowFingerprintManager finger(FingerprintManager fm) {
        return Shadow.extract(fm);
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void preloginOpensLoginAndBrowserLinks() {
        // Each link starts an intent that nextStarted reads in turn; register shows a confirmation
        // alert first, so its intent only exists after confirmAlert.
        MainActivity main = start();
        assertTrue(content(main) instanceof PreloginFragment);

        main.findViewById(R.id.btn_openYT).performClick();
        assertEquals("https://youtu.be/resf0LocgVg", nextStarted(main).getDataString());
        main.findViewById(R.id.tv_btnReadMoreAbotuTS).performClick();
        assertEquals("http://www.portal.example/about/why-portal", nextStarted(main).getDataString());
        main.findViewById(R.id.btn_register).performClick();
        confirmAlert();
        Intent register = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("https://portal.example/eu/Profile/Registration/Index", register.getDataString());

        // Ends by checking that the login button still reaches the login form.
        openLogin(main);
    }

    @Test
    public void loginFillsDrawerOpensFirstAccountAndShowsTutorial() {
        MainActivity main = start();
        View form = openLogin(main);
        EditText password = form.findViewById(R.id.et_password);
        ((EditText) form.findViewById(R.id.et_username)).setText("test");
        password.setText("test123");

        // The first tap checks the box and the second unchecks it, which is why isRememberMe is
        // false after this login.
        form.findViewById(R.id.rl_cb_remember).performClick();
        assertTrue(((android.widget.CheckBox) form.findViewById(R.id.cb_remember)).isChecked());
        form.findViewById(R.id.rl_cb_remember).performClick();

        // Two identical ACTION_UP events at x 10000, far past the field's width, flip the input
        // type from hidden to visible password and back, as the asserts show.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 5, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10000, 5, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Done on the keyboard submits the form the same way the login button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitLogin(main, form);

        // the keyboard that Done closed stays closed
        assertFalse(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertTrue(AccountHelper.isLoggedIn(app));
        assertFalse(AccountHelper.isRememberMe(app));

        // The first eight entries are two fixed ones, the user's five accounts in server order,
        // then "Pokaži več razmerij"; "Odjava" comes somewhere after.
        List<String> labels = drawer(main);
        assertEquals(List.of("Razmerja", "Moj Profil", "041111111", "041222222", "051333333", "test.siol1", "test.siol2",
                "Pokaži več razmerij"), labels.subList(0, 8));
        assertTrue(labels.contains("Odjava"));
        // Login opens the first listed account, 041111111, passing it to StatusFragment as the
        // "Account" argument.
        Fragment status = content(main);
        assertTrue(status instanceof StatusFragment);
        assertEquals("041111111", status.getArguments().getString("Account"));

        // The tutorial opens at step 1 of 4; three taps on intro_nadaljuj show steps 2, 3 and 4,
        // and a fourth tap closes it.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        TextView step = tutorial.findViewById(R.id.intro_title_text);
        for (int i = 2; i <= 4; i++) {
            tutorial.findViewById(R.id.intro_nadaljuj).performClick();
            assertEquals("Vodič za uporabo (" + i + "/4)", step.getText().toString());
        }
        tutorial.findViewById(R.id.intro_nadaljuj).performClick();
        assertFalse(tutorial.isShowing());
        assertEquals(Utils.formatNumber("041111111"), title(main));
    }

    @Test
    public void loginErrors() throws Exception {
        MainActivity main = start();
        View form = openLogin(main);
        ((EditText) form.findViewById(R.id.et_username)).setText("test");
        // With no password the error row shows at once and no request starts, so the button stays
        // enabled and the login text hides.
        form.findViewById(R.id.btn_login).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_loginError).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.tv_loginText).getVisibility());
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());

        ((EditText) form.findViewById(R.id.et_password)).setText("napacno");
        // Typing into the password field hides the error row before any new attempt.
        assertEquals(View.GONE, form.findViewById(R.id.rl_loginError).getVisibility());
        form.findViewById(R.id.btn_login).performClick();
        // The button is disabled while the request runs; the wrong password brings the error back
        // without leaving the form or saving a login.
        assertFalse(form.findViewById(R.id.btn_login).isEnabled());
        awaitLogin(main, form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_loginError).getVisibility());
        assertTrue(content(main) instanceof LoginFragment);
        assertFalse(AccountHelper.isLoggedIn(app));

        // Like register, the forgotten-password link goes through a confirmation alert before the
        // browser intent.
        form.findViewById(R.id.btn_forgottenPassword).performClick();
        confirmAlert();
        assertEquals("https://portal.example/eu/Profile/PasswordRecovery/Index", nextStarted(main).getDataString());
    }

    @Test
    public void twentyAccountsShowUserLimitAndSignOut() throws Exception {
        MainActivity main = start();
        View form = openLogin(main);
        ((EditText) form.findViewById(R.id.et_username)).setText("veliko");
        ((EditText) form.findViewById(R.id.et_password)).setText("veliko123");
        String[] session = {null}; // kept as it is saved: the sign-out may clear it within the same wait
        // Registered before the tap, so the cookie that login saves is caught; a later change that
        // removes it leaves the last copy in session[0].
        android.content.SharedPreferences.OnSharedPreferenceChangeListener keep = (prefs, key) -> {
            if (AccountHelper.getTSsessionCookie(app) != null) session[0] = AccountHelper.getTSsessionCookie(app);
        };
        app.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(keep);
        form.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> form.findViewById(R.id.loading).getVisibility() == View.GONE);
        String cookie = session[0];

        // For this user the form swaps its scroll view for the user-limit panel instead of opening
        // the account screens.
        assertEquals(View.VISIBLE, form.findViewById(R.id.llUserLimit).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.scrollViewLogin).getVisibility());
        assertTrue(((TextView) form.findViewById(R.id.tvUserLimitText)).getText().toString().contains("portal.example"));
        // The app then signs out on its own; waiting here lets that finish before the cookie is
        // checked at the server, using only its name=value part before the first semicolon.
        TestSupport.waitFor(() -> !AccountHelper.isLoggedIn(app));
        assertEquals(401, accountsStatus(cookie.split(";")[0])); // LogoutTask ended the session at the server
        app.getSharedPreferences("moj_telekom_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(keep);
    }

    @Test
    public void rememberMeReopensSavedAccountElseStartSignsOut() {
        // With remember on, a new activity reopens StatusFragment for the saved first account
        // without logging in again.
        login(start(), "test", "test123", true);
        assertTrue(AccountHelper.isRememberMe(app));
        MainActivity again = start();
        assertTrue(content(again) instanceof StatusFragment);
        assertEquals(Utils.formatNumber("041111111"), title(again));
        // Signs out so the next login starts from the pre-login screen.
        tap(again, "Odjava");

        // Without remember the login lasts only for that activity: the next start signs out and
        // shows the pre-login screen.
        login(start(), "zvest", "zvest123", false);
        assertTrue(AccountHelper.isLoggedIn(app));
        MainActivity third = start();
        assertFalse(AccountHelper.isLoggedIn(app));
        assertTrue(content(third) instanceof PreloginFragment);
    }

    @Test
    public void fingerprintOfferedStoredAskedAtStartAndToggled() {
        // With one enrolled finger the app offers fingerprint unlock while the login request runs,
        // so the offer is read right after the tap.
        FingerprintManager fm = fingerprintDevice(1);
        MainActivity main = start();
        View form = openLogin(main);
        ((EditText) form.findViewById(R.id.et_username)).setText("test");
        ((EditText) form.findViewById(R.id.et_password)).setText("test123");
        form.findViewById(R.id.btn_login).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof FingerprintDialog);
        // Accepting stores the setting and adds the "Prstni odtis" drawer entry.
        offer.findViewById(R.id.dialog_fingerprint_ok).performClick();
        awaitLogin(main, form);
        assertTrue(AccountHelper.isFingerprintEnabled(app));
        assertTrue(drawer(main).contains("Prstni odtis"));

        // With the setting on, a fresh start asks for a finger first; a successful scan from the
        // shadow opens StatusFragment and closes the prompt.
        MainActivity second = start();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof FingerprintDialog && ask.isShowing());
        finger(fm).authenticationSucceeds();
        TestSupport.waitFor(() -> content(second) instanceof StatusFragment);
        TestSupport.waitFor(() -> !ask.isShowing());

        // The drawer entry toggles the setting; switching it off shows a dialog with the disabled
        // title, and a second tap switches it back on.
        tap(second, "Prstni odtis");
        assertFalse(AccountHelper.isFingerprintEnabled(app));
        assertEquals(app.getString(R.string.fingerprint_disabled_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fingerprint_title)).getText().toString());
        tap(second, "Prstni odtis");
        assertTrue(AccountHelper.isFingerprintEnabled(app));

        // Cancelling the start-time prompt signs out and leaves the pre-login screen.
        MainActivity third = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_fingerprint_cancel).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(AccountHelper.isLoggedIn(app));
        assertTrue(content(third) instanceof PreloginFragment);
    }

    @Test
    public void fingerprintNotSetDialogCancelSignsOutAndCloses() {
        login(start(), "zvest", "zvest123", false);
        // Enrolment is emptied and the setting forced on, so the next start finds it on with no
        // finger enrolled and shows the not-set description.
        fingerprintDevice(0);
        AccountHelper.setFingerprint(app, true);
        MainActivity main = start();
        Dialog notSet = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_fingerprint_description_not_set),
                ((TextView) notSet.findViewById(R.id.dialog_fingerprint_description)).getText().toString());
        // Cancel closes the dialog and signs out at once; the switch to the pre-login screen is
        // waited for because it comes later.
        notSet.findViewById(R.id.dialog_fingerprint_cancel).performClick();
        assertFalse(notSet.isShowing());
        assertFalse(AccountHelper.isLoggedIn(app));
        TestSupport.waitFor(() -> content(main) instanceof PreloginFragment);
    }

    @Test
    public void accountDrawerOpensAccountsWithSessionCookie() {
        MainActivity main = start();
        login(main, "test", "test123", false);
        // Closes the tutorial that follows login.
        ShadowDialog.getLatestDialog().dismiss();
        // The status screen holds two WebViewFragments for the account, one per appPart, each
        // loading the account base string followed by the number.
        TestSupport.waitFor(() -> loadedUrls(main).size() == 2);
        String mobile = app.getString(R.string.web_view_account_1) + "041111111";
        assertTrue(loadedUrls(main).containsAll(List.of(mobile + "?appPart=1", mobile + "?appPart=2")));
        String session = AccountHelper.getTSsessionCookie(app).split(";")[0];
        // The WebView cookie for the portal URL equals the name=value part of the saved session
        // cookie, so the account pages load signed in.
        assertEquals(session, CookieManager.getInstance().getCookie(app.getString(R.string.web_view_url)));

        // This entry shows more accounts and renames itself "Skrij več razmerij"; tapping that
        // hides them again.
        tap(main, "Pokaži več razmerij");
        assertTrue(drawer(main).contains("EL1000001"));
        assertTrue(drawer(main).contains("Skrij več razmerij"));
        tap(main, "EL1000001");
        assertEquals(Utils.formatNumber("EL1000001"), title(main));
        // EL1000001 opens with its own base URL and the "Elektrika" Type argument.
        assertEquals("Elektrika", content(main).getArguments().getString("Type"));
        TestSupport.waitFor(() -> loadedUrls(main).contains(app.getString(R.string.web_view_electric_account_1) + "EL1000001?appPart=1"));
        tap(main, "test.siol1");
        // test.siol1 loads from web_view_broadband_account_1, with appPart=2 among its pages.
        TestSupport.waitFor(() -> loadedUrls(main).contains(app.getString(R.string.web_view_broadband_account_1) + "test.siol1?appPart=2"));
        tap(main, "Skrij več razmerij");
        assertFalse(drawer(main).contains("EL1000001"));

        tap(main, "Moj Profil");
        // the accounts' pages went with their screens
        assertEquals(List.of(content(main)), main.getSupportFragmentManager().getFragments());
        // Returning to "Razmerja" reopens StatusFragment for the account chosen last, test.siol1,
        // not the first one.
        tap(main, "Razmerja");
        assertTrue(content(main) instanceof StatusFragment);
        assertEquals("test.siol1", content(main).getArguments().getString("Account"));
    }

    @Test
    public void drawerMenuFiltersAndTidHome() {
        MainActivity main = start();
        login(main, "tid", "tid123", false);
        // This user lands on TIDFragment, whose WebView loads web_view_account_empty, and gets a
        // drawer without "Računi" or "Prstni odtis".
        assertTrue(content(main) instanceof TIDFragment);
        WebView page = content(main).getView().findViewById(R.id.gdpr_web_view);
        assertEquals(app.getString(R.string.web_view_account_empty), shadowOf(page).getLastLoadedUrl());
        List<String> tid = drawer(main);
        assertFalse(tid.contains("Računi"));
        assertTrue(tid.contains("Program zvestobe"));
        assertFalse(tid.contains("Prstni odtis"));
        tap(main, "Odjava");

        // login is reused on the same activity, so openLogin relies on the sign-out having brought
        // back the pre-login screen.
        login(main, "poslovni", "poslovni123", false);
        // The business flag swaps "Program zvestobe" for "Računi" and drops the extra-accounts
        // entry.
        assertTrue(AccountHelper.getBusiness(app));
        List<String> business = drawer(main);
        assertFalse(business.contains("Program zvestobe"));
        assertTrue(business.contains("Računi"));
        assertFalse(business.contains("Pokaži več razmerij"));
    }

    @Test
    public void logoutClearsSessionAndShowsPrelogin() {
        MainActivity main = start();
        login(main, "test", "test123", false);
        // Read before logout, because logout clears the saved cookie.
        String cookie = AccountHelper.getTSsessionCookie(app).split(";")[0];
        tap(main, "Odjava");
        TestSupport.waitFor(() -> content(main) instanceof PreloginFragment);
        assertFalse(AccountHelper.isLoggedIn(app));
        assertNull(AccountHelper.getTSsessionCookie(app));
        // Signed out, the drawer starts with "Prijavi se" and the title falls back to the app
        // name.
        assertEquals("Prijavi se", drawer(main).get(0));
        assertEquals(app.getString(R.string.app_name), title(main));
        TestSupport.waitFor(() -> { // LogoutTask ends the session at the server
            // Connection errors count as not yet, so the wait keeps polling instead of failing.
            try {
                return accountsStatus(cookie) == 401;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void sendReportMailsTheLog() {
        MainActivity main = start();
        login(main, "test", "test123", false);
        // The entry starts a chooser that wraps an ACTION_SEND intent, whose text holds the report
        // log.
        tap(main, "Pošlji report");
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("prijava.meldalio.si"));
        // The mail text starts with the same 100 characters as report.txt; substring throws if
        // either is shorter than 100.
        assertEquals(Common.readFromFile(app, "report.txt").substring(0, 100), text.substring(0, 100));
    }

    @Test
    public void backReturnsToHomeOfSignedOutAndSignedInUser() {
        MainActivity main = start();
        openLogin(main);
        // Back from the login form returns to the pre-login screen.
        main.onBackPressed();
        TestSupport.waitFor(() -> content(main) instanceof PreloginFragment);

        login(main, "test", "test123", false);
        tap(main, "Moj Profil");
        assertTrue(content(main) instanceof ProfileFragment);
        // Back from the profile returns to StatusFragment for the first account.
        main.onBackPressed();
        TestSupport.waitFor(() -> content(main) instanceof StatusFragment);
        assertEquals(Utils.formatNumber("041111111"), title(main));

        // Back on a signed-in user's home screen neither signs out nor shows the pre-login screen.
        main.onBackPressed();
        TestSupport.waitFor(() -> true);
        assertFalse(content(main) instanceof PreloginFragment);
    }
}
