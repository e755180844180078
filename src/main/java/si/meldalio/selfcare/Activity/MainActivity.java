/*
 * Hosts one content frame and a navigation drawer, and swaps fragments in it in response to drawer
 * taps, toolbar icons, login, logout, back presses and an optional deep-link URI. onCreate first
 * turns a matching intent URI into sessionId and videoIdStatus. It then builds the drawer through
 * addDrawerItems and picks the first screen from the login state: the account status screen for
 * remembered logins, a fingerprint prompt through requestFingerPrint, a logout, or
 * PreloginFragment. drawerItems is the shared model: ListAdapter reads it to draw rows and
 * onItemClick reads it to dispatch, with the same list position in both. activeItem, activeAccount
 * and activeType track the selected account row and are persisted with AccountHelper.setActive.
 * The unread badge is recounted from cached notifications in onCreate and onResume, and
 * NotificationsTask refills the cache through responseNotifications.
 */
package si.meldalio.selfcare.Activity;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.anthonynsimon.url.URL;
import com.anthonynsimon.url.exceptions.MalformedURLException;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import si.meldalio.selfcare.Connection.LogoutTask;
import si.meldalio.selfcare.Connection.NotificationsTask;
import si.meldalio.selfcare.Dialog.FingerprintDialog;
import si.meldalio.selfcare.Fragment.AboutFragment;
import si.meldalio.selfcare.Fragment.ContactsAndHelpFragment;
import si.meldalio.selfcare.Fragment.GDPRFragment;
import si.meldalio.selfcare.Fragment.InvoicesFragment;
import si.meldalio.selfcare.Fragment.LoyaltyFragment;
import si.meldalio.selfcare.Fragment.MaksFragment;
import si.meldalio.selfcare.Fragment.NotificationsFragment;
import si.meldalio.selfcare.Fragment.OtherAppsFragment;
import si.meldalio.selfcare.Fragment.PointsAndMapFragment;
import si.meldalio.selfcare.Fragment.PreloginFragment;
import si.meldalio.selfcare.Fragment.ProfileFragment;
import si.meldalio.selfcare.Fragment.StatusFragment;
import si.meldalio.selfcare.Fragment.TIDFragment;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Constants;
import si.meldalio.selfcare.Helper.NotificationsHelper;
import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.Interfaces.ILogout;
import si.meldalio.selfcare.Interfaces.INotifications;
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.Model.Notification;
import si.meldalio.selfcare.Model.Notifications;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.Widget.JobDispatcher.LockScreenJob;
import si.meldalio.selfcare.Widget.TelekomWidgetSmall;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ILogout, View.OnClickListener, INotifications {

    ImageView helpButtonBar;
    ImageView pointsButtonBar;
    RelativeLayout notificationsButtonBar;
    /**
     * When false, the drawer lists at most showMoreLimit account rows plus a "show more" link row.
     * When true, it lists every account row plus a "hide" link row. Tapping the "link" row flips
     * this flag.
     */
    private boolean link = false;
    private DrawerLayout mDrawerLayout;
    ListView listView;
    /**
     * Kept in step by the drawer toggle callbacks and by onOptionsItemSelected, which reads it to
     * decide whether the home button opens or closes the drawer.
     */
    public boolean isDrawerOpen = false;
    private String[] predefinedValuesLoggedOut = Constants.PREDEFINED_VALUES_LOGGED_OUT;
    private String[] predefinedValuesLoggedIn = Constants.PREDEFINED_VALUES_LOGGED_IN;
    /**
     * Each inner list has two entries. Index 0 is the row key: "Mobile", "Broadband", "Elektrika",
     * "link", or null for fixed menu entries. Index 1 is the account or label text. Positions here
     * equal ListView positions, so activeItem and click positions index straight into this list.
     */
    private ArrayList<ArrayList<String>> drawerItems = new ArrayList<ArrayList<String>>();
    private ListAdapter adapter;
    /**
     * Position of the highlighted account row in drawerItems. ListAdapter shows the indicator on
     * the non-link keyed row whose position equals this value. It is set to 2, to a saved
     * position, or to a tapped position.
     */
    private int activeItem = 1;
    TextView appBarTitle;
    /**
     * Step counter for the showTutorial dialog; it is reset to 0 each time the tutorial opens and
     * advanced by its button.
     */
    private int introStep = 0;
    private String activeAccount = null;
    private String activeType = null;
    /**
     * Query string of a matching deep link. While it is non-null, the first screen after startup,
     * or after a fingerprint success, is ProfileFragment; it is cleared once handed over so it is
     * used once.
     */
    private String sessionId = null;
    /**
     * Status taken from the deep-link path: "/uspesno" gives 1, "/neuspesno" gives 0 and
     * "/neuspesnoTehnicno" gives 2. Any other path leaves the initial 0.
     */
    private int videoIdStatus = 0;
    ProgressBar progressBar;
    /**
     * Total account count across the three account lists, recomputed on every addDrawerItems call.
     * It stays 0 until that method first runs, and it decides between StatusFragment and
     * TIDFragment.
     */
    private int countOfAccounts = 0;
    private String username;
    private String password;
    /**
     * The single fingerprint prompt reused across lifecycle calls. onPause cancels scanning while
     * it is showing, onResume restarts authentication if it is still showing, and onDestroy
     * dismisses it.
     */
    private FingerprintDialog fingerprintDialogOnResume;
    TextView notificationsCount;
    /**
     * The transaction begun in onCreate, kept so onResume can hand it to requestFingerPrint again
     * when the fingerprint prompt outlives a pause.
     */
    private FragmentTransaction transactionOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A launch URI is handled only when its scheme and host match the checked values. The
        // whole query string becomes sessionId and the path picks videoIdStatus; for example, path
        // "/neuspesnoTehnicno" with query "abc" gives sessionId "abc" and status 2.
        if (this.getIntent() != null) {
            Uri data = this.getIntent().getData();
            if (data != null) {
                try {
                    Log.e("tester", "Uri: " + data.toString());
                    // URL.parse throws MalformedURLException on a bad URI. The exception is only
                    // printed, so sessionId stays null and the normal startup path below runs.
                    URL url = URL.parse(data.toString());
                    if (url.getScheme().equals("telekom") && url.getHost().equals("video")) {
                        Log.e("tester", "Url: " + url.getQuery());
                        Log.e("tester", url.getPath());
                        sessionId = url.getQuery();
                        switch (url.getPath()) {
                            case "/uspesno":
                               videoIdStatus =  1;
                                break;
                            case "/neuspesno":
                                videoIdStatus =  0;
                                break;
                            case "/neuspesnoTehnicno":
                                videoIdStatus =  2;
                                break;
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        // enable ActionBar app icon to behave as action to toggle nav drawer
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }


        // Periodic job scheduling is started only when at least one home-screen widget of this
        // provider exists; with no widgets nothing is scheduled here.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, TelekomWidgetSmall.class));

        if (appWidgetIds.length > 0) {
            runJobScheduler();
            Common.log("WIDGETS: " + appWidgetIds.length);
        }

        // The loading spinner stays hidden until a logout path shows it, and logoutUser hides it
        // again.
        progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
        appBarTitle = findViewById(R.id.title);
        Typeface fontMD = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Md.otf");
        appBarTitle.setTypeface(fontMD);
        // One transaction serves every startup branch and is also stored for onResume. In the
        // fingerprint branch it is committed only inside requestFingerPrint, after authentication
        // succeeds.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        transactionOnResume = ft;


        mDrawerLayout = findViewById(R.id.drawer_layout);

        // The toggle's callbacks catch drawer swipes, so isDrawerOpen also stays correct when the
        // user drags the drawer by hand.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                isDrawerOpen = false;
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                isDrawerOpen = true;
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        listView = findViewById(R.id.left_drawer);
        adapter = new ListAdapter(this, R.layout.drawer_list_item, drawerItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // This must run before the branch below. It fills drawerItems and sets countOfAccounts,
        // which the branch reads through countOfAccounts and drawerItems.get(2).
        addDrawerItems();

        // A default screen. Any later replace on this same transaction runs after it and swaps it
        // out, so it shows only if no other branch replaces it.
        ft.replace(R.id.content_frame, new PreloginFragment());

        // This is entered when there is no deep-link session, or when the user is logged in
        // without remember-me. The else branch takes a deep link when the user is logged out or
        // remembered. A logged-in, non-remembered user with a deep link goes through fingerprint,
        // and requestFingerPrint then shows the profile.
        if (this.sessionId == null || (AccountHelper.isLoggedIn(this) && !AccountHelper.isRememberMe(this))) {
            if (AccountHelper.isLoggedIn(this) && AccountHelper.isRememberMe(this)) {
                Fragment newFragment;
                // When logged in, addDrawerItems puts two fixed entries at indices 0 and 1, so
                // index 2 is the first account row whenever countOfAccounts > 0. For example, with
                // rows [entry, entry, Mobile 041..., ...], index 2 holds ["Mobile", "041..."].
                if (countOfAccounts > 0) {
                    Bundle b = new Bundle();
                    ArrayList<String> selectedArray = AccountHelper.getActive(this);
                    // With no saved selection, the first account becomes active and is persisted
                    // with position 2, so the next launch takes the else path.
                    if (selectedArray.isEmpty()) {
                        b.putString("Type", drawerItems.get(2).get(0));
                        b.putString("Account", drawerItems.get(2).get(1));
                        activeType = drawerItems.get(2).get(0);
                        activeAccount = drawerItems.get(2).get(1);
                        activeItem = 2;
                        AccountHelper.setActive(this, activeAccount, activeType, 2);
                    } else {
                        b.putString("Type", selectedArray.get(0));
                        b.putString("Account", selectedArray.get(1));
                        activeType = selectedArray.get(0);
                        activeAccount = selectedArray.get(1);
                        // The saved position comes back as a string and is parsed so the drawer
                        // highlights the same row; a non-numeric value would throw
                        // NumberFormatException here.
                        activeItem = Integer.parseInt(selectedArray.get(2));
                    }
                    appBarTitle.setText(Utils.formatNumber(activeAccount));
                    newFragment = new StatusFragment();
                    newFragment.setArguments(b);
                } else {
                    newFragment = new TIDFragment();
                }
                ft.replace(R.id.content_frame, newFragment);
                // commitAllowingStateLoss lets the commit go ahead even after the activity's state
                // has been saved, at the cost of the change possibly not being restored.
                ft.commitAllowingStateLoss();
            } else if (AccountHelper.isLoggedIn(this) && !AccountHelper.isRememberMe(this)) {
                // A logged-in session without remember-me continues only through fingerprint
                // authentication. Without fingerprint enabled or without hardware, the user is
                // logged out straight away.
                if (AccountHelper.isFingerprintEnabled(this) && Reprint.isHardwarePresent()) {
                    if (Reprint.hasFingerprintRegistered()) {
                        requestFingerPrint(this, ft);
                    } else {
                        // The hardware is present but no fingerprint is enrolled. The dialog
                        // offers the security settings or a cancel, and the cancel logs the user
                        // out.
                        final FingerprintDialog dialog = new FingerprintDialog(this);
                        dialog.enableHeader()
                                .title(R.string.login_fingerprint_title)
                                .description(R.string.login_fingerprint_description_not_set)
                                .onCancel(new Callable<Void>() {
                                    @Override
                                    public Void call() {
                                        dialog.dismiss();
                                        progressBar.setVisibility(View.VISIBLE);
                                        // LogoutTask runs on the thread pool while logoutUser
                                        // clears local state at once; the task's callback,
                                        // responseLogout, does nothing, so the UI does not wait
                                        // for it.
                                        new LogoutTask(MainActivity.this, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        logoutUser();
                                        return null;
                                    }
                                })
                                .onPositive(R.string.login_fingerprint_settings, new Callable<Void>() {
                                    @Override
                                    public Void call() {
                                        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        return null;
                                    }
                                });
                        dialog.show();
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    new LogoutTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    logoutUser();
                }
            } else {
                ft.replace(R.id.content_frame, new PreloginFragment());
                ft.commitAllowingStateLoss();
            }
        } else {
            // Deep-link path: the session id and status are handed to ProfileFragment. sessionId
            // is then cleared so a later fingerprint success does not open the profile a second
            // time.
            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.sessionId = this.sessionId;
            profileFragment.videoIdStatus = this.videoIdStatus;
            this.sessionId = null;
            ft.replace(R.id.content_frame, profileFragment);
            ft.commitAllowingStateLoss();
            appBarTitle.setText("Moj Profil");
        }

		/*
			* nastavitev toolbarja
		 */
        pointsButtonBar = findViewById(R.id.action_sales_points);
        // The three toolbar icons share onClick, which switches on the view id.
        notificationsButtonBar = findViewById(R.id.action_notifications);
        helpButtonBar = findViewById(R.id.action_help);
        helpButtonBar.setOnClickListener(this);
        pointsButtonBar.setOnClickListener(this);
        notificationsButtonBar.setOnClickListener(this);

        notificationsCount = findViewById(R.id.notifications_count);
        notificationsCount.setTypeface(fontMD);

        if (notificationsCount != null) {
            Common.log("get notif create");
            // A null result means nothing is cached, so a NotificationsTask is started. On HTTP
            // 200 its callback saves the response and calls onResume, which recounts the badge.
            String result = NotificationsHelper.getNotifications(this);
            if (result == null) {
                new NotificationsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            Notifications notifications = new Notifications();
            NotificationsHelper.parseNotifications(result, notifications);
            List<Notification> listNotifications = new ArrayList<>(notifications.notificationsArr);
            ArrayList<String> readed = AccountHelper.getRead(this);
            // The count is of notifications whose id, as a string, is missing from the stored read
            // list. For example, 5 notifications with ids 1 to 5 and a read list ["2", "4"] give a
            // badge of "3".
            int i = 0;
            for (Notification n : listNotifications) {
                if (!readed.contains(String.valueOf(n.getNotificationID())))
                    i++;
            }


            notificationsCount.setText(String.valueOf(i));
            // INVISIBLE rather than GONE keeps the badge's space in the toolbar layout when the
            // count is 0.
            if (i != 0) {
                notificationsCount.setVisibility(View.VISIBLE);
            } else {
                notificationsCount.setVisibility(View.INVISIBLE);
            }
        } else
            Common.log("count is null");

        if (!Common.isConnected(this)) {
            Common.showAlert(this);
            // When offline, the alert is shown and the stored visit count is lowered by one; no
            // feedback prompt is considered on this launch.
            AccountHelper.saveVisits(this, (AccountHelper.getVisits(this) - 1));
        } else {

            int visits = AccountHelper.getVisits(this);
            Date visitsDate = AccountHelper.getVisitsDate(this);
            boolean visitsPoType7days = AccountHelper.getVisits7days(this);


            Log.i("Tester", String.valueOf(visits));
            Date newDate = new Date();
            // The elapsed time is in milliseconds since the saved visit date;
            // TimeUnit.DAYS.convert below truncates it to whole days.
            long dateDiff = newDate.getTime() - visitsDate.getTime();


            // The first rule needs at least 3 visits, at least 7 whole days and the seven-day flag
            // still unset; it then resets the count and date and sets the flag, so it fires once.
            // For example, 6 days 23 hours truncates to 6 days and fails the rule.
            if (visits >= 3 && TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS) >= 7 && !visitsPoType7days) {
                showAlert();
                AccountHelper.saveVisits(this, 0);
                AccountHelper.saveVisitsDate(this, new Date());
                AccountHelper.saveVisits7days(this);

            } else if (visits >= 10 && TimeUnit.DAYS.convert(dateDiff, TimeUnit.MILLISECONDS) >= 90) {
                showAlert();
                AccountHelper.saveVisits(this, 0);
                AccountHelper.saveVisitsDate(this, new Date());
            }

        }
    }

    /**
     * Shows a feedback prompt built on the tutorial layout, with the arrow and highlight square
     * hidden. A touch anywhere on the layout dismisses it, the main button opens RateAppActivity
     * and the close button only dismisses.
     */
    public void showAlert() {
        final Dialog dialogConfirmation = new Dialog(this, R.style.Dialog);
        dialogConfirmation.setContentView(R.layout.dialog_intro_v2);
        // The window background is a translucent black so the screen behind stays dimly visible.
        dialogConfirmation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#77000000")));

        dialogConfirmation.show();

        RelativeLayout introLayout = dialogConfirmation.findViewById(R.id.layout_dialog);

        introLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogConfirmation.dismiss();

                // Returning true consumes the touch, so the first touch on the layout closes the
                // dialog.
                return true;
            }
        });


        final ImageView ivArrow = dialogConfirmation.findViewById(R.id.intro_puscica);
        final View viewSquare = dialogConfirmation.findViewById(R.id.viewSquare);
        ivArrow.setVisibility(View.GONE);
        viewSquare.setVisibility(View.GONE);

        TextView tvTitle = dialogConfirmation.findViewById(R.id.intro_title_text);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Sb.otf");
        Typeface fontRG = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Rg.otf");
        tvTitle.setText("DELITE SVOJO IZKUŠNJO Z NAMI");
        tvTitle.setTypeface(font);

        TextView introText = dialogConfirmation.findViewById(R.id.intro_text);
        introText.setTypeface(fontRG);
        introText.setText("Delite svojo izkušnjo z Mojim Telekomom in nam pomagajte biti še boljši.");

        Button btnIntro = dialogConfirmation.findViewById(R.id.intro_nadaljuj);
        btnIntro.setTypeface(fontRG);
        btnIntro.setText("ODDAJ MNENJE");
        btnIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogConfirmation.dismiss();


                // The dialog is dismissed before the rating screen starts, so it is not showing
                // when the user comes back.
                Intent intent = new Intent(MainActivity.this, RateAppActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        final Button tvCancel = dialogConfirmation.findViewById(R.id.intro_close);
        tvCancel.setVisibility(View.VISIBLE);
        tvCancel.setText("Zapri");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               dialogConfirmation.dismiss();

            }
        });

    }


    /**
     * Shows the fingerprint prompt only if none is showing, so a call from onResume reuses the
     * visible dialog, and then starts Reprint authentication. On success it fills the content
     * frame through the given transaction. The dialog's cancel stops authentication and logs the
     * user out. Every failure leaves the dialog open with an error message.
     */
    private void requestFingerPrint(final MainActivity context, final FragmentTransaction ft) {
        if (fingerprintDialogOnResume == null || !fingerprintDialogOnResume.isShowing()) {
            fingerprintDialogOnResume = new FingerprintDialog(this);
            fingerprintDialogOnResume.title(R.string.login_fingerprint_title)
                    .message(R.string.login_fingerprint_message)
                    .description(R.string.login_fingerprint_description)
                    .onCancel(new Callable<Void>() {
                        @Override
                        public Void call() {
                            // Authentication is cancelled first so the scanner stops listening
                            // before the session is torn down.
                            Reprint.cancelAuthentication();

                            if (fingerprintDialogOnResume != null && fingerprintDialogOnResume.isShowing()) {
                                fingerprintDialogOnResume.dismiss();
                            }

                            progressBar.setVisibility(View.VISIBLE);
                            new LogoutTask(MainActivity.this, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            logoutUser();

                            return null;
                        }
                    });
            fingerprintDialogOnResume.show();
        }

        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                // Authentication succeeded!
                fingerprintDialogOnResume.showFingerprintSuccess(getString(R.string.fingerprint_success));


                // The drawer is rebuilt here so countOfAccounts and drawerItems.get(2) are current
                // before the screen is chosen.
                addDrawerItems();
                Common.log("Username: " + AccountHelper.getUsername(MainActivity.this));
                Common.log("TID: " + AccountHelper.isTID(MainActivity.this, AccountHelper.getUsername(MainActivity.this)));
                Fragment newFragment;
                if (countOfAccounts > 0) {
                    Bundle b = new Bundle();
                    ArrayList<String> selectedArray = AccountHelper.getActive(MainActivity.this);
                    if (selectedArray.isEmpty()) {
                        b.putString("Type", drawerItems.get(2).get(0));
                        b.putString("Account", drawerItems.get(2).get(1));
                        activeType = drawerItems.get(2).get(0);
                        activeAccount = drawerItems.get(2).get(1);
                        activeItem = 2;
                        AccountHelper.setActive(MainActivity.this, activeAccount, activeType, activeItem);
                    } else {
                        b.putString("Type", selectedArray.get(0));
                        b.putString("Account", selectedArray.get(1));
                        activeType = selectedArray.get(0);
                        activeAccount = selectedArray.get(1);
                        activeItem = Integer.parseInt(selectedArray.get(2));
                    }
                    appBarTitle.setText(Utils.formatNumber(activeAccount));
                    newFragment = new StatusFragment();
                    newFragment.setArguments(b);
                } else {
                    newFragment = new TIDFragment();
                }
                // A pending deep-link session takes precedence over the account screen. It is
                // cleared once handed to ProfileFragment.
                if (sessionId != null) {
                    ProfileFragment profileFragment = new ProfileFragment();
                    profileFragment.sessionId = sessionId;
                    profileFragment.videoIdStatus = videoIdStatus;
                    sessionId = null;
                    ft.replace(R.id.content_frame, profileFragment);
                    ft.commitAllowingStateLoss();
                    appBarTitle.setText("Moj Profil");
                } else {
                    ft.replace(R.id.content_frame, newFragment);
                    ft.commitAllowingStateLoss();
                }
                // The post is delayed 1000 ms so the success message stays visible for a second
                // before the prompt closes. It runs on the main thread through the progress bar's
                // handler.
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (fingerprintDialogOnResume != null && fingerprintDialogOnResume.isShowing()) {
                            fingerprintDialogOnResume.dismiss();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                  CharSequence errorMessage, int moduleTag, int errorCode) {
                // The failure reason and the fatal flag are not inspected; every failure shows the
                // same text, and the dialog's cancel button stays the way out.
                fingerprintDialogOnResume.showFingerprintError(getString(R.string.fingerprint_error));
            }

        });
    }


    /**
     * The home button toggles the drawer and updates isDrawerOpen itself. The call then falls
     * through to the superclass for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (!isDrawerOpen) {
                    mDrawerLayout.openDrawer(Gravity.START);
                    isDrawerOpen = true;
                } else {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    isDrawerOpen = false;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Dispatches a drawer tap by the row's label (index 1) and key (index 0). newFragment starts
     * as StatusFragment, so account rows and labels not matched by the switch end up on the status
     * screen with arguments filled in below. The report, logout and fingerprint entries return
     * early without changing the fragment.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment newFragment = new StatusFragment();
        String type = drawerItems.get(position).get(0);
        String item = drawerItems.get(position).get(1);


        if (type != null) {
            // The "link" row only flips the show-all flag and rebuilds the drawer; the drawer
            // stays open and no screen changes.
            if (type.equals("link")) {
                if (link) {
                    link = false;
                } else {
                    link = true;
                }
                addDrawerItems();
                return;
            }
        }
        // All three toolbar icons are shown again first; the helper-screen cases below hide the
        // icon for their own screen.
        helpButtonBar.setVisibility(View.VISIBLE);
        notificationsButtonBar.setVisibility(View.VISIBLE);
        pointsButtonBar.setVisibility(View.VISIBLE);
        // The fingerprint entry is a toggle that does not navigate, so the title is left alone for
        // it. For account rows this raw title is replaced below by the formatted number.
        if (!drawerItems.get(position).get(1).equals("Prstni odtis"))
            appBarTitle.setText(drawerItems.get(position).get(1));


        mDrawerLayout.closeDrawer(Gravity.START);

        switch (item) {
            case "O aplikaciji":
                newFragment = new AboutFragment();
                break;
            case "Kontakti in pomoč":
                helpButtonBar.setVisibility(View.GONE);
                notificationsButtonBar.setVisibility(View.VISIBLE);
                pointsButtonBar.setVisibility(View.VISIBLE);
                newFragment = new ContactsAndHelpFragment();
                break;
            case "Prodajna mesta":
                helpButtonBar.setVisibility(View.VISIBLE);
                notificationsButtonBar.setVisibility(View.VISIBLE);
                pointsButtonBar.setVisibility(View.GONE);
                newFragment = new PointsAndMapFragment();
                break;
            case "Obvestila":
                helpButtonBar.setVisibility(View.VISIBLE);
                notificationsButtonBar.setVisibility(View.GONE);
                pointsButtonBar.setVisibility(View.VISIBLE);
                newFragment = new NotificationsFragment();
                break;
            case "Ostale aplikacije":
                newFragment = new OtherAppsFragment();
                break;
            case "Računi":
                newFragment = new InvoicesFragment();
                break;
            case "Prijavi se":
                newFragment = new PreloginFragment();
                appBarTitle.setText(R.string.app_name);
                break;
            case "Razmerja":
                // The relationships entry opens the status screen for TID users or users with any
                // account, and the TID screen otherwise. Because its key is null, the status
                // screen gets the previously active account in the block below.
                if (AccountHelper.isTID(MainActivity.this, AccountHelper.getUsername(this)) || countOfAccounts > 0) {
                    newFragment = new StatusFragment();
                } else {
                    newFragment = new TIDFragment();
                }
                break;
            case "Moj Profil":
                newFragment = new ProfileFragment();
                break;
            case "Nastavitve zasebnosti":
                newFragment = new GDPRFragment();
                break;
            case "Pošlji report":
                // The report file is sent only when it exists. The chooser lets the user pick a
                // mail app, and ActivityNotFoundException, raised when none handles the intent,
                // shows a toast instead of crashing.
                String result = Common.readFromFile(this, "report.txt");
                if (result != null) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Moj Telekom report");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, result);

                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returns so the current screen stays as it is and no fragment transaction is
                // made.
                return;
            case "Program zvestobe":
                newFragment = new LoyaltyFragment();
                break;
            case "Odjava":
                // OBDELAEN EVENT ANALYTICS za ODJAVO
                final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                Bundle params = new Bundle();
                params.putString("Odjava", "");
                mFirebaseAnalytics.logEvent("Odjava", params);

                // Logout happens only when online. Offline, an alert is shown and the session
                // stays as it is.
                if (Common.isConnected(this)) {
                    progressBar.setVisibility(View.VISIBLE);
                    new LogoutTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    logoutUser();
                } else {
                    Common.showAlert(this);
                }

                return;

            case "Maks, digitalni svetovalec":
                newFragment = new MaksFragment();
                break;
            case "Prstni odtis":
                final FingerprintDialog fingerprintDialog = new FingerprintDialog(this);
                // Turning fingerprint off only clears the flag. Turning it on also clears
                // remember-me, so the next launch takes the fingerprint path in onCreate. In both
                // cases the stored username and password are read back and saved again.
                if (AccountHelper.isFingerprintEnabled(this)) {
                    AccountHelper.setFingerprint(this, false);
                    username = AccountHelper.getUsername(this);
                    password = AccountHelper.getPassword(this);
                    AccountHelper.saveUsernamePassword(this, username, password);
                    fingerprintDialog.title(R.string.fingerprint_disabled_title)
                            .description(R.string.fingerprint_disabled_description);
                } else {
                    AccountHelper.saveRememberMe(this, false);
                    AccountHelper.setFingerprint(this, true);
                    username = AccountHelper.getUsername(this);
                    password = AccountHelper.getPassword(this);
                    AccountHelper.saveUsernamePassword(this, username, password);
                    fingerprintDialog.title(R.string.fingerprint_enabled_title)
                            .description(R.string.fingerprint_enabled_description);
                }
                fingerprintDialog.onPositive(R.string.login_fingerprint_ok, new Callable<Void>() {
                    @Override
                    public Void call() {
                        fingerprintDialog.dismiss();
                        return null;
                    }
                });
                fingerprintDialog.show();
                // notifyDataSetChanged redraws the fingerprint row so its on or off icon matches
                // the new flag.
                adapter.notifyDataSetChanged();
                return;
        }

        if (type != null) {
            // A tapped account row becomes the active account and is persisted with its drawer
            // position. For example, tapping position 3 with key "Mobile" sets activeItem to 3, so
            // that row gets the indicator.
            if (type.equals("Mobile") || type.equals("Broadband") || type.equals("Elektrika")) {
                activeItem = position;
                activeAccount = item;
                activeType = type;
                AccountHelper.setActive(MainActivity.this, item, type, position);
                appBarTitle.setText(Utils.formatNumber(item));
                newFragment = new StatusFragment();
                Bundle b = new Bundle();
                b.putString("Type", type);
                b.putString("Account", item);
                newFragment.setArguments(b);
            }
        } else {
            //ko iz dopolnilnih menijev gre na drug fragment, potem ko klikne na nazaj se mora razmerje se enkrat healightat, kot tudi napise ime
            if (newFragment instanceof StatusFragment) {
                // A menu entry that resolves to the status screen re-persists the previously
                // active account and restores its title and arguments, so the drawer highlight and
                // title come back for that account.
                AccountHelper.setActive(MainActivity.this, activeAccount, activeType, activeItem);
                appBarTitle.setText(Utils.formatNumber(activeAccount));

                Bundle b = new Bundle();
                b.putString("Type", activeType);
                b.putString("Account", activeAccount);
                newFragment.setArguments(b);
            }
        }

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each tap uses a fresh transaction; the one begun in onCreate is not reused here.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, newFragment);
        ft.commitAllowingStateLoss();
        // notifyDataSetChanged makes the adapter redraw so the indicator moves to the new
        // activeItem.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds drawerItems from scratch. Mobile, broadband and electricity account rows come
     * first, capped at showMoreLimit while link is false. Then comes a link row if needed, and
     * then the fixed menu entries for the current login state. The method also recomputes
     * countOfAccounts and finishes by notifying the adapter.
     */
    private void addDrawerItems() {
        drawerItems.clear();

        int accountRows = 0;
        int limit;
        limit = showMoreLimit;
        // accountRows is shared by all three loops, so the cap applies to the combined total. A
        // break leaves only the current loop, and the next loop breaks on its first element once
        // the cap is reached.
        for (String nadprijava : AccountHelper.getNadprijavaMobileNumbers(this, AccountHelper.getUsername(this))) {
            if (accountRows < limit && !link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Mobile");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else if (link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Mobile");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else {
                break;
            }
            accountRows++;
        }
        // Example: with 4 mobile and 3 broadband accounts and link false, the mobile loop adds 4
        // rows and this loop adds 1 (accountRows 5) and breaks on the second. The electricity loop
        // then breaks on its first element, so 5 rows are shown.
        for (String nadprijava : AccountHelper.getNadprijavaBroadband(this, AccountHelper.getUsername(this))) {
            if (accountRows < limit && !link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Broadband");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else if (link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Broadband");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else {
                break;
            }
            accountRows++;
        }
        for (String nadprijava : AccountHelper.getNadprijavaElektrika(this, AccountHelper.getUsername(this))) {
            if (accountRows < limit && !link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Elektrika");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else if (link) {
                ArrayList<String> singleItem = new ArrayList<String>();
                singleItem.add(0, "Elektrika");
                singleItem.add(1, nadprijava);
                drawerItems.add(singleItem);
            } else {
                break;
            }
            accountRows++;
        }

        // The count uses the full lists, not the rows shown, so it can exceed showMoreLimit while
        // the drawer is collapsed.
        countOfAccounts = AccountHelper.getNadprijavaMobileNumbers(this, AccountHelper.getUsername(this)).size()
                + AccountHelper.getNadprijavaBroadband(this, AccountHelper.getUsername(this)).size()
                + AccountHelper.getNadprijavaElektrika(this, AccountHelper.getUsername(this)).size();

        // The "show more" row is added only when the cap was hit and more accounts exist. For
        // example, exactly 5 accounts give accountRows 5 but countOfAccounts is not above 5, so
        // there is no link row. With link true the "hide" row is always added.
        if (accountRows == limit && !link && countOfAccounts > limit) {
            ArrayList<String> singleItem = new ArrayList<String>();
            singleItem.add(0, "link");
            singleItem.add(1, "Pokaži več razmerij");
            drawerItems.add(singleItem);
        } else if (link) {
            ArrayList<String> singleItem = new ArrayList<String>();
            singleItem.add(0, "link");
            singleItem.add(1, "Skrij več razmerij");
            drawerItems.add(singleItem);
        }

        // The first two logged-in entries are inserted at indices 0 and 1, ahead of the account
        // rows. This is why the first account sits at index 2 elsewhere in this class. The
        // remaining entries are appended after the accounts.
        if (AccountHelper.isLoggedIn(this)) {
            ArrayList<String> singleItem = new ArrayList<String>();
            ArrayList<String> singleItem2 = new ArrayList<String>();
            singleItem.add(0, null);
            singleItem.add(1, predefinedValuesLoggedIn[0]);
            drawerItems.add(0, singleItem);
            singleItem2.add(0, null);
            singleItem2.add(1, predefinedValuesLoggedIn[1]);
            drawerItems.add(1, singleItem2);

            for (int i = 2; i < predefinedValuesLoggedIn.length; i++) {
                // The loyalty entry is skipped for business users, the fingerprint entry when
                // there is no hardware or no enrolled fingerprint, and the invoices entry for
                // users who are not TID users.
                if (AccountHelper.getBusiness(this) && predefinedValuesLoggedIn[i].equals("Program zvestobe")) {
                    continue;
                }
                if (predefinedValuesLoggedIn[i].equals("Prstni odtis") && (!Reprint.isHardwarePresent() || !Reprint.hasFingerprintRegistered())) {
                    continue;
                }
                if (!AccountHelper.isTID(this, AccountHelper.getUsername(this)) && predefinedValuesLoggedIn[i].equals("Računi")) {
                    continue;
                }

                ArrayList<String> singleItemPre = new ArrayList<String>();
                singleItemPre.add(0, null);
                singleItemPre.add(1, predefinedValuesLoggedIn[i]);
                drawerItems.add(singleItemPre);
            }
        } else {
            // Logged out, every logged-out entry is appended after any account rows the account
            // lists returned.
            for (int x = 0; x < predefinedValuesLoggedOut.length; x++) {
                ArrayList<String> singleItemPre = new ArrayList<String>();
                singleItemPre.add(0, null);
                singleItemPre.add(1, predefinedValuesLoggedOut[x]);
                drawerItems.add(singleItemPre);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each toolbar icon hides its own icon, shows the other two, sets the title and replaces the
     * content frame. The drawer is closed first in every case, including unknown ids.
     */
    @Override
    public void onClick(View view) {
        Fragment newFragment = new StatusFragment();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        mDrawerLayout.closeDrawer(Gravity.START);

        switch (view.getId()) {
            case R.id.action_sales_points:
                helpButtonBar.setVisibility(View.VISIBLE);
                notificationsButtonBar.setVisibility(View.VISIBLE);
                pointsButtonBar.setVisibility(View.GONE);
                appBarTitle.setText("Prodajna mesta");
                newFragment = new PointsAndMapFragment();
                ft.replace(R.id.content_frame, newFragment);
                ft.commitAllowingStateLoss();
                break;
            case R.id.action_help:
                helpButtonBar.setVisibility(View.GONE);
                notificationsButtonBar.setVisibility(View.VISIBLE);
                pointsButtonBar.setVisibility(View.VISIBLE);
                appBarTitle.setText("Kontakti in pomoč");
                newFragment = new ContactsAndHelpFragment();
                ft.replace(R.id.content_frame, newFragment);
                ft.commitAllowingStateLoss();
                break;
            case R.id.action_notifications:
                helpButtonBar.setVisibility(View.VISIBLE);
                notificationsButtonBar.setVisibility(View.GONE);
                pointsButtonBar.setVisibility(View.VISIBLE);
                appBarTitle.setText("Obvestila");
                newFragment = new NotificationsFragment();
                ft.replace(R.id.content_frame, newFragment);
                ft.commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    /**
     * On 200 the response is cached and onResume is called directly to recount the badge. That
     * call also re-requests the fingerprint if the prompt is still showing. A 401 and any other
     * status only show a toast.
     */
    @Override
    public void responseNotifications(int status, String response) {
        switch (status) {
            case 200:
                NotificationsHelper.saveNotifications(this, response);
                onResume();
                break;
            case 401:
                Common.toastRelese(this, "Seja potekla");
                break;
            default:
                Common.toastRelese(this, "Error");
                break;
        }
    }

    /**
     * With open true, a click on drawer row 0 is simulated first, so the screen for the first
     * drawer entry is shown. A logged-out user stops there. Otherwise the tutorial is marked as
     * shown, the title is reset and a four-step dialog starts.
     */
    public void showTutorial(boolean open) {
        if (open) {
            // performItemClick passes a freshly built row view and row 0's id, and it ends in
            // onItemClick with position 0.
            listView.performItemClick(listView.getAdapter().getView(0, null, null), 0, listView.getAdapter().getItemId(0));
        }

        // The tutorial dialog is only for logged-in users; a logged-out call ends after the
        // optional simulated click.
        if (!AccountHelper.isLoggedIn(MainActivity.this))
            return;

        AccountHelper.tutorialWasShown(this);
        if (activeAccount == null) {
            appBarTitle.setText(this.getResources().getString(R.string.app_name));
        } else {
            appBarTitle.setText(Utils.formatNumber(activeAccount));
        }
        mDrawerLayout.closeDrawer(Gravity.START);


        // introStep is reset so each opening starts at the first step; the first button press
        // moves it to 1, which shows "(2/4)".
        introStep = 0;
        final Dialog dialogConfirmation = new Dialog(this, R.style.Dialog);
        dialogConfirmation.setContentView(R.layout.dialog_intro_v2);
        dialogConfirmation.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#77000000")));

        dialogConfirmation.show();

        RelativeLayout introLayout = dialogConfirmation.findViewById(R.id.layout_dialog);

        // A touch anywhere on the layout dismisses the tutorial at any step, and it returns true
        // to consume the touch.
        introLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialogConfirmation.dismiss();

                return true;
            }
        });

        final ImageView ivArrow = dialogConfirmation.findViewById(R.id.intro_puscica);
        final View viewSquare = dialogConfirmation.findViewById(R.id.viewSquare);
        ivArrow.setVisibility(View.GONE);
        viewSquare.setVisibility(View.GONE);

        final TextView tvTitle = dialogConfirmation.findViewById(R.id.intro_title_text);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Sb.otf");
        final Typeface fontRG = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Rg.otf");
        tvTitle.setTypeface(font);

        final Button btnIntro = dialogConfirmation.findViewById(R.id.intro_nadaljuj);

        final Button tvCancel = dialogConfirmation.findViewById(R.id.intro_close);

        tvCancel.setTypeface(fontRG);

        btnIntro.setTypeface(fontRG);
        btnIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final TextView introText = dialogConfirmation.findViewById(R.id.intro_text);
                introText.setTypeface(fontRG);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                RelativeLayout.LayoutParams paramsSquare = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                // Each press advances one step. Step 1 points the arrow and highlight square at
                // fixed dp offsets. Step 2 moves them to the right side. Step 3 changes the button
                // text, hides the close button and opens the drawer. Step 4 dismisses the dialog.
                introStep++;
                switch (introStep) {
                    case 1:
                        tvTitle.setText("Vodič za uporabo (2/4)");
                        introText.setText(R.string.intro_step_2);
                        // Offsets go through Utils.convertDipToPixels, so the arrow and square
                        // keep the same position in dp across screen densities.
                        params.setMargins(Utils.convertDipToPixels(MainActivity.this, 40), Utils.convertDipToPixels(MainActivity.this, 60), 0, 0);
                        params.width = Utils.convertDipToPixels(MainActivity.this, 32);
                        params.height = Utils.convertDipToPixels(MainActivity.this, 32);
                        ivArrow.setLayoutParams(params);
                        ivArrow.setVisibility(View.VISIBLE);

                        paramsSquare.setMargins(Utils.convertDipToPixels(MainActivity.this, 110), Utils.convertDipToPixels(MainActivity.this, 53), 0, 0);
                        paramsSquare.height = Utils.convertDipToPixels(MainActivity.this, 53);
                        viewSquare.setLayoutParams(paramsSquare);
                        viewSquare.setVisibility(View.VISIBLE);
                        break;
                    case 2:

                        tvTitle.setText("Vodič za uporabo (3/4)");
                        introText.setText(R.string.intro_step_3);

                        // The left margin here is the screen width minus 800 taken as raw pixels,
                        // with no dp conversion. The square is instead anchored to the parent's
                        // right edge through ALIGN_PARENT_RIGHT.
                        params.setMargins(Common.getScreenWidth(MainActivity.this) - 800, Utils.convertDipToPixels(MainActivity.this, 10), 0, 0);
                        params.width = Utils.convertDipToPixels(MainActivity.this, 32);
                        params.height = Utils.convertDipToPixels(MainActivity.this, 32);
                        ivArrow.setLayoutParams(params);
                        ivArrow.setVisibility(View.VISIBLE);

                        paramsSquare.setMargins(0, 0, Utils.convertDipToPixels(MainActivity.this, 10), 0);
                        paramsSquare.width = Utils.convertDipToPixels(MainActivity.this, 150);
                        paramsSquare.height = Utils.convertDipToPixels(MainActivity.this, 53);
                        paramsSquare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        viewSquare.setLayoutParams(paramsSquare);
                        viewSquare.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tvTitle.setText("Vodič za uporabo (4/4)");
                        introText.setText(R.string.intro_step_4);
                        btnIntro.setText("ZAPRI");
                        tvCancel.setVisibility(View.GONE);

                        ivArrow.setVisibility(View.GONE);
                        viewSquare.setVisibility(View.GONE);

                        // On the last step the drawer opens so the final text is shown beside it;
                        // the earlier call in this method had closed it.
                        mDrawerLayout.openDrawer(Gravity.START);
                        break;
                    case 4:
                        dialogConfirmation.dismiss();
                        break;
                }
            }
        });

        // The close button's current text is wrapped in a SpannableString underlined along its
        // full length.
        SpannableString content = new SpannableString(tvCancel.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvCancel.setText(content);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogConfirmation.dismiss();
            }
        });
    }

    /**
     * Draws drawerItems rows into recycled list views. Keyed rows (accounts and link) get a gray
     * background, a formatted number and the active-row indicator. Null-key rows are white menu
     * entries whose icon and extra top padding are picked from the label.
     */
    public class ListAdapter extends ArrayAdapter<ArrayList<String>> {

        private int resourceLayout;
        private Context mContext;

        ListAdapter(Context context, int resource, ArrayList<ArrayList<String>> items) {
            super(context, resource, items);
            this.resourceLayout = resource;
            this.mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled convertView is reused when present. Every branch below sets colors,
            // padding and visibility again because the recycled view may come from the other kind
            // of row.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(mContext);
                v = vi.inflate(resourceLayout, null);
            }
            View finalV = v;
            int type;

            // Index 1 is the displayed text and index 0 the key, following the row layout that
            // addDrawerItems builds.
            String s = getItem(position).get(1);
            String key = getItem(position).get(0);

            ImageView imageInd = v.findViewById(R.id.ind1);
            ImageView imageView = v.findViewById(R.id.icon1);
            final TextView textView = v.findViewById(R.id.text1);

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + "Geogtq-Md.otf");
            textView.setTypeface(font);

            if (key != null) {
                finalV.setBackgroundColor(getResources().getColor(R.color.background_gray));
                finalV.setPadding(Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0);
                textView.setText(Utils.formatNumber(s));
                textView.setTextColor(getResources().getColor(R.color.colorTextDarkGray));
                textView.setPadding(0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)), 0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)));
                textView.setBackgroundColor(getResources().getColor(R.color.background_gray));


                //ko se klikne na link pokazi vec razmerij
                if(key.equals("link")){
                    textView.setTextColor(getResources().getColor(R.color.tv_blue));
                    imageInd.setVisibility(View.INVISIBLE);
                } else{
                    if (activeItem == position) {
                        imageInd.setVisibility(View.VISIBLE);
                    } else {
                        imageInd.setVisibility(View.INVISIBLE);
                    }
                }

                imageView.setVisibility(View.GONE);
            } else {
                textView.setTextColor(getResources().getColor(R.color.colorTextDarkGray));
                finalV.setBackgroundColor(Color.parseColor("#FFFFFF"));
                finalV.setPadding(Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0);
                textView.setText(s);

                textView.setPadding(Utils.convertDipToPixels(MainActivity.this, 5), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)), 0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)));
                textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                imageView.setVisibility(View.VISIBLE);
                imageInd.setVisibility(View.GONE);
            }

            // The label is first mapped to a small code and then to an icon. Labels not listed,
            // such as account numbers, map to -1 and get no icon change; account rows hide the
            // icon anyway.
            switch (s) {
                case "Prijavi se":
                    type = 0;
                    break;
                case "Računi":
                    type = 1;
                    break;
                case "Maks, digitalni svetovalec":
                    type = 2;
                    break;
                case "Prodajna mesta":
                    type = 3;
                    break;
                case "Kontakti in pomoč":
                    type = 4;
                    break;
                case "Obvestila":
                    type = 5;
                    break;
                case "O aplikaciji":
                    type = 6;
                    break;
                case "Ostale aplikacije":
                    type = 7;
                    break;
                case "Program zvestobe":
                    type = 8;
                    break;
                case "Pošlji report":
                    type = 9;
                    break;
                case "Moj Profil":
                    type = 10;
                    break;
                case "Nastavitve zasebnosti":
                    type = 11;
                    break;
                case "Razmerja":
                    type = 12;
                    break;
                case "Prstni odtis":
                    type = 13;
                    break;
                case "Odjava":
                    type = 14;
                    break;
                default:
                    type = -1;
                    break;
            }

            switch (type) {
                case 0:
                    imageView.setImageResource(R.mipmap.left_logout_blue);
                    // The login entry reuses the logout icon turned 180 degrees. Most other cases
                    // set rotation back to 0 because a recycled view may still carry that turn.
                    imageView.setRotation(180);
                    break;
                case 1:
                    imageView.setImageResource(R.mipmap.racuni);
                    break;
                case 2:
                    if (AccountHelper.isLoggedIn(MainActivity.this)) {
                        // Extra top padding separates groups of entries. The "Maks" entry gets it
                        // only when logged in, "Prodajna mesta" only when logged out, and "O
                        // aplikaciji" always.
                        finalV.setPadding(Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer_header)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0);
                    }
                    imageView.setImageResource(R.mipmap.maks_blue);
                    break;
                case 3:
                    if (!(AccountHelper.isLoggedIn(MainActivity.this))) {
                        finalV.setPadding(Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer_header)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0);
                        textView.setPadding(Utils.convertDipToPixels(MainActivity.this, 5), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)), 0, Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.divider)));
                    }
                    imageView.setImageResource(R.mipmap.left_prodajnamesta);
                    imageView.setRotation(0);
                    break;
                case 4:
                    imageView.setImageResource(R.mipmap.left_help);
                    imageView.setRotation(0);
                    break;
                case 5:
                    imageView.setImageResource(R.mipmap.left_obvestila);
                    imageView.setRotation(0);
                    break;
                case 6:
                    finalV.setPadding(Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer_header)), Utils.convertDipToPixels(MainActivity.this, getResources().getDimension(R.dimen.padding_drawer)), 0);
                    imageView.setImageResource(R.mipmap.left_about);
                    imageView.setRotation(0);
                    break;
                case 7:
                    imageView.setImageResource(R.mipmap.left_apps);
                    imageView.setRotation(0);
                    break;
                case 8:
                    imageView.setImageResource(R.mipmap.left_pz_blue);
                    imageView.setRotation(0);
                    break;
                case 9:
                    imageView.setImageResource(R.mipmap.left_obvestila);
                    imageView.setRotation(0);
                    break;
                case 10:
                    AccountHelper.isLoggedIn(MainActivity.this);
                    imageView.setImageResource(R.mipmap.left_mojprofil);
                    imageView.setRotation(0);
                    break;
                case 11:
                    imageView.setImageResource(R.mipmap.left_privacy);
                    imageView.setRotation(0);
                    break;
                case 12:
                    imageView.setImageResource(R.mipmap.left_razmerja);
                    imageView.setRotation(0);
                    break;
                case 13:
                    // The on or off icon is chosen only when the hardware is present and a
                    // fingerprint is enrolled, which addDrawerItems also requires before adding
                    // this row.
                    if (Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered()) {
                        if (AccountHelper.isFingerprintEnabled(MainActivity.this)) {
                            imageView.setImageResource(R.mipmap.fingerprint_on);
                        } else {
                            imageView.setImageResource(R.mipmap.fingerprint_off);
                        }
                    }
                    imageView.setRotation(0);

                    break;
                case 14:
                    imageView.setImageResource(R.mipmap.left_logout_blue);
                    imageView.setRotation(0);
                    break;
            }
            return v;
        }
    }    @Override
    public void responseLogout(int status) {
    }

    /**
     * Local logout. AccountHelper.logout runs before addDrawerItems so the rebuilt drawer sees the
     * logged-out state and lists the logged-out entries. The active account fields are cleared and
     * the prelogin screen is shown. activeItem is left unchanged.
     */
    private void logoutUser() {
        progressBar.setVisibility(View.GONE);
        appBarTitle.setText(R.string.app_name);
        AccountHelper.logout(MainActivity.this);
        addDrawerItems();
        activeAccount = null;
        activeType = null;
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, new PreloginFragment());
        ft.commitAllowingStateLoss();
    }

    /**
     * Called after a successful login. It rebuilds the drawer first so countOfAccounts and index 2
     * are current, then always selects the first account and overwrites any saved selection. With
     * no accounts it shows the TID screen, and if the user is not logged in it shows the prelogin
     * screen.
     */
    public void onLogin() {

        addDrawerItems();

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (AccountHelper.isLoggedIn(MainActivity.this)) {
            Fragment newFragment;
            if (countOfAccounts > 0) {
                Bundle b = new Bundle();

                b.putString("Type", drawerItems.get(2).get(0));
                b.putString("Account", drawerItems.get(2).get(1));
                activeType = drawerItems.get(2).get(0);
                activeAccount = drawerItems.get(2).get(1);
                activeItem = 2;
                AccountHelper.setActive(MainActivity.this, activeAccount, activeType, 2);

                newFragment = new StatusFragment();
                newFragment.setArguments(b);
            } else {
                newFragment = new TIDFragment();
            }
            ft.replace(R.id.content_frame, newFragment);
        } else {
            ft.replace(R.id.content_frame, new PreloginFragment());
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // The prompt is dismissed before the activity is destroyed so its window is not left
        // attached to a dead activity.
        if (fingerprintDialogOnResume != null && fingerprintDialogOnResume.isShowing()) {
            fingerprintDialogOnResume.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scanning stops while the activity is paused. The dialog stays showing, which is the
        // signal onResume uses to restart authentication.
        if (fingerprintDialogOnResume != null && fingerprintDialogOnResume.isShowing()) {
            Reprint.cancelAuthentication();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The current fragment decides first. If it implements IOnBackPressed and returns true,
        // the activity resets to its home screen: the first account, the TID screen or the
        // prelogin screen. Otherwise the default back behaviour runs.
        if (currentFragment instanceof IOnBackPressed && ((IOnBackPressed) currentFragment).onBackPressed()) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (AccountHelper.isLoggedIn(MainActivity.this)) {
                Fragment newFragment;
                if (countOfAccounts > 0) {
                    Bundle b = new Bundle();

                    // As in onLogin, the first account at index 2 is selected, replacing any
                    // previously active account.
                    b.putString("Type", drawerItems.get(2).get(0));
                    b.putString("Account", drawerItems.get(2).get(1));
                    activeType = drawerItems.get(2).get(0);
                    activeAccount = drawerItems.get(2).get(1);
                    activeItem = 2;
                    AccountHelper.setActive(MainActivity.this, activeAccount, activeType, 2);
                    appBarTitle.setText(Utils.formatNumber(activeAccount));
                    newFragment = new StatusFragment();
                    newFragment.setArguments(b);
                } else {
                    newFragment = new TIDFragment();
                    appBarTitle.setText("Razmerja");
                }
                ft.replace(R.id.content_frame, newFragment);
            } else {
                appBarTitle.setText("Moj Telekom");
                ft.replace(R.id.content_frame, new PreloginFragment());
            }
            ft.commitAllowingStateLoss();
        } else {
            super.onBackPressed();
        }
    }

    public static int counter;
    /**
     * Maximum number of account rows shown while the drawer is collapsed; addDrawerItems compares
     * it with both accountRows and countOfAccounts.
     */
    private static int showMoreLimit = 5;

    @Override
    protected void onResume() {
        super.onResume();


        if (notificationsCount != null) {
            Common.log("get notif resume");
            String result = NotificationsHelper.getNotifications(this);
            // With nothing cached, a fetch starts and the method returns early. This also skips
            // the fingerprint re-request below for this call, but responseNotifications calls
            // onResume again once the fetch succeeds.
            if (result == null) {
                new NotificationsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            } else {
                Notifications notifications = new Notifications();
                NotificationsHelper.parseNotifications(result, notifications);
                List<Notification> listNotifications = new ArrayList<>(notifications.notificationsArr);
                ArrayList<String> readed = AccountHelper.getRead(this);
                int i = 0;
                // The same unread count as in onCreate: notifications whose id string is not in
                // the read list.
                for (Notification n : listNotifications) {
                    if (!readed.contains(String.valueOf(n.getNotificationID())))
                        i++;
                }


                notificationsCount.setText(String.valueOf(i));
                if (i != 0) {
                    notificationsCount.setVisibility(View.VISIBLE);
                } else {
                    notificationsCount.setVisibility(View.INVISIBLE);
                }
            }
        } else
            Common.log("count is null");
        // A prompt still showing after a pause had its scanning cancelled in onPause.
        // Authentication restarts here with the transaction stored in onCreate, and
        // requestFingerPrint reuses the visible dialog instead of opening a second one.
        if (fingerprintDialogOnResume != null && fingerprintDialogOnResume.isShowing()) {
            requestFingerPrint(this, transactionOnResume);
        }
    }

    /**
     * Keeps the periodic lock-screen job registered under its tag. It schedules the job when no
     * request exists and cancels every request for the tag when more than 2 exist. For example, 3
     * pending requests are all cancelled, and a later launch with widgets schedules one again. Any
     * exception from the job manager is printed and ignored.
     */
    private void runJobScheduler() {
        Set<JobRequest> jobRequests = null;
        try {
            jobRequests = JobManager.instance().getAllJobRequestsForTag("periodic_job_tag");
            if (jobRequests == null || jobRequests.isEmpty()) {
                LockScreenJob.scheduleJobPeriodic();
                Common.log("Schedule");
            }

            if (jobRequests != null && jobRequests.size() > 2)
                JobManager.instance().cancelAllForTag("periodic_job_tag");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block clears the local set of requests whether or not an exception was
            // thrown.
            if (jobRequests != null) {
                jobRequests.clear();
            }
        }
    }
}
