/*
 * Shows a splash image chosen by screen size, checks whether the installed version is still
 * accepted, then opens the main screen or a forced-update screen. When online, onCreate runs
 * CheckVersionTask, which answers in responseCheckVersion. When offline, the force-update flag
 * saved by the last successful check decides. openApp counts the visit and posts splashRunable
 * after SPLASH_DISPLAY_LENGTH, and onDestroy removes that callback so a closed splash never
 * launches MainActivity. The version decision uses compareVersions, which compares dotted numbers
 * part by part.
 */
package si.meldalio.selfcare.Activity;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import org.json.JSONObject;

import si.meldalio.selfcare.Connection.CheckVersionTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Interfaces.ICheckVersion;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.Widget.OnClearFromRecentService;

public class SplashActivity extends AppCompatActivity implements ICheckVersion {

    boolean isTablet = false;

    /**
     * Delay in milliseconds before MainActivity opens; 2000 gives two seconds.
     */
    int SPLASH_DISPLAY_LENGTH = 2000;

    private final Handler splashHandler = new Handler();



    private Runnable splashRunable = new Runnable() {
        public void run() {

            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(mainIntent);
            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
            // Finishing the splash means pressing back in MainActivity does not return here.
            SplashActivity.this.finish();
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A failed service start is caught and printed, so it does not stop the splash.
        try {
            startService(new Intent(this, OnClearFromRecentService.class));
        }catch (Exception e){
            e.printStackTrace();
        }

        isTablet = getResources().getBoolean(R.bool.isTablet);
        View v = getWindow().getDecorView();
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ImageView splash_view = findViewById(R.id.splash_logo);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        int width = metrics.widthPixels;

        int height = metrics.heightPixels;
        // Landscape chooses by width, and above 1280 also by height. Example: 1920x1080 falls past
        // the width tests with height 1080 and gets the 1920x1080 image, while 1920x1200 gets the
        // 1920x1200 one.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (width <= 480) {
                splash_view.setImageResource(R.drawable.ts_splash_screen480x320);
            } else if (width <= 1136) {
                splash_view.setImageResource(R.drawable.ts_splash_screen1136x640);
            } else if (width <= 1280) {
                splash_view.setImageResource(R.drawable.ts_splash_screen1280x800);
            } else if (height <= 1080) {

                splash_view.setImageResource(R.drawable.ts_splash_screen1920x1080);

            } else {

                splash_view.setImageResource(R.drawable.ts_splash_screen1920x1200);
            }
        } else {
            // Portrait chooses by width, and at widths over 320 up to 640 also by height. Example:
            // 640x1136 has a height over 960 and gets the 640x1136 image.
            if (width <= 320) {
                splash_view.setImageResource(R.drawable.ts_splash_screen320x480);
            } else if (width <= 640) {
                if (height <= 960) {
                    splash_view.setImageResource(R.drawable.ts_splash_screen640x960);
                } else {
                    splash_view.setImageResource(R.drawable.ts_splash_screen640x1136);

                }
            } else if (width <= 800) {

                splash_view.setImageResource(R.drawable.ts_splash_screen800x1280);
            } else if (width <= 1080) {

                splash_view.setImageResource(R.drawable.ts_splash_screen1080x1920);
            } else if (width <= 1200) {

                splash_view.setImageResource(R.drawable.ts_splash_screen1200x1920);
            } else {
                splash_view.setImageResource(R.drawable.ts_splash_screen1536x2048);
            }
        }
        Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        splash_view.startAnimation(animationFadeIn);

        // Offline, the flag saved by the last online check decides. A device once told to update
        // keeps reaching the update screen until a later check clears the flag.
        if(Common.isConnected(this) ){
            CheckVersionTask task = new CheckVersionTask(this);
            task.execute();
        }else {
            //open app if forceUpdate == false
            if(Common.isForceUpdate(this)){
                openForceUpdate();
            }else{
                openApp();
            }
        }
    }

    @Override
    public void responseCheckVersion(int responseCode, String string) {
        // Every outcome except a parsed server version newer than the app's opens the app. That
        // covers a non-200 code, an empty body, a missing "android" key, empty version strings and
        // a parse exception.
        if (responseCode == 200) {//connection ok
            if (string != null && !string.isEmpty()) {
                //has network and response
                try {
                    String appVersion = Common.getAppVersion(this);
                    String apiVersion = null;

                    final JSONObject jsonObject = new JSONObject(string);
                    if (jsonObject.has("android")) {
                        apiVersion = jsonObject.getString("android");
                    }
                    if (appVersion == null || apiVersion == null || appVersion.isEmpty() || apiVersion.isEmpty()) {
                        openApp();
                    } else {
                        Common.log("appVersion:" + appVersion);
                        Common.log("apiVersion:" + apiVersion);


                        // Example: app "3.10" and server "3.9" give a positive comparison, so the
                        // flag is cleared and the app opens. App "3.2" and server "3.2.1" give a
                        // negative one, leading to force update. A non-numeric part such as "3b"
                        // makes parseInt throw, and the catch opens the app.
                        if (appVersion.equals(apiVersion)) {
                            //open app
                            Common.saveForceUpdate(this, false);
                            openApp();
                        } else if(compareVersions(appVersion, apiVersion) >= 0){
                            //open app
                            Common.saveForceUpdate(this, false);
                            openApp();
                        }else{
                            //alert forceUpdate
                            Common.saveForceUpdate(this, true);
                            openForceUpdate();
                        }
                    }
                } catch (Exception e) {
                    Common.exception(e);
                    openApp();
                }
            } else {
                //has network, no or wrong response
                //open app
                openApp();
            }
        } else {
            //has network, no connection
            //open app
            openApp();
        }
    }

    /**
     * The first visit stores today's date, and every call raises the saved count by one. The
     * seven-day flag and the date are only logged here.
     */
    private void openApp(){
        int count = AccountHelper.getVisits(this);
        Date date = AccountHelper.getVisitsDate(this);
        boolean count7days = AccountHelper.getVisits7days(this);
        Log.e("jan",date+":"+count7days);
        if(count == 0){
            AccountHelper.saveVisitsDate(this, new Date());
        }
        count = count +1;
        AccountHelper.saveVisits(this, count);

        // MainActivity opens after the delay unless onDestroy removes the callback first.
        splashHandler.postDelayed(splashRunable,  SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashHandler.removeCallbacks(splashRunable);
    }

    // compares dotted versions number by number: 3.10 is newer than 3.9, 3.2.1 than 3.2
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so "3.2" and "3.2.0" compare equal.
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private void openForceUpdate(){
        Intent i = new Intent(this, ForceUpdateActivity.class);
        startActivity(i);
        // Finishing here keeps back from returning to the splash.
        finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChanel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "Hola mundo",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

        }
    }

}
