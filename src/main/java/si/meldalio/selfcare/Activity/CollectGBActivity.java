/*
 * Shows gigaspots from the server on a clustered map, follows the user's GPS position to decide
 * whether a selected gigaspot is in range, and claims gigaspots by reading NFC tags. Control
 * starts in onCreate, which only asks for the map; onMapReady then builds the cluster manager,
 * asks for location permission and starts GigaspotLoadTask, whose reply arrives in onLoadResponse
 * and fills gigaspotData and the gigaspots list. The location listener keeps userLocation current
 * and redraws the info panel for selectedGigaspot. NFC tags reach onNewIntent through foreground
 * dispatch, start NfcClaimTask, and the claim result lands in onClaimResponse, which picks a
 * dialog from the returned Status. map, clusterManager, gigaspots, userLocation and
 * selectedGigaspot are shared by all of these, and startLocationUpdates needs map to be set before
 * it runs.
 */
package si.meldalio.selfcare.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import si.meldalio.selfcare.Connection.GigaspotLoadTask;
import si.meldalio.selfcare.Connection.NfcClaimTask;
import si.meldalio.selfcare.Helper.AppUtils;
import si.meldalio.selfcare.Helper.GigaspotParser;
import si.meldalio.selfcare.Helper.MapHelper;
import si.meldalio.selfcare.Interfaces.GigaspotCallback;
import si.meldalio.selfcare.Interfaces.ResponseListener;
import si.meldalio.selfcare.Model.Gigaspot;
import si.meldalio.selfcare.Model.GigaspotData;
import si.meldalio.selfcare.R;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Receives the map callback, cluster clicks and the two server replies, onLoadResponse and
 * onClaimResponse, through the implemented interfaces, so these methods are all called back into
 * this one activity on its own instance.
 */
public class CollectGBActivity extends FragmentActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Gigaspot>, ResponseListener, GigaspotCallback {

    /**
     * Sent with the location permission request and compared in onRequestPermissionsResult, so
     * both places must keep using this same value.
     */
    private int permissionRequestCode = 10001;
    /**
     * Cached permission state, written by requestLocationPermission, onRequestPermissionsResult
     * and again on each updateGigaspotUi call, and read by the marker click listener to choose its
     * branch.
     */
    private boolean hasLocationPermission;
    /**
     * Stays null until startLocationUpdates runs with permission granted; onResume only restarts
     * updates when it is already set, and the GPS checks in updateGigaspotUi and the marker
     * listener read it whenever permission is held.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Latest GPS fix, or the last known fix when updates start; it stays null with no fix and is
     * cleared when GPS is switched off while a gigaspot is selected, and every distance
     * calculation skips its work while it is null.
     */
    private Location userLocation;
    /**
     * Gigaspot whose info panel is open; the location listener redraws the panel for it on each
     * fix, and the cancel button and a map tap set it back to null so that redrawing stops.
     */
    private Gigaspot selectedGigaspot;
    private GoogleMap map;
    /**
     * Circle drawn around the user, created hidden at 0,0 in onMapReady, shown and moved to each
     * new fix, and hidden again when the GPS provider is disabled.
     */
    private Circle userCircle;
    private TextView currentGbText;
    private TextView totalGbText;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private ProgressBar loadingBar;
    private ClusterManager<Gigaspot> clusterManager;
    /**
     * Parsed server data, including the stats that drive the progress header and the id sent with
     * each claim; it is null until the first successful load, and onNewIntent ignores tags while
     * it is null.
     */
    private GigaspotData gigaspotData;
    private ConstraintLayout infoLayout;
    /**
     * Kept so onDestroy can cancel the load while it is still running.
     */
    private GigaspotLoadTask loadTask;
    MapFragment mapFragment;
    MapHelper mapHelper;
    /**
     * Working copy of the parsed gigaspots, cleared and refilled on each load, and scanned by the
     * nearest-gigaspot searches and the claimed checks.
     */
    List<Gigaspot> gigaspots = new ArrayList<>();
    private ImageView helpButton;
    private View statsView;
    private TextView infoTitle;
    private TextView infoDescription;
    private ImageView infoIcon;
    private ConstraintLayout hintLayout;
    private TextView infoHint;
    private TextView infoWink;
    private Button nfcButton;
    private ImageView cancelButton;
    /**
     * Tag id left after the deep-link prefix has been removed from the scanned payload.
     */
    private String nfcTag;
    private TextView titleText;
    /**
     * Holds the text read from the locations.json asset by readLocationsJson.
     */
    String locationsJson = null;
    /**
     * Dialogs and video views are kept in fields so onPause, onResume and showSuccessDialog can
     * reach them after the method that built them has returned.
     */
    private Dialog nfcDialog;
    private Dialog successDialog;
    private Dialog loadingDialog;
    private VideoView successVideo;
    private VideoView nfcVideo;
    private VideoView locationVideo;
    private Dialog locationDialog;
    /**
     * Assigned only in startDataLoad, and only when the network is available at that moment.
     */
    private FirebaseAnalytics analytics;

    /**
     * Binds the layout views and sets the custom fonts; it must run after setContentView,
     * otherwise every findViewById returns null.
     */
    private void initViews() {
        infoTitle = findViewById(R.id.tvIwTitle);
        infoDescription = findViewById(R.id.tvIwDescription);
        nfcButton = findViewById(R.id.btnNfc);
        infoIcon = findViewById(R.id.ivIwIcon);
        infoLayout = findViewById(R.id.clIw);
        cancelButton = findViewById(R.id.ivCancel);
        hintLayout = findViewById(R.id.clIwHint);
        infoHint = findViewById(R.id.tvIwHint);
        infoWink = findViewById(R.id.tvIwNamig);
        progressBar = findViewById(R.id.progressBar);
        loadingBar = findViewById(R.id.loading);
        statsView = findViewById(R.id.ivStats);
        helpButton = findViewById(R.id.ivHelp2);
        titleText = findViewById(R.id.tvTitle);
        totalGbText = findViewById(R.id.tvAllPts);
        currentGbText = findViewById(R.id.tvCurrentPts);
        descriptionView = findViewById(R.id.tvDesc);

        // Each call loads a fresh Typeface from the app's assets folder; the same three font files
        // are loaded again in each dialog builder.
        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        final Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");

        infoWink.setTypeface(regularFont);
        infoHint.setTypeface(regularFont);

        infoTitle.setTypeface(mediumFont);
        infoDescription.setTypeface(regularFont);
        nfcButton.setTypeface(mediumFont);

        titleText.setTypeface(mediumFont);
        totalGbText.setTypeface(semiBoldFont);
        currentGbText.setTypeface(semiBoldFont);
        descriptionView.setTypeface(regularFont);
    }



    /**
     * Builds the alert dialog used for load failures. Tag 0 shows only the text and finishes the
     * activity on cancel; tags 1 and 2 add a button that opens the gigaspot web page and also
     * finish on cancel. Any other tag leaves the title and text unset. msg must not be null,
     * because isEmpty is called on it.
     */
    private void showErrorDialog(int tag, String title, String msg) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_nfc);
        // The dialog is shown before its views are looked up; lookups work once setContentView has
        // run, so this order is allowed.
        dialog.show();

        TextView titleText = dialog.findViewById(R.id.tvTitle);
        TextView descriptionText = dialog.findViewById(R.id.tvDescription);
        Button actionButton = dialog.findViewById(R.id.btnError);
        ImageView crossBtn = dialog.findViewById(R.id.ivCancel);

        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        titleText.setTypeface(mediumFont);
        actionButton.setTypeface(mediumFont);
        descriptionText.setTypeface(regularFont);

        crossBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // An empty server message is swapped for a fixed default text, so the dialog never shows a
        // blank body.
        if (msg.isEmpty()) {
            msg = "Še znanstveniki ne vedo, poskusi ponovno.";
        }
        switch (tag) {

            case 0:
                titleText.setText(title);
                descriptionText.setText(msg);
                actionButton.setVisibility(View.GONE);
                // The bottom padding of 75 is used only when the button is hidden; the button
                // cases reset it to 0, because the same layout is shared.
                descriptionText.setPadding(0,0,0,75);
                crossBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // Cancelling, by the cross button or by back, closes the whole activity, since
                // this case is reached when the map data could not be loaded.
                dialog.setOnCancelListener(dialogInterface -> finishOnCancel(dialogInterface));


                break;
            case 2:
            case 1:
                titleText.setText(title);
                descriptionText.setPadding(0,0,0,0);
                descriptionText.setText(msg);
                actionButton.setText("PREVERI");
                actionButton.setVisibility(View.VISIBLE);
                // The button opens the web page but does not close the dialog; the activity only
                // finishes if the dialog is cancelled afterwards.
                actionButton.setOnClickListener(view -> openGigaspotSite(view));
                dialog.setOnCancelListener(dialogInterface -> finishOnDismiss(dialogInterface));
                break;

        }


    }

    /**
     * Used as the cancel listener for tags 1 and 2 in showErrorDialog, so any cancel ends the
     * activity.
     */
    private void finishOnDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Opens the gigaspot web page with ACTION_VIEW and leaves this activity running underneath.
     */
    private void openGigaspotSite(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://go.example/gigaspot"));
        startActivity(i);
    }

    /**
     * Cancel listener for tag 0 in showErrorDialog; it ends the activity.
     */
    private void finishOnCancel(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Shows the result of an NFC claim in the same alert layout as showErrorDialog, but cancelling
     * it does not finish the activity. Tag 0 is text only, tags 1 and 2 add a button that opens
     * the web page and finishes, and tags 6 and 7 add a button that moves the map to the nearest
     * gigaspot not yet claimed. Other tags leave the texts unset.
     */
    private void showGigaspotFoundDialog(int tag, String title, String msg) {

        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert_nfc);
        dialog.show();

        TextView titleText = dialog.findViewById(R.id.tvTitle);
        TextView descriptionText = dialog.findViewById(R.id.tvDescription);
        Button actionButton = dialog.findViewById(R.id.btnError);
        ImageView crossBtn = dialog.findViewById(R.id.ivCancel);

        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        titleText.setTypeface(mediumFont);
        actionButton.setTypeface(mediumFont);
        descriptionText.setTypeface(regularFont);

        crossBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        if (msg.isEmpty()) {
            msg = "Še znanstveniki ne vedo, poskusi ponovno.";
        }
        switch (tag) {

            case 0:
                titleText.setText(title);
                descriptionText.setText(msg);
                actionButton.setVisibility(View.GONE);
                descriptionText.setPadding(0,0,0,75);
                break;
            case 2:
            case 1:
                titleText.setText(title);
                descriptionText.setPadding(0,0,0,0);
                descriptionText.setText(msg);
                actionButton.setText("PREVERI");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(view -> openSiteAndFinish(view));
                break;
            // Statuses 6 and 7 mean the scanned gigaspot was already claimed, so the button offers
            // the next one instead.
            case 6:
            case 7:
                descriptionText.setPadding(0,0,0,0);
                titleText.setText(title);
                descriptionText.setText(msg);
                actionButton.setText("NAJDI NASLEDNJEGA");
                actionButton.setVisibility(View.VISIBLE);
                // Find the closest gigaspot that has not been claimed yet
                Location findNearestLocation = new Location("");
                // Stays the default instance when there is no fix or no gigaspot is unclaimed, and
                // navigateToNextGigaspot then only closes the dialog.
                Gigaspot nearestGigaspot = new Gigaspot();
                // Upper limit in metres for the search; a gigaspot 1,000 km or more away is never
                // picked. Example: unclaimed spots at 420 m and 95 m give 95 m after the loop, and
                // that spot is the one chosen.
                float shortestDistance = 1000000;
                for (int i = 0; i < gigaspots.size(); i++) {
                    if (userLocation != null) {
                        if (!gigaspots.get(i).isClaimed()) {
                            findNearestLocation.setLatitude(gigaspots.get(i).getLatitude());
                            findNearestLocation.setLongitude(gigaspots.get(i).getLongitude());
                            // distanceTo gives the distance in metres; a strict less-than keeps
                            // the earlier spot when two are exactly as far away.
                            if (userLocation.distanceTo(findNearestLocation) < (shortestDistance)) {
                                shortestDistance = userLocation.distanceTo(findNearestLocation);
                                nearestGigaspot = gigaspots.get(i);
                            }
                        }
                    }
                }
                // Copied into an effectively final local so the lambda below can capture it.
                Gigaspot finalNearestGigaspot = nearestGigaspot;
                actionButton.setOnClickListener(view -> navigateToNextGigaspot(finalNearestGigaspot, dialog, view));

                break;


        }


    }

    /**
     * Moves the camera to the chosen gigaspot at zoom 16, selects it and redraws the info panel. A
     * latitude of 0 skips all of that and only closes the dialog. The loop index is not used: the
     * body runs once, as soon as the list holds any unclaimed gigaspot, and if every gigaspot is
     * claimed the dialog stays open.
     */
    private void navigateToNextGigaspot(Gigaspot nearestGigaspot, Dialog dialog, View view) {
        if (nearestGigaspot.getLatitude() != 0) {
            for (int i = 0; i < gigaspots.size(); i++) {
                if (!gigaspots.get(i).isClaimed()) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(nearestGigaspot.getPosition(), 16));
                    selectedGigaspot = nearestGigaspot;
                    updateGigaspotUi(nearestGigaspot);
                    dialog.cancel();
                    break;
                }
            }
        } else {
            dialog.cancel();
        }
    }

    /**
     * Opens the gigaspot web page, then finishes this activity, so returning from the browser does
     * not land back on the map.
     */
    private void openSiteAndFinish(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://go.example/gigaspot"));
        startActivity(i);
        CollectGBActivity.this.finish();
    }

    /**
     * Asks the user to turn on location, with a looping video and only a close button.
     * updateGigaspotUi opens it on each call made without permission or with GPS off, so repeated
     * redraws can stack several of these dialogs.
     */
    private void showLocationDialog() {
        locationDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        locationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        locationDialog.setContentView(R.layout.dialog_nfc);
        locationDialog.show();
        TextView titleText = locationDialog.findViewById(R.id.tvTitle);
        ImageView crossBtn = locationDialog.findViewById(R.id.ivCancel);
        // Kept in a field so pauseVideos and resumeVideos can control it while the dialog is open.
        locationVideo = locationDialog.findViewById(R.id.ivImage);
        Button actionButton = locationDialog.findViewById(R.id.btnNfc);
        // The VideoView draws on its own surface; putting that surface on top keeps the video
        // visible over the dialog window.
        locationVideo.setZOrderOnTop(true);
        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        actionButton.setTypeface(mediumFont);
        titleText.setTypeface(mediumFont);
        // With the button hidden, the bottom padding on the title fills its place.
        actionButton.setVisibility(View.GONE);
        titleText.setPadding(0, 0, 0, 75);
        titleText.setText("Preden začneš, vključi lokacijo v nastavitvah mobitela.");

        locationVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });
        String videoLocation = "android.resource://" + getPackageName() + "/" + R.raw.gigaspot_location;
        locationVideo.setVideoURI(Uri.parse(videoLocation));
        locationVideo.start();


        crossBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDialog.cancel();
            }
        });

    }

    /**
     * Shows the NFC prompt. With nfc true the device has an adapter: if it is enabled the user is
     * told to hold the phone to the gigaspot, otherwise a button opens the NFC settings screen.
     * With nfc false the device has no NFC, and the button logs an analytics event and opens a
     * phone shop page.
     */
    private void showNfcDialog(boolean nfc) {
        nfcDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        nfcDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        nfcDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nfcDialog.setContentView(R.layout.dialog_nfc);
        nfcDialog.show();
        TextView titleText = nfcDialog.findViewById(R.id.tvTitle);
        ImageView crossBtn = nfcDialog.findViewById(R.id.ivCancel);
        nfcVideo = nfcDialog.findViewById(R.id.ivImage);
        Button actionButton = nfcDialog.findViewById(R.id.btnNfc);
        nfcVideo.setZOrderOnTop(true);
        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        actionButton.setTypeface(mediumFont);
        titleText.setTypeface(mediumFont);
        if (nfc) {
            // The adapter is looked up twice; a device without NFC returns null, which is checked
            // before isEnabled is called.
            if (NfcAdapter.getDefaultAdapter(this) != null &&
                    NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                actionButton.setVisibility(View.GONE);
                titleText.setText("Svoj mobitel približaj gigaspotu");
                titleText.setPadding(0, 0, 0, 75);
            } else {
                titleText.setText("Kaj pa NFC? Vključi ga.");
                actionButton.setVisibility(View.VISIBLE);

            }
            nfcVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });
            String videoLocation = "android.resource://" + getPackageName() + "/" + R.raw.pojdi_na_lokacijo;
            nfcVideo.setVideoURI(Uri.parse(videoLocation));
            nfcVideo.start();
            // The button text is set in both branches, but the button only shows in the
            // disabled-NFC branch.
            actionButton.setText("OMOGOČI NFC");

            crossBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nfcDialog.cancel();

                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the user returns from settings, onResume enables foreground dispatch
                    // again, so a newly enabled adapter starts delivering tags without this screen
                    // being rebuilt.
                    startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), 1);
                    nfcDialog.cancel();
                }
            });

        } else {
            nfcVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                }
            });
            titleText.setText("Navijali smo zate, vendar tvoj mobitel nima NFC-ja");

            String videoLocation = "android.resource://" + getPackageName() + "/" + R.raw.na_mobitelih_raste_kompot;
            nfcVideo.setVideoURI(Uri.parse(videoLocation));
            nfcVideo.start();

            actionButton.setText("MOBITELI");
            crossBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nfcDialog.cancel();
                }
            });

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("MOBITELI", "NO_NFC");
                    // Uses analytics, which startDataLoad sets only when the network was available
                    // at load time.
                    analytics.logEvent("MOBITELI", params);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.shop.example/zasebni-uporabniki/ponudba/e-trgovina/telefonija/mobiteli#q=:datum-padajoce:tip-cene:najnizja:zaloga:vse:napovedujemo:ne:v-prodaji:da:nfc:da"));
                    startActivity(i);
                    nfcDialog.cancel();
                }
            });
        }
    }



    /**
     * Shows the full-screen success screen after a claim. It first closes any open NFC prompt,
     * then plays the success video once. When the video ends, or the close button is pressed, the
     * dialog is cancelled, and the cancel listener recreates the activity so the map and progress
     * are loaded again with the new claim.
     */
    private void showSuccessDialog(String msg,String location) {

        if (nfcDialog != null) {
            if (nfcDialog.isShowing()) {
                nfcDialog.cancel();
            }
        }
        // Theme_Light gives a full-window dialog, unlike the MinWidth theme used by the other
        // dialogs.
        successDialog = new Dialog(this, android.R.style.Theme_Light);
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(R.layout.dialog_gb_success);
        successDialog.show();

        TextView titleText = successDialog.findViewById(R.id.tvSupr);
        TextView msgText = successDialog.findViewById(R.id.tvMsg);
        TextView locationText = successDialog.findViewById(R.id.tvLocation);
        Button closeButton = successDialog.findViewById(R.id.btnClose);

        final Typeface mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        final Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");

        closeButton.setTypeface(mediumFont);
        locationText.setTypeface(mediumFont);
        titleText.setTypeface(semiBoldFont);
        msgText.setTypeface(regularFont);

        msgText.setText(msg);
        locationText.setText(location);
        // The server message is set on the view but kept invisible; only the location name is
        // seen.
        msgText.setVisibility(View.INVISIBLE);


        successVideo = successDialog.findViewById(R.id.vvSuccess);

        String videoLocation = "android.resource://" + getPackageName() + "/" + R.raw.klanc_v_cast;
        successVideo.setVideoURI(Uri.parse(videoLocation));

        successVideo.requestFocus();
        successVideo.start();

        successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // recreate rebuilds the activity and runs onCreate again, which reloads the map
                // data from the server.
                recreate();
            }
        });


        closeButton.setOnClickListener(view -> dismissSuccessDialog(view));

        successVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer arg0) {
                // Applied only once the media is prepared, because a MediaPlayer before that point
                // cannot take the call.
                arg0.setVolume(100f, 100f);
            }

        });

        successVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                successDialog.cancel();
            }

        });
    }

    /**
     * Cancelling, rather than dismissing, is what triggers the recreate in the cancel listener.
     */
    private void dismissSuccessDialog(View view) {
        successDialog.cancel();
    }

    /**
     * Spinner dialog shown while a claim request is in flight; onClaimResponse cancels it, so it
     * must be shown before NfcClaimTask starts, as onNewIntent does.
     */
    private void showLoadingDialog() {
        loadingDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.dialog_nfc_loading_task);
        loadingDialog.show();
        TextView tvLoading = loadingDialog.findViewById(R.id.tvTitle);
        TextView tvDesc = loadingDialog.findViewById(R.id.tvDescription);
        final Typeface semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");
        final Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        tvLoading.setTypeface(semiBoldFont);
        tvDesc.setTypeface(regularFont);

    }

    /**
     * Fills the header from the stats in gigaspotData and picks one of three states. Current 0
     * shows the intro text and help button. Current from 1 up to total minus 1 shows the progress
     * bar; for example 3 of 10 gives max 10, progress 3, and the labels "3" and "/10 GB". Anything
     * else, such as 10 of 10, above total, or below 0, shows the all-collected text. Values are
     * cut to int for display.
     */
    private void updateProgress() {
        if (gigaspotData.stats.current.value() == 0) {
            progressBar.setVisibility(GONE);
            helpButton.setVisibility(VISIBLE);
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setVisibility(VISIBLE);
            currentGbText.setText(String.valueOf((int) gigaspotData.stats.current.value()));
            totalGbText.setText("/" + String.valueOf((int) gigaspotData.stats.total.value()) + " GB");
            descriptionView.setText("Osvojiti prvi gigabajt je tako preprosto kot obuti zavezano supergo.");

        } else if (gigaspotData.stats.current.value() >= 0 && (gigaspotData.stats.current.value() < gigaspotData.stats.total.value())) {
            progressBar.setVisibility(VISIBLE);
            descriptionView.setVisibility(GONE);
            helpButton.setVisibility(GONE);
            totalGbText.setText("/" + String.valueOf((int) gigaspotData.stats.total.value()) + " GB");
            currentGbText.setText(String.valueOf((int) gigaspotData.stats.current.value()));
            progressBar.setMax((int) gigaspotData.stats.total.value());
            // Animated progress needs API level 24 (N); older devices jump straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress((int) gigaspotData.stats.current.value(), true);
            } else {
                progressBar.setProgress((int) gigaspotData.stats.current.value());
            }
        } else {
            progressBar.setVisibility(GONE);
            descriptionView.setVisibility(VISIBLE);
            helpButton.setVisibility(GONE);
            currentGbText.setText(String.valueOf((int) gigaspotData.stats.current.value()));
            totalGbText.setText("/" + String.valueOf((int) gigaspotData.stats.total.value()) + " GB");
            descriptionView.setText("Hecaš me? Osvojil/a si vse, kar imamo!");

        }
    }

    // Zooms the map to the three closest unclaimed gigaspots together with the user's position
    private void fitNearbyGigaspots() {
        // Skipped entirely without a fix, because the distances and the user position both need
        // userLocation.
        if (userLocation != null) {
            Location loc = new Location("");
            Gigaspot nearestGigaspot = new Gigaspot();
            List<Gigaspot> nearbyGigaspots = new ArrayList<>();
            for (int i = 0; i < gigaspots.size(); i++) {
                if (userLocation != null) {
                    if (!gigaspots.get(i).isClaimed()) {
                        loc.setLatitude(gigaspots.get(i).getLatitude());
                        loc.setLongitude(gigaspots.get(i).getLongitude());
                        // Builds a separate Gigaspot holding only a position and a distance, so
                        // sorting never touches the objects the cluster manager shows.
                        Gigaspot nearestGigaspots = new Gigaspot(gigaspots.get(i).getPosition(), userLocation.distanceTo(loc));
                        nearbyGigaspots.add(nearestGigaspots);
                    }
                }
            }

            // Sorts ascending by distance, so the nearest unclaimed gigaspots come first.
            Collections.sort(nearbyGigaspots, new Comparator<Gigaspot>() {
                @Override
                public int compare(Gigaspot lhs, Gigaspot rhs) {
                    return Float.compare(lhs.getDistance(), rhs.getDistance());
                }
            });

            // With no unclaimed gigaspots the camera is left unchanged, because building empty
            // bounds would fail.
            if (nearbyGigaspots.size() != 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Indexes 0 to 2 add up to three nearest gigaspots, and index 3 adds the user.
                // Example: with two unclaimed spots, index 2 is skipped and the bounds cover those
                // two spots and the user.
                for (int i = 0; i < 4; i++) {
                    if (i < 3) {
                        if (i < nearbyGigaspots.size()) {
                            builder.include(nearbyGigaspots.get(i).getPosition());
                        }
                    } else {
                        LatLng location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                        builder.include(location);
                    }
                }

                LatLngBounds bounds = builder.build();
                // 150 pixels of padding keep the outermost points away from the map edge.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
            }
        }

    }

    /**
     * Works out whether the user is in range of the gigaspot and redraws the info panel for it.
     * With permission and GPS on, in range means the distance to the gigaspot's centre is strictly
     * below getRadius; without a fix the earlier in-range value is kept. Without permission or GPS
     * the gigaspot is marked out of range, the panel shows a plain state, and the location dialog
     * opens.
     */
    private void updateGigaspotUi(Gigaspot gigaspot) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = false;
        } else {
            hasLocationPermission = true;
        }
        // When permission is held, locationManager must already be set, which startLocationUpdates
        // does before any of its callers reach this point.
        if ((hasLocationPermission && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            Location gigaspotLocation = new Location("");
            gigaspotLocation.setLatitude(gigaspot.getLatitude());
            gigaspotLocation.setLongitude(gigaspot.getLongitude());
            if (userLocation != null) {
                // distanceTo gives metres, so getRadius is compared as metres. Example: 80 m away
                // with a radius of 100 is in range; 100 m exactly is not.
                if (userLocation.distanceTo(gigaspotLocation) < gigaspot.getRadius()) {
                    gigaspot.setInRange(true);
                } else {
                    gigaspot.setInRange(false);
                }
            }
        } else {
            gigaspot.setInRange(false);
        }

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasLocationPermission) {
            // Claimed gigaspots show a check icon and a fixed text, and never the NFC button or
            // the hint.
            if (gigaspot.isClaimed()) {
                infoLayout.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.GONE);
                nfcButton.setVisibility(View.GONE);
                infoDescription.setVisibility(View.VISIBLE);
                infoTitle.setText(gigaspot.getName());
                infoIcon.setImageResource(R.mipmap.pin_check);
                infoDescription.setText("Ta gigaspot si že osvojil/a.");
            } else {
                infoIcon.setImageResource(R.mipmap.pin_default);
                infoLayout.setVisibility(View.VISIBLE);
                infoTitle.setVisibility(View.VISIBLE);
                infoTitle.setText(gigaspot.getName());
                // With a hint available, the panel shows the hint and the NFC button in place of
                // the description text.
                if (gigaspot.hasNfcHint()) {
                    nfcButton.setVisibility(View.VISIBLE);
                    hintLayout.setVisibility(View.VISIBLE);
                    infoDescription.setVisibility(View.GONE);

                    // A new listener is set on each redraw, so the button always refers to the
                    // gigaspot being drawn now and logs its name to analytics.
                    nfcButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NfcAdapter.getDefaultAdapter(v.getContext()) != null) {
                                showNfcDialog(true);
                            } else if (NfcAdapter.getDefaultAdapter(v.getContext()) == null) {
                                showNfcDialog(false);
                            }

                            Bundle params = new Bundle();
                            params.putString("OSVOJI_GB", gigaspot.getName());
                            analytics.logEvent("OSVOJI_GB", params);
                        }
                    });
                    infoTitle.setText(gigaspot.getName());
                    infoHint.setText(gigaspot.getHint());
                } else {
                    // The button is hidden in this branch, but a listener is still attached so
                    // that it is not left with one from an earlier gigaspot.
                    nfcButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NfcAdapter.getDefaultAdapter(v.getContext()) != null) {
                                showNfcDialog(true);
                            } else if (NfcAdapter.getDefaultAdapter(v.getContext()) != null) {
                                return;
                            } else {
                                showNfcDialog(false);

                            }

                        }
                    });
                    nfcButton.setVisibility(View.GONE);
                    hintLayout.setVisibility(View.GONE);
                    infoDescription.setVisibility(View.VISIBLE);
                    infoTitle.setText(gigaspot.getName());
                    infoDescription.setText("Pridi bliže za prikaz namiga.");
                }

            }
        } else {

            // Without location only the claimed state and a prompt to come closer can be shown,
            // because the hint depends on where the user is.
            if (gigaspot.isClaimed()) {
                infoLayout.setVisibility(View.VISIBLE);
                hintLayout.setVisibility(View.GONE);
                nfcButton.setVisibility(View.GONE);
                infoDescription.setVisibility(View.VISIBLE);
                infoTitle.setText(gigaspot.getName());
                infoIcon.setImageResource(R.mipmap.pin_check);
                infoDescription.setText("Ta gigaspot si že osvojil/a.");
            } else {
                infoIcon.setImageResource(R.mipmap.pin_default);
                infoLayout.setVisibility(View.VISIBLE);
                infoTitle.setVisibility(View.VISIBLE);
                infoTitle.setText(gigaspot.getName());
                nfcButton.setVisibility(View.GONE);
                hintLayout.setVisibility(View.GONE);
                infoDescription.setVisibility(View.VISIBLE);
                nfcButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NfcAdapter.getDefaultAdapter(v.getContext()) != null) {
                            showNfcDialog(true);
                        } else if (NfcAdapter.getDefaultAdapter(v.getContext()) != null) {
                            return;
                        } else {
                            showNfcDialog(false);

                        }

                    }
                });
                infoTitle.setText(gigaspot.getName());
                infoDescription.setText("Pridi bliže za prikaz namiga.");
            }
            // Opens on each call in this branch, including calls from the location listener when
            // GPS is turned off.
            showLocationDialog();

        }
    }

    /**
     * Back handler taking a View, so it can be wired from a layout click attribute; it only calls
     * the standard back behaviour.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    /**
     * Only the layout and the views are set up here; everything that needs the map waits for
     * onMapReady, which getMapAsync calls later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gigabytes);
        initViews();
        mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
        mapFragment.getMapAsync(this);
        // Writes RELOAD as true to the named preferences file on every creation, including the
        // recreate after a successful claim.
        SharedPreferences settings = AppUtils.getPreferences(CollectGBActivity.this, "moj_telekom_prefs");
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("RELOAD", true);
        editor.apply();
    }

    /**
     * Starts location updates at once if permission is already held; otherwise asks for it, and
     * the answer arrives in onRequestPermissionsResult. Both not-granted branches make the same
     * request.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            startLocationUpdates();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        }
    }

    /**
     * Turns the server reply into gigaspots: it parses into a new GigaspotData, replaces the
     * working list, refreshes the header and hands the items to the cluster manager. It also reads
     * the locations asset into locationsJson. clusterManager must exist, so this may only run
     * after onMapReady.
     */
    private void loadGigaspots(String data) {
        progressBar.setVisibility(GONE);
        readLocationsJson();
        gigaspotData = new GigaspotData();
        GigaspotParser.parse(data, gigaspotData);
        gigaspots.clear();
        gigaspots.addAll(gigaspotData.gigaspots);
        updateProgress();
        clusterManager.addItems(gigaspots);
        // cluster() is needed for newly added items to appear before the next camera-idle event.
        clusterManager.cluster();
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Gigaspot>() {
            @Override
            public boolean onClusterItemClick(Gigaspot gigaspot) {
                // With permission and GPS on, the marker is selected, the camera zooms in and the
                // panel is drawn straight away.
                if ((hasLocationPermission && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {

                    selectedGigaspot = gigaspot;
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(gigaspot.getPosition(), 16));
                    updateGigaspotUi(selectedGigaspot);

                } else if (!hasLocationPermission) {
                    selectedGigaspot = gigaspot;
                    startLocationUpdates();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(gigaspot.getPosition(), 16));

                } else if (hasLocationPermission) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        selectedGigaspot = gigaspot;
                        startLocationUpdates();
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(gigaspot.getPosition(), 16));
                    }
                }
                // Returning true marks the click as handled, so the cluster library's default
                // marker handling does not run as well.
                return true;
            }
        });
    }


    /**
     * Needs map to be set, because it turns on the my-location layer. It replaces any earlier
     * listener before registering a new one, so the repeated calls from onResume, marker clicks
     * and permission results keep only a single listener active.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (hasLocationPermission) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationListener != null) {
                    // Without removing the old listener first, each call would add another one,
                    // and every fix would redraw the panel several times.
                    locationManager.removeUpdates(locationListener);
                }
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Callbacks run on the main thread after onMapReady has returned, so
                        // userCircle is already created by the time it is used here.
                        userLocation = location;
                        if (userLocation != null) {
                            userCircle.setVisible(true);
                            userCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
                        }
                        if (selectedGigaspot != null) {
                            updateGigaspotUi(selectedGigaspot);
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        if (provider.equals(LocationManager.GPS_PROVIDER)) {
                            map.getUiSettings().setMyLocationButtonEnabled(true);
                        }

                    }


                    @Override
                    public void onProviderDisabled(String provider) {
                        if (provider.equals(LocationManager.GPS_PROVIDER)) {

                            map.getUiSettings().setMyLocationButtonEnabled(false);

                            userCircle.setVisible(false);
                            if (selectedGigaspot != null) {
                                // The fix is dropped only while a gigaspot is selected, so its
                                // panel is redrawn in the no-location state.
                                userLocation = null;
                                updateGigaspotUi(selectedGigaspot);
                            }
                        }
                    }
                };
                // Asks for GPS fixes at most every 200 ms with no minimum distance, so even small
                // moves update the in-range check.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, locationListener);
                // Seeds userLocation from the last known GPS fix so distances work before the
                // first new fix; a null result keeps the earlier value.
                if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                    userLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        } else {
            if (selectedGigaspot != null) {
                updateGigaspotUi(selectedGigaspot);
            }
        }
    }

    /**
     * Both the cancel button and a tap on empty map hide the panel and clear selectedGigaspot, so
     * later location fixes stop redrawing it.
     */
    private void setupMapListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLayout.setVisibility(View.GONE);
                selectedGigaspot = null;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (infoLayout.getVisibility() == View.VISIBLE) {
                    infoLayout.setVisibility(View.GONE);
                    selectedGigaspot = null;
                }
            }
        });


    }

    /**
     * cancel(true) interrupts the running load; a cancelled AsyncTask gets onCancelled in place of
     * onPostExecute.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Foreground dispatch sends tags here because the pending intent uses SINGLE_TOP. Only
     * ACTION_TAG_DISCOVERED intents carrying NDEF messages are handled. The first record of the
     * first message is read as text; if it contains the deep-link prefix, the rest is the tag id,
     * which is claimed with the stats id and the current position.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isFinishing()) {
            Toast.makeText(this, "Sistemska napaka", Toast.LENGTH_SHORT).show();
        } else {
            if (intent != null) {
                if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) &&
                        intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) != null) {

                    final Parcelable[] messages =
                            intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (messages != null) {
                        // Only the first message and its first record are read; any further
                        // records are ignored.
                        final NdefMessage msg = (NdefMessage) messages[0];
                        final NdefRecord rec = msg.getRecords()[0];
                        // Decodes the payload bytes with the platform's default charset.
                        final String payload = new String(rec.getPayload());
                        if (payload.contains("mojtelekom://nfc/")) {
                            // Tags scanned before the map data has loaded are ignored, because the
                            // claim needs the stats id.
                            if (gigaspotData != null) {
                                if (AppUtils.isNetworkAvailable(this)) {
                                    // Shown before the task starts, because onClaimResponse
                                    // cancels it without checking whether it exists.
                                    showLoadingDialog();
                                    // The tag id follows the deep-link prefix
                                    nfcTag = payload.replace("mojtelekom://nfc/", "");
                                    if (userLocation != null) {
                                        // Example: a payload of the prefix followed by "abc123 "
                                        // gives the tag id "abc123" after the prefix is replaced
                                        // and the result is trimmed.
                                        new NfcClaimTask(CollectGBActivity.this, CollectGBActivity.this, nfcTag.trim(),
                                                gigaspotData.stats.getId(), userLocation.getLatitude(), userLocation.getLongitude())
                                                .executeOnExecutor(THREAD_POOL_EXECUTOR);
                                    } else {
                                        // Without a fix, 0 and 0 are sent as the coordinates.
                                        new NfcClaimTask(CollectGBActivity.this, CollectGBActivity.this, nfcTag.trim(),
                                                gigaspotData.stats.getId(), 0, 0)
                                                .executeOnExecutor(THREAD_POOL_EXECUTOR);
                                    }
                                } else {
                                    AppUtils.showConnectionError(this);
                                }

                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Stops GPS updates and NFC foreground dispatch while the activity is in the background; the
     * platform requires foreground dispatch to be disabled before onPause finishes, and onResume
     * enables both again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (NfcAdapter.getDefaultAdapter(this) != null) {
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }
        pauseVideos();
    }

    /**
     * Permission is checked a second time before updates start; on denial the flag is cleared and
     * nothing is started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                    startLocationUpdates();
                }
            } else {
                hasLocationPermission = false;
            }
        }
    }

    /**
     * A single inner array means a tag must support every listed technology to match the tech
     * filter; the three action filters in onResume are matched separately.
     */
    private final String[][] techLists = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()
    }};


    /**
     * Location updates restart only if a manager was created earlier; on the first resume the map
     * may not be ready yet, and onMapReady starts them in that case.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (locationManager != null) {
            startLocationUpdates();
        }

        if (NfcAdapter.getDefaultAdapter(this) != null) {
            // SINGLE_TOP makes a scanned tag reach onNewIntent on this instance rather than
            // opening a new copy of the activity.
            final Intent intent = new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            final IntentFilter[] intentFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            };
            NfcAdapter.getDefaultAdapter(this).enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }

        // Restarts the video views paused in onPause.
        resumeVideos();
    }


    /**
     * Runs once the map is available and sets up everything that needs it, in this order: the
     * cluster manager as the camera-idle listener, so clusters are recomputed after each pan or
     * zoom; the location permission; the data load; the tap listeners; and the hidden user circle
     * of radius 300 metres.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        clusterManager = new ClusterManager<>(this, map);
        map.setOnCameraIdleListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);
        mapHelper = new MapHelper(CollectGBActivity.this, map, clusterManager);
        requestLocationPermission();
        startDataLoad();
        setupMapListeners();
        userCircle = map.addCircle(new CircleOptions()
                .center(new LatLng(0, 0))
                .visible(false)
                .radius(300)
                .fillColor(858699263)
                .strokeColor(Color.WHITE));
        // Hides the map toolbar that appears when a marker is tapped.
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Starts the server load in the background; the reply arrives in onLoadResponse. Without a
     * network the activity shows the connection error and closes, and analytics then stays null.
     */
    public void startDataLoad() {
        loadingBar.setVisibility(View.VISIBLE);
        if (AppUtils.isNetworkAvailable(this)) {
            analytics = FirebaseAnalytics.getInstance(this);
            loadTask = (GigaspotLoadTask) new GigaspotLoadTask(CollectGBActivity.this,
                    CollectGBActivity.this).executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showConnectionError(this);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Zooms the camera to the bounds of every item in the tapped cluster with 100 pixels of
     * padding; returning true stops the cluster library from handling the click itself.
     */
    @Override
    public boolean onClusterClick(Cluster<Gigaspot> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        // A bounds camera update throws if the map has not yet been laid out with a size, so the
        // error is caught and logged.
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens GuideActivity with fromMap set to true.
     */
    public void openInfo(View view) {
        Intent intent = new Intent(CollectGBActivity.this, GuideActivity.class);
        intent.putExtra("fromMap", true);

        startActivity(intent);
    }

    /**
     * Reads the whole locations.json asset as UTF-8 text, stores it in locationsJson and returns
     * it; on an I/O error it logs the error and returns null, leaving the field unchanged.
     */
    public String readLocationsJson() {
        String json = null;
        try {
            InputStream is = getAssets().open("locations.json");

            // available() is used as the full length of the asset, and one read call fills the
            // buffer.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            json = new String(buffer, "UTF-8");
            locationsJson = json;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }


    /**
     * Pauses each video view created so far; a null check covers dialogs that were never opened.
     */
    public void pauseVideos() {
        if (nfcVideo != null) {
            nfcVideo.pause();
        }
        if (successVideo != null) {
            successVideo.pause();
        }
        if (locationVideo != null) {
            locationVideo.pause();
        }
    }

    /**
     * Starts each video view created so far, whether or not its dialog is still on screen.
     */
    public void resumeVideos() {
        if (nfcVideo != null) {
            nfcVideo.start();
        }
        if (successVideo != null) {
            successVideo.start();
        }
        if (locationVideo != null) {
            locationVideo.start();
        }
    }

    /**
     * Handles the map data reply. With HTTP 200 the JSON Status decides what happens: 1 or 2 shows
     * the link dialog, which closes the activity on cancel, and 200 loads the gigaspots and then
     * fits the camera. HTTP 401, 403 and 500 show the generic error, which also closes on cancel.
     * Other codes, other Status values and invalid JSON leave the screen as it is.
     */
    @Override
    public void onLoadResponse(int responseCode, String response) {
        loadingBar.setVisibility(GONE);
        String msg = "";
        switch (responseCode) {

            case 200:
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("Status")) {
                        if (obj.has("msg")) {
                            // msg stays empty when absent, and the dialog then falls back to its
                            // default text.
                            msg = obj.getString("msg");
                        }
                        switch (obj.getInt("Status")) {
                            case 1:
                                showErrorDialog(1, "Hvala za zanimanje", msg);
                                break;
                            case 2:
                                showErrorDialog(2, "Hvala za zanimanje", msg);
                                break;
                            case 200:
                                loadGigaspots(response);
                                // Must follow loadGigaspots, because the nearest-gigaspot search
                                // reads the list it fills.
                                fitNearbyGigaspots();
                                break;

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 403:
                // The message ends with one extra character built from a Unicode code point.
                showErrorDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno. " + new String(Character.toChars(0x1F9D0)));
                break;
            case 401:
                showErrorDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno. " + new String(Character.toChars(0x1F9D0)));
                break;
            case 500:
                showErrorDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno. " + new String(Character.toChars(0x1F9D0)));
                break;
        }

    }

    /**
     * Handles the NFC claim reply after closing the loading dialog. Status 1 or 2 shows the link
     * dialog, 6 or 7 means the gigaspot was already claimed and offers the next one, and 9 or 10
     * logs the claimed location and shows the success screen. HTTP 401, 403 and 500 show the
     * generic error, and anything else shows nothing further.
     */
    @Override
    public void onClaimResponse(int responseCode, String response) {
        loadingDialog.cancel();
        switch (responseCode) {
            case 200:
                String msg = "";
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("Status")) {
                        if (obj.has("msg")) {
                            msg = obj.getString("msg");
                        }
                        switch (obj.getInt("Status")) {
                            case 1:
                                showGigaspotFoundDialog(1, "Našel/la si gigaspot", msg);
                                break;
                            case 2:
                                showGigaspotFoundDialog(2, "Našel/la si gigaspot", msg);
                                break;
                            case 6:
                                showGigaspotFoundDialog(6, "Našel/la si gigaspot", "Ampak ta gigaspot si že osvojil/a.");
                                break;
                            case 7:
                                showGigaspotFoundDialog(7, "Našel/la si gigaspot", "Ampak ta gigaspot si že osvojil/a.");
                                break;
                            case 9:
                            case 10:

                                Bundle params = new Bundle();
                                // getString throws when claimed_location is missing; the catch
                                // below then only logs, and no success screen appears.
                                params.putString("NFC_SCANNED", obj.getString("claimed_location"));
                                analytics.logEvent("NFC_SCANNED", params);

                                showSuccessDialog(msg, obj.getString("claimed_location"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 403:
                // Tag 0 is text only, and cancelling it leaves the map open so the user can scan
                // again.
                showGigaspotFoundDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno." + new String(Character.toChars(0x1F9D0)));
                break;
            case 401:
                showGigaspotFoundDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno." + new String(Character.toChars(0x1F9D0)));
                break;
            case 500:
                showGigaspotFoundDialog(0, "Kaj se je zgodilo?", "Še znanstveniki ne vedo, poskusi ponovno." + new String(Character.toChars(0x1F9D0)));
                break;


        }
    }

}
