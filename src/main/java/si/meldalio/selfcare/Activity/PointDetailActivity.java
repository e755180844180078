/*
 * Shows one selling point, received as the serializable "Point" extra, on a MapView together with
 * its details, open status and call buttons. onCreate only starts the map. The detail views are
 * filled in getPointData, which onMapReady calls after it reads the last known location when fine
 * location permission is granted. onMapReady then places a scaled pin and centers the camera on
 * the point's coordinates, keeping them in point. Tapping the directions header or the icon_pot
 * image builds a Directions web service URL from myLocation to point and passes it, with the map,
 * to GetDirectionPointsTask.DownloadTask. The call buttons open the dialer.
 */
package si.meldalio.selfcare.Activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import si.meldalio.selfcare.Connection.GetDirectionPointsTask;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.R;

public class PointDetailActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Last known passive location. It stays null until onMapReady runs with location permission,
     * and routing requires it to be non-null.
     */
    Location myLocation = null;
    GoogleMap googleMap;
    MapView mMapView;
    /**
     * Set only in onMapReady when the point has coordinates. onClick treats null as a routing
     * error.
     */
    LatLng point = null;
    /**
     * Read from the "Point" extra in onCreate. getPointData leaves the views untouched when it is
     * null.
     */
    private SellingPoint sellingPoint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_detail);

        Intent intent = getIntent();
        sellingPoint = (SellingPoint) intent.getSerializableExtra("Point");

        mMapView = findViewById(R.id.point_map_view);
        // MapView needs each lifecycle call forwarded. This is the first one, and it receives the
        // saved state.
        mMapView.onCreate(savedInstanceState);

        try {
            // Failures here are printed and ignored, and getMapAsync is still called.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady is called on this activity once the map is ready.
        mMapView.getMapAsync(this);

        LinearLayout linearLayout = findViewById(R.id.action_menu_buttons);
        linearLayout.setVisibility(View.GONE);
    }

    /**
     * Binds the selling point's data to the detail views, sets fonts and click listeners, logs an
     * analytics event and sets the title. It returns without touching any view when sellingPoint
     * is null.
     */
    private void getPointData() {
        if (sellingPoint == null) {
            return;
        }
        Drawable closed, open;
        Typeface myTypeface, tp_40_gsm;
        TextView tv_30_opening, tv_40_gsm, tv_40_telephone, tv_40_fax;
        TextView tv_40_opening_title, tv_40_gsm_title, tv_40_telephone_title, tv_40_fax_title, tvTitle, tvDirections, tvCallGSM, tvCallTelephone;
        TextView tvAddress, tvStatus;
        ImageView ivStatus;
        LinearLayout btnCallGSM, btnCallTelephone;

        closed = getResources().getDrawable(R.drawable.store_closed);
        open = getResources().getDrawable(R.drawable.store_open);
        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");
        tp_40_gsm = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        tv_30_opening = findViewById(R.id.text_opening);
        tv_40_gsm = findViewById(R.id.text_gsm);
        tv_40_telephone = findViewById(R.id.text_telephone);
        tv_40_fax = findViewById(R.id.text_fax);
        tv_40_opening_title = findViewById(R.id.text_opening_title);
        tv_40_gsm_title = findViewById(R.id.text_gsm_title);
        tv_40_telephone_title = findViewById(R.id.text_telephone_title);
        tv_40_fax_title = findViewById(R.id.text_fax_title);
        tvAddress = findViewById(R.id.address_header);
        tvDirections = findViewById(R.id.directions_header);
        ivStatus = findViewById(R.id.icon_pot);
        tvStatus = findViewById(R.id.store_status);
        btnCallGSM = findViewById(R.id.btn_gsm_call);
        btnCallTelephone = findViewById(R.id.btn_telephone_call);
        tvCallGSM = findViewById(R.id.text_gsm_call);
        tvCallTelephone = findViewById(R.id.text_telephone_call);

        btnCallGSM.setOnClickListener(this);
        btnCallTelephone.setOnClickListener(this);
        tvCallGSM.setTypeface(tp_40_gsm);
        tvCallTelephone.setTypeface(tp_40_gsm);
        tvStatus.setTypeface(tp_40_gsm);
        tvAddress.setTypeface(myTypeface);
        tvDirections.setTypeface(tp_40_gsm);
        tv_40_opening_title.setTypeface(myTypeface);
        tv_40_gsm_title.setTypeface(myTypeface);
        tv_40_telephone_title.setTypeface(myTypeface);
        tv_40_fax_title.setTypeface(myTypeface);
        tv_30_opening.setTypeface(tp_40_gsm);
        tv_40_gsm.setTypeface(tp_40_gsm);
        tv_40_telephone.setTypeface(tp_40_gsm);
        tv_40_fax.setTypeface(tp_40_gsm);
        tvDirections.setOnClickListener(this);
        ivStatus.setOnClickListener(this);
        // The call buttons are shown only when Common.isSimCard is true. The checks below can hide
        // a button again when its number is empty, but never show a hidden one.
        if (Common.isSimCard(this)) {
            btnCallGSM.setVisibility(View.VISIBLE);
            btnCallTelephone.setVisibility(View.VISIBLE);
        } else {
            btnCallGSM.setVisibility(View.INVISIBLE);
            btnCallTelephone.setVisibility(View.INVISIBLE);
        }
        // Puts each comma-separated entry on its own line: "A 8-16, B 8-12" becomes "A 8-16,\nB
        // 8-12". An empty value leaves the layout's default text.
        String workingHours = sellingPoint.getPointWorkingHours().replaceAll(", ", ",\n");
        if (!workingHours.isEmpty())
            tv_30_opening.setText(workingHours);
        // An empty mobile number hides the GSM call button. Fax has no button, so an empty fax
        // only leaves its text unset.
        if (!sellingPoint.getPointMobileNumber().isEmpty()) {
            tv_40_gsm.setText(sellingPoint.getPointMobileNumber());
        } else {
            btnCallGSM.setVisibility(View.INVISIBLE);
        }
        Common.log(String.valueOf(sellingPoint.getPointTelephoneNumber().isEmpty()));
        if (!sellingPoint.getPointTelephoneNumber().isEmpty()) {
            tv_40_telephone.setText(sellingPoint.getPointTelephoneNumber());
        } else {
            btnCallTelephone.setVisibility(View.INVISIBLE);
        }
        if (!sellingPoint.getPointFax().isEmpty()) {
            tv_40_fax.setText(sellingPoint.getPointFax());
        }
        if (!sellingPoint.getPointAddress().isEmpty()) {
            // Business type "5" shows the address alone in lower case. Every other type adds the
            // post code and post name, for example "Street 1, 1000 Town".
            if (sellingPoint.getPointBusinessType().equals("5")) {
                tvAddress.setText(sellingPoint.getPointAddress().toLowerCase());
            } else {
                tvAddress.setText(String.format("%s, %s %s", sellingPoint.getPointAddress(), sellingPoint.getPointPostCode(), sellingPoint.getPointPostName()));
            }
        }
        // ivStatus is reused here for the status drawable view. The click listener set earlier
        // stays on the icon_pot view.
        ivStatus = findViewById(R.id.store_status_drawable);
        // Status 1 shows the open drawable, status 0 shows the closed drawable, and any other
        // value shows a help icon with the no-data text.
        if (sellingPoint.getPointWorkingStatus() == 1) {
            tvStatus.setText("ODPRTO");
            ivStatus.setImageDrawable(open);
        } else if (sellingPoint.getPointWorkingStatus() == 0) {
            tvStatus.setText("ZAPRTO");
            ivStatus.setImageDrawable(closed);

        } else {
            tvStatus.setText("Ni podatka");
            ivStatus.setImageDrawable(getResources().getDrawable(R.mipmap.pomoc_mala));
        }
        String pointName = sellingPoint.getPointName();

        // The analytics event uses the full point name, before the title shortening below.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("Prodajna_mesta_Detail", pointName);
        mFirebaseAnalytics.logEvent("Prodajna_mesta_Detail", params);

        // For business type "1" a fixed prefix in the name is shortened for the title only. The
        // marker title in onMapReady still uses the full name.
        if (sellingPoint.getPointBusinessType().equals("1"))
            pointName = pointName.replace("Telekomov center", "TC");

        Typeface tp = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Md.otf");
        tvTitle = findViewById(R.id.title);
        tvTitle.setText(pointName);
        tvTitle.setTypeface(tp);
        mMapView.onResume();
    }

    /**
     * Runs once the map is ready. It keeps the map, and only when fine location permission is
     * granted does it enable the my-location layer and read the last passive location. Then it
     * binds the details and, when coordinates exist, adds the marker and moves the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Removes anything already drawn on the map before the marker is added.
        googleMap.clear();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
            LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The passive provider returns only a cached fix, so this can be null when no fix is
            // available.
            myLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }

        getPointData();

        if (sellingPoint.getPointCoordinates() != null) {
            // Index 0 of the coordinates array is used as latitude and index 1 as longitude.
            point = new LatLng(sellingPoint.getPointCoordinates()[0], sellingPoint.getPointCoordinates()[1]);
            BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.mipmap.map_pin);
            Bitmap b = bitmapdraw.getBitmap();
            // The pin bitmap is scaled to 64×90 pixels without filtering.
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, 64, 90, false);
            this.googleMap.addMarker(new MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .title(sellingPoint.getPointName()));

            // Centers the camera on the point at zoom 15.5, without animation.
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, 15.5f);
            this.googleMap.moveCamera(cu);
        }

        this.googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    }

    /**
     * Replaces the whole default info window with the view_popup layout, which shows the marker
     * title in bold upper case with the forward arrow hidden. For markers without a title, both
     * methods return null, so the map falls back to its default window.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_popup, null);
            if (layout != null) {
                if (marker.getTitle() == null) {
                    return null;
                } else {
                    final TextView tvInfo = layout.findViewById(R.id.tvInfo);
                    tvInfo.setTypeface(null, Typeface.BOLD);
                    tvInfo.setText(marker.getTitle().toUpperCase());
                    ImageView image_forward = layout.findViewById(R.id.image_forward);
                    image_forward.setVisibility(View.GONE);
                    return layout;
                }
            } else {
                return null;
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Forwards the lifecycle to the MapView, as it requires. The pause, destroy and low-memory
     * handlers below do the same.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Routing needs both myLocation and point from onMapReady. Without either, the routing_error
     * toast is shown instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.icon_pot || v.getId() == R.id.directions_header) {
            if (myLocation != null && point != null) {
                Toast.makeText(this, R.string.location_search_location, Toast.LENGTH_LONG).show();
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    // Refreshes myLocation just before routing and turns off the my-location
                    // layer. A null result is caught by the check below.
                    myLocation = (locationManager != null) ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) : null;
                    googleMap.setMyLocationEnabled(false);
                }
                // The route download runs only when Common.isConnected is true; otherwise
                // Common.showAlert is shown.
                if (!Common.isConnected(this)) {
                    Common.showAlert(this);
                } else {
                    if (myLocation != null) {
                        LatLng myPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        String url = getDirectionsUrl(myPosition, point);
                        // The task receives the map and this activity, then is started with the
                        // directions URL.
                        GetDirectionPointsTask.DownloadTask downloadTask = new GetDirectionPointsTask.DownloadTask(googleMap, this);
                        downloadTask.execute(url);
                    } else {
                        Toast.makeText(this, R.string.location_currently_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.routing_error, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btn_gsm_call) {
            // Each call button dials the number that belongs to it.
            callMobileExecute(sellingPoint.getPointMobileNumber());
        } else if (v.getId() == R.id.btn_telephone_call) {
            callMobileExecute(sellingPoint.getPointTelephoneNumber());
        }
    }

    /**
     * Builds a Directions request for a JSON response from latitude,longitude pairs. For example,
     * origin 1.5,2.5 and destination 1.6,2.7 give
     * ".../directions/json?origin=1.5,2.5&destination=1.6,2.7&sensor=false&key=..." with the key
     * taken from the google_maps_key string resource.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest) {

        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

        String KEY = "key=" + getResources().getString(R.string.google_maps_key);

        String sensor = "sensor=false";
        String parameters = str_origin + "&" + str_dest + "&" + sensor + "&" + KEY;

        String output = "json";

        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    /**
     * Below API 23 there are no runtime permissions, so it dials directly. From API 23 on it dials
     * only when CALL_PHONE is already granted. Otherwise it requests that permission with request
     * code 10, and this tap does not dial.
     */
    private void callMobileExecute(String phoneNumber) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callPhoneNumber(phoneNumber);
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                callPhoneNumber(phoneNumber);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 10);
            }
        }
    }

    /**
     * Opens the dialer with "tel:" plus the number prefilled through ACTION_DIAL, so the call is
     * not placed automatically.
     */
    public void callPhoneNumber(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

}
