/*
 * Shows selling points from the application-wide pointsList as pins on a MapView, and opens a
 * detail screen when a pin's info window is tapped. The fragment's lifecycle calls are forwarded
 * to the MapView by hand. The map arrives asynchronously in onMapReady, and updateMap does nothing
 * until it has arrived, so pins appear only if updateMap is called after that. Pins are matched
 * back to points by their upper-cased name, which is used as the marker title.
 */
package si.meldalio.selfcare.Fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import si.meldalio.selfcare.Activity.PointDetailActivity;
import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.TelekomApplication;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    MapView mMapView;
    GoogleMap googleMap;
    TelekomApplication app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        mMapView = rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // Initialization failures are printed and ignored, and getMapAsync is still called.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);
        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is the application object, and updateMap and onInfoWindowClick read its pointsList
        // each time they run.
        app = (TelekomApplication) getActivity().getApplication();
    }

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

    public void updateMap() {
        if(googleMap == null) return;
        ArrayList<SellingPoint> list = app.pointsList;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Markers are cleared on every call so the map mirrors the current list. My-location is
        // enabled only when fine location permission is already granted; no permission is
        // requested here.
        googleMap.clear();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // With an empty list the map stays cleared and the camera does not move.
        if(list.isEmpty()) return;
        boolean included = false;
        for(SellingPoint p : list) {
            if(p.getPointCoordinates() != null) {
                included = true;
                // Index 0 of the coordinates is passed as latitude and index 1 as longitude.
                LatLng l = new LatLng(p.getPointCoordinates()[0], p.getPointCoordinates()[1]);
                builder.include(l);
                Bitmap bMap = ((BitmapDrawable)getActivity().getResources().getDrawable(R.mipmap.map_pin)).getBitmap();
                // The pin drawable is scaled to 64 by 90 pixels for each point.
                Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, 64, 90, false);
                googleMap.addMarker(new MarkerOptions().position(l).icon(BitmapDescriptorFactory.fromBitmap(bMapScaled)).title(p.getPointName().toUpperCase()));
            }
        }
        // This guard protects builder.build(), which throws when no point was included, for
        // example when every point lacks coordinates.
        if(!included) return;
        // The camera fits the box around all pins, with 170 pixels of padding keeping edge pins
        // away from the map border.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 170);
        googleMap.moveCamera(cu);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // The adapter and the click listener are set once here and apply to every marker that
        // updateMap adds later.
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        googleMap.setOnInfoWindowClickListener(this);
    }

    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning a view here replaces the whole default window frame, so getInfoContents is
            // not consulted while this view is produced. The title is shown bold and upper-cased.
            LinearLayout info = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.view_popup, null);

            if(info != null) {
                TextView title = info.findViewById(R.id.tvInfo);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle().toUpperCase());
                return info;
            }

            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Null means default contents, which are used only if getInfoWindow also returns null.
            return null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Names are upper-cased into a parallel list so the title's index matches the same index
        // in pointsList. With duplicate names the first point wins, and an unknown title gives -1,
        // so nothing happens.
        ArrayList<String> list = new ArrayList<>();
        for(SellingPoint s : app.pointsList) {
            list.add(s.getPointName().toUpperCase());
        }
        int position = list.indexOf(marker.getTitle());
        if(position != -1) {
            if (app.pointsList.get(position) != null) {
                Intent intent = new Intent(getActivity(), PointDetailActivity.class);
                // The whole point is passed as the "Point" extra to PointDetailActivity.
                intent.putExtra("Point", app.pointsList.get(position));
                getActivity().startActivity(intent);
            }
        }
    }
}
