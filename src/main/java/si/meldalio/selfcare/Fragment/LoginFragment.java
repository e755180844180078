/*
 * Runs the login screen: it takes a username and password, checks that neither is empty, may offer
 * fingerprint setup in a dialog, and then starts LoginTask. Results come back through a chain of
 * callbacks. responseLogin starts CheckLoyaltyTask and NadprijavaTask, then responseNadprijava
 * either hands control to MainActivity or shows the user-limit notice and starts LogoutTask, whose
 * result lands in responseLogout. The spinner and the disabled login button mark a request in
 * flight, and each branch that ends the flow turns them back. Every step reads mContext, which is
 * set in onAttach and cleared in onDetach, and the login paths cast it to MainActivity.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.ajalt.reprint.core.Reprint;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Connection.CheckLoyaltyTask;
import si.meldalio.selfcare.Connection.LoginTask;
import si.meldalio.selfcare.Connection.LogoutTask;
import si.meldalio.selfcare.Connection.NadprijavaTask;
import si.meldalio.selfcare.Dialog.FingerprintDialog;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.ILogin;
import si.meldalio.selfcare.Interfaces.ILogout;
import si.meldalio.selfcare.Interfaces.INadprijava;
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.R;

/**
 * The fragment is its own click listener and the callback target for the login, Nadprijava and
 * logout tasks, so every result comes back to methods on this same instance.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, ILogin, INadprijava, ILogout, IOnBackPressed {
    private EditText et_username, et_password;
    private CheckBox cb_remember;
    private Button btn_login;
    private TextView tv_loginText;
    private TextView tvUserLimitText;
    private ProgressBar progressBar;
    /**
     * Holds which state et_password is in, masked or visible. Only the touch listener changes it,
     * and it decides which icon and input type the next tap applies.
     */
    private boolean passwordVisible = false;
    private RelativeLayout loginErrorLayout;
    /**
     * Read by nearly every method for fonts, drawables, dialogs and tasks. It is valid only
     * between onAttach and onDetach.
     */
    private Context mContext;
    /**
     * llUserLimit and scrollView swap visibility when the account has too many relations. The form
     * is hidden and the notice is shown in its place.
     */
    private LinearLayout llUserLimit;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        this.scrollView = view.findViewById(R.id.scrollViewLogin);
        this.llUserLimit = view.findViewById(R.id.llUserLimit);
        this.tvUserLimitText = view.findViewById(R.id.tvUserLimitText);

        this.tv_loginText = view.findViewById(R.id.tv_loginText);
        this.loginErrorLayout = view.findViewById(R.id.rl_loginError);
        TextView tv_loginError_txt = view.findViewById(R.id.tv_loginError_txt);
        this.et_username = view.findViewById(R.id.et_username);
        this.et_password = view.findViewById(R.id.et_password);
        RelativeLayout rl_cb_remember = view.findViewById(R.id.rl_cb_remember);
        this.cb_remember = view.findViewById(R.id.cb_remember);
        TextView tv_cb_remember = view.findViewById(R.id.tv_cb_remember);
        this.btn_login = view.findViewById(R.id.btn_login);
        Button btn_forgottenPassword = view.findViewById(R.id.btn_forgottenPassword);
        this.progressBar = view.findViewById(R.id.loading);



        //Set primary font to all elements
        final Typeface fontRG = Typeface.createFromAsset(mContext.getAssets(), "fonts/Geogtq-Rg.otf");
        // fontRG is final because the password touch listener applies it again after each
        // input-type switch.
        tv_loginText.setTypeface(fontRG);
        tv_loginError_txt.setTypeface(fontRG);
        et_username.setTypeface(fontRG);
        et_password.setTypeface(fontRG);
        tv_cb_remember.setTypeface(fontRG);
        btn_login.setTypeface(fontRG);
        btn_forgottenPassword.setTypeface(fontRG);

        rl_cb_remember.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_forgottenPassword.setOnClickListener(this);

        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit to the username clears the error state left by a failed check or login.
                // It hides the error row, shows the heading again and resets both borders to gray.
                loginErrorLayout.setVisibility(View.GONE);
                tv_loginText.setVisibility(View.VISIBLE);
                et_password.setBackgroundResource(R.drawable.shape_btn_lightgray_border);
                et_username.setBackgroundResource(R.drawable.shape_btn_lightgray_border);

                // On API 16 and above the username background is set a second time, to the same
                // gray drawable, through ContextCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    et_username.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_btn_lightgray_border));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        //Set drawable on right of et_password
        final Drawable icon_visible = scaleImage(mContext.getResources().getDrawable(R.mipmap.visible));
        // The eye icon goes in the right-hand slot. The touch listener reads it back as index 2 of
        // getCompoundDrawables, so it must stay in that slot.
        et_password.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_visible, null);

        et_password.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only finger-up counts, so one tap toggles once and not on both down and up. For
                // example, with getRight() at 1000 and an icon 60 wide, a tap with raw X of 940 or
                // more flips the state.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //only when the touch is on the right icon
                    if (event.getRawX() >= (et_password.getRight() - et_password.getCompoundDrawables()[2].getBounds().width())) {
                        if (passwordVisible) {
                            Drawable icon_visible = scaleImage(mContext.getResources().getDrawable(R.mipmap.visible));
                            et_password.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_visible, null);
                            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            et_password.setSelection(et_password.getText().length()); //after changing move cursor to the end
                            passwordVisible = false;
                            et_password.setTypeface(fontRG); //set correct font
                        } else {
                            Drawable icon_hide = scaleImage(mContext.getResources().getDrawable(R.mipmap.hidden));
                            et_password.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_hide, null);
                            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            et_password.setSelection(et_password.getText().length());
                            passwordVisible = true;
                            et_password.setTypeface(fontRG);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch as usual, for focus and
                // cursor placement, so tapping the icon does not block typing.
                return false;
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Same reset as the username watcher, so editing either field clears the red state
                // on both.
                loginErrorLayout.setVisibility(View.GONE);
                tv_loginText.setVisibility(View.VISIBLE);
                et_password.setBackgroundResource(R.drawable.shape_btn_lightgray_border);
                et_username.setBackgroundResource(R.drawable.shape_btn_lightgray_border);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    et_password.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_btn_lightgray_border));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The keyboard's Done action takes the same path as tapping the login button.
                // Returning false keeps the default editor handling as well.
                if (i == EditorInfo.IME_ACTION_DONE) btn_login.performClick();
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connectivity is checked each time the fragment starts. Without a connection only an
        // alert is shown; the form stays usable.
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }

    }

    @Override
    public void onClick(View view) {
        // Branches on the id of the three views registered with this listener in onCreateView.
        switch (view.getId()) {
            case R.id.btn_forgottenPassword: {
                // The user confirms before the app sends them to the browser for password
                // recovery. The negative button only writes a log line.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("Za nadaljevanje boste preusmerjeni na spletni portal Exampleco.");
                builder.setPositiveButton("NADALJUJ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.openBrowser(mContext, "https://portal.example/eu/Profile/PasswordRecovery/Index");
                    }
                });
                builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.log("finish:)");
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.rl_cb_remember: {
                // Tapping anywhere on the row toggles the checkbox, so the label is clickable too.
                cb_remember.setChecked(!cb_remember.isChecked());

                break;
            }
            case R.id.btn_login: {
                // Connectivity is checked again at tap time, because it may have changed since
                // onStart.
                if (!Common.isConnected(mContext)) Common.showAlert(mContext);

                else {

                    // The analytics event is logged on every connected tap, before validation, so
                    // taps that fail the empty check are counted too.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                    Bundle bundle = new Bundle();
                    bundle.putString("Prijava", "");
                    mFirebaseAnalytics.logEvent("Prijava",bundle);


                    if (checkInput()) {
                        // The spinner shows and the button is disabled until a result arrives.
                        // responseLogin on failure, responseNadprijava, or the settings branch of
                        // the dialog turns them back.
                        progressBar.setVisibility(View.VISIBLE);
                        btn_login.setEnabled(false);

                        // The fragment is kept in loginFrag because inside the anonymous Callable
                        // classes "this" would mean the Callable.
                        final LoginFragment loginFrag = this;
                        // The fingerprint offer appears only when remember-me is unchecked and the
                        // device has fingerprint hardware. In all other cases the login starts at
                        // once, in the last else branch.
                        if (!cb_remember.isChecked() && Reprint.isHardwarePresent()) {
                            final MainActivity mAct = (MainActivity) mContext;
                            // With a fingerprint enrolled, the positive button turns the
                            // fingerprint flag on, saves the typed credentials, then logs in.
                            // Cancel turns the flag off and logs in anyway.
                            if (Reprint.hasFingerprintRegistered()) {
                                final FingerprintDialog fpDialog = new FingerprintDialog(mContext);
                                fpDialog.enableHeader()
                                        .title(R.string.login_first_fingerprint_title)
                                        .description(R.string.login_first_fingerprint_description)
                                        .onCancel(new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                AccountHelper.setFingerprint(mContext, false);

                                                // LoginTask.counter is static and shared by all
                                                // LoginTask instances. Each of the three launch
                                                // paths sets it to 0 just before it starts a new
                                                // task.
                                                LoginTask.counter = 0;
                                                new LoginTask(mAct, loginFrag).execute(et_username.getText().toString(), et_password.getText().toString());
                                                fpDialog.dismiss();
                                                return null;
                                            }
                                        })
                                        .onPositive(R.string.login_fingerprint_turn_on, new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                AccountHelper.setFingerprint(mContext, true);
                                                // The credentials are saved here, from the field
                                                // contents as they stand when the user taps, before
                                                // the login result is known.
                                                AccountHelper.saveUsernamePassword(mContext, et_username.getText().toString(), et_password.getText().toString());

                                                LoginTask.counter = 0;
                                                new LoginTask(mAct, loginFrag).execute(et_username.getText().toString(), et_password.getText().toString());
                                                fpDialog.dismiss();
                                                return null;
                                            }
                                        });
                                fpDialog.show();
                            } else {
                                // With no fingerprint enrolled, the positive button sends the user
                                // to the system security settings instead of logging in. Cancel
                                // logs in with fingerprint off.
                                final FingerprintDialog fpDialog = new FingerprintDialog(mContext);
                                fpDialog.enableHeader()
                                        .title(R.string.login_first_fingerprint_title)
                                        .description(R.string.login_first_fingerprint_description_not_set)
                                        .onCancel(new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                AccountHelper.setFingerprint(mContext, false);

                                                LoginTask.counter = 0;
                                                new LoginTask(mAct, loginFrag).execute(et_username.getText().toString(), et_password.getText().toString());
                                                fpDialog.dismiss();
                                                return null;
                                            }
                                        })
                                        .onPositive(R.string.login_fingerprint_settings, new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                // No task runs on this branch, so the spinner and
                                                // button are restored here, and the user has to tap
                                                // login again after leaving settings.
                                                progressBar.setVisibility(View.GONE);
                                                btn_login.setEnabled(true);
                                                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                                startActivity(intent);
                                                fpDialog.dismiss();
                                                return null;
                                            }
                                        });
                                fpDialog.show();
                            }
                        } else {
                            LoginTask.counter = 0;
                            // The activity is passed as mContext here, while the dialog branches
                            // pass the same object already cast to MainActivity.
                            new LoginTask(mContext, this).execute(et_username.getText().toString(), et_password.getText().toString());
                        }
                    } else {
                        // checkInput has already marked each empty field. These resource calls
                        // then set both borders to red, so after a failed check both fields show
                        // red even if only one was empty.
                        loginErrorLayout.setVisibility(View.VISIBLE);
                        tv_loginText.setVisibility(View.GONE);
                        et_password.setBackgroundResource(R.drawable.shape_btn_red_border);
                        et_username.setBackgroundResource(R.drawable.shape_btn_red_border);
                    }
                }
                break;
            }
        }
    }

    //check that username and password are not empty, mark empty fields red and return false
    private boolean checkInput() {
        // Both fields are checked even when the first is empty, so every empty field gets its red
        // border. It returns true only when both have text. For example, username "a" and password
        // "" leaves usernameFilled true and the password marked red, so it returns false.
        // Whitespace alone counts as filled.
        boolean returnValue = false;
        boolean usernameFilled = false;

        if (et_username.getText().toString().equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                et_username.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_btn_red_border));
            }
        } else {
            usernameFilled = true;
        }

        if (et_password.getText().toString().equals("")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                et_password.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_btn_red_border));
            }
        } else {
            if (usernameFilled) returnValue = true;
        }

        return returnValue;
    }

    //Scale a bitmap icon to 60% of its intrinsic size
    private Drawable scaleImage(Drawable image) {
        // Drawables that are not bitmaps, such as vectors, come back unchanged at their own size.
        if (!(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable) image).getBitmap();
        // Each side is scaled to 60 percent and rounded. For example, a 100 by 80 icon becomes 60
        // by 48. Filtering is off, so the scaling is nearest-neighbour.
        int sizeX = Math.round(image.getIntrinsicWidth() * 0.6f);
        int sizeY = Math.round(image.getIntrinsicHeight() * 0.6f);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);
        // The new drawable is built with the fragment's resources so the display density applies
        // to the resized bitmap.
        image = new BitmapDrawable(getResources(), bitmapResized);
        return image;
    }

    //response from LoginTask
    @Override
    public void responseLogin(int code) {
        // Called by LoginTask when the login request finishes.
        Log.i("RESPONSE login", String.valueOf(code));

        if (code == 0) { //0 means good result
            // On code 0 the two tasks start one after the other. Only NadprijavaTask reports back
            // to this fragment, so the spinner stays on until responseNadprijava.
            new CheckLoyaltyTask(mContext).execute();
            new NadprijavaTask(mContext, this).execute();
        } else {
            // Any nonzero code marks both fields red and turns the button and spinner back, so the
            // user can retry.
            loginErrorLayout.setVisibility(View.VISIBLE);
            tv_loginText.setVisibility(View.GONE);
            et_password.setBackgroundResource(R.drawable.shape_btn_red_border);
            et_username.setBackgroundResource(R.drawable.shape_btn_red_border);
            progressBar.setVisibility(View.GONE);
            btn_login.setEnabled(true);
        }
    }

    //response from NadprijavaTask
    @Override
    public void responseNadprijava(int code) {
        Log.i("RESPONSE nadprijava", String.valueOf(code));

        // The spinner is hidden and the button enabled whatever the code is, so a nonzero code
        // just returns the user to the form.
        progressBar.setVisibility(View.GONE);
        btn_login.setEnabled(true);

        if (code == 0) { //0 means good result
            //Save remember-me choice
            AccountHelper.saveRememberMe(mContext, cb_remember.isChecked());

            //HIDE KEYBOARD
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);

            //too many relations: show the user limit notice and log out
            ArrayList customerNumberList = new ArrayList<>();
            String username = AccountHelper.getUsername(mContext);
            customerNumberList.addAll(AccountHelper.getNadprijavaElektrika(mContext,username));
            customerNumberList.addAll(AccountHelper.getNadprijavaBroadband(mContext,username));
            customerNumberList.addAll(AccountHelper.getNadprijavaMobileNumbers(mContext,username));
            if(customerNumberList.size() >= 20){
                // Over the limit, the form is replaced by a notice whose HTML link is made
                // tappable, and LogoutTask then ends the session that was just opened.
                llUserLimit.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                Typeface fontRgTypeface= Typeface.createFromAsset(mContext.getAssets(), "fonts/Geogtq-Rg.otf");
                String userLimitHtml = "Mobilna aplikacija je načeloma namenjena naročnikom z manjšim številom razmerij pri Exampleco. Za dostop do vaših razmerij obiščite spletno različico portala Exampleco na naslovu <a href=\"https://portal.example\">portal.example</a> preko osebnega računalnika.";
                tvUserLimitText.setText(Html.fromHtml(userLimitHtml));
                tvUserLimitText.setTypeface(fontRgTypeface);
                tvUserLimitText.setMovementMethod(LinkMovementMethod.getInstance());
                tvUserLimitText.setLinksClickable(true);
                new LogoutTask(mContext,this).execute();

            } else {

                ((MainActivity) mContext).onLogin();
                // open first popup ---- intro
                ((MainActivity) mContext).showTutorial(false);
            }
        }

        progressBar.setVisibility(View.GONE);
        btn_login.setEnabled(true);


    }


    @Override
    public void responseLogout(int code) {
        // Local account data is cleared only when the code is 200. Any other code leaves the
        // stored state as it is. This task reports success as 200, while the other callbacks here
        // treat 0 as success.
        if (code == 200) {
            AccountHelper.logout(mContext);
        }
    }


    ////////////////////////////////
    ////////////  INTERFACE FRAGMENT
    ////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every later MainActivity cast assumes the host activity stored here is a MainActivity.
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the activity. Code that reads
        // mContext must run only while attached.
        this.mContext = null;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, whatever state the screen is in.
        return true;
    }
}
