/*
 * Lists other apps from a copy saved through OtherAppsHelper, with icons fetched over the network
 * and kept in an icon cache owned by the application object. onStart either starts OtherAppsTask,
 * whose result returns through responseOtherApps, or, offline, warns and calls fillData at once;
 * both routes redraw from storage. For each row, getView clears the icon and, when online and an
 * icon address exists, calls loadBitmap. loadBitmap serves the icon from the cache or starts a
 * DownloadImageTask. Each image view's tag holds the address it waits for, so a late download
 * lands only on a row still showing that app.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import si.meldalio.selfcare.Connection.OtherAppsTask;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.OtherAppsHelper;
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.Interfaces.IOtherApps;
import si.meldalio.selfcare.Model.OtherApp;
import si.meldalio.selfcare.Model.OtherApps;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.TelekomApplication;

/**
 * Shows other apps from the locally saved copy. Online a download refreshes that copy first.
 * Tapping a row asks for confirmation before opening the app's download link.
 */
public class OtherAppsFragment extends Fragment implements AdapterView.OnItemClickListener, IOtherApps, IOnBackPressed {

    Context context;
    private ListAdapter adapter;
    /**
     * Shared with the adapter, so fillData refills it in place; onItemClick also indexes it by row
     * position.
     */
    private List<OtherApp> otherAppsArr;
    ProgressBar progressBar;
    TextView noItems;

    /**
     * Taken from the application in onCreate, so icons cached here outlive this fragment and are
     * shared with any other caller of getIconsCache.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_other_apps, container, false);

        progressBar = view.findViewById(R.id.loading);
        noItems = view.findViewById(R.id.no_items);

        Typeface mediumFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
        noItems.setTypeface(mediumFont);

        ListView myListView = view.findViewById(R.id.myListViewOtherApps);

        this.adapter = new ListAdapter(getActivity(), R.layout.other_apps_listview_row, otherAppsArr);
        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(this);

        // An analytics event is logged each time the view is created, so revisiting the screen
        // logs it again.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        bundle.putString("Ostale_aplikacije", "");
        mFirebaseAnalytics.logEvent("Ostale_aplikacije", bundle);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        otherAppsArr = new ArrayList<>();
        mMemoryCache = ((TelekomApplication) getActivity().getApplication()).getIconsCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner stays up until fillData hides it: at once when offline, otherwise when
        // responseOtherApps arrives.
        progressBar.setVisibility(View.VISIBLE);

        if (Common.isConnected(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            new OtherAppsTask(this).execute();
        } else {
            Common.showAlert(getActivity());
            fillData();
        }
    }

    private void fillData() {

        progressBar.setVisibility(View.GONE);
        // The "no items" text is hidden before the saved copy is read, so when nothing has been
        // saved the early return leaves it hidden and the list unchanged.
        noItems.setVisibility(View.GONE);

        String otherAppsData = OtherAppsHelper.getOtherApps(context);

        if (otherAppsData == null)
            return;

        OtherApps otherApps = new OtherApps();
        OtherAppsHelper.parseOtherApps(otherAppsData, otherApps);

        this.otherAppsArr.clear();
        this.otherAppsArr.addAll(otherApps.otherAppArr);
        this.adapter.notifyDataSetChanged();

        if (otherAppsArr.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
        } else
            noItems.setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the same list the adapter draws from, so it picks the tapped app's
        // link.
        addOpenPlayStoreAlert(otherAppsArr.get(position).getDownloadLinkUrl());
    }

    @Override
    public void responseOtherApps(int responseCode, String responseString) {
        switch (responseCode) {
            case 200:
                OtherAppsHelper.saveOtherApps(context, responseString);
                fillData();
                break;

            case 401:
                Common.toastRelese(getActivity(), "Seja potekla");
                fillData();
                break;
            default:
                Common.toastRelese(getActivity(), "Error");
                fillData();
        }

    }

    private void addOpenPlayStoreAlert(String downloadLinkUrl) {
        // Only the positive button acts: it fires an ACTION_VIEW intent for the link, letting the
        // system pick the handler. The negative button only logs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage("Za nadaljevanje boste preusmerjeni na Google Play");
        alertDialogBuilder.setPositiveButton("NADALJUJ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLinkUrl));
                        startActivity(i);
                    }
                });

        alertDialogBuilder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Common.log("finish:)");
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Downloads one icon off the main thread. It takes two parameters, the address and the cache
     * key, which loadBitmap passes as the same string. The key is kept so onPostExecute can
     * compare it with the image view's tag.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String key;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            Log.i("ICON", "Not cached yet!");
            String urldisplay = urls[0];
            key = urls[1];

            Bitmap mIcon = null;
            // The stream is closed by try-with-resources; any exception is only printed, and
            // whatever mIcon holds, null if decoding never finished, is returned.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
                addBitmapToMemoryCache(urls[1], mIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed download passes null here, which clears the image. A row recycled for
            // another app meanwhile is left alone.
            if (key.equals(bmImage.getTag()))
                bmImage.setImageBitmap(result);
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key. For example, when two rows start downloading
        // the same icon before either finishes, the second result does not replace the first.
        if (getBitmapFromMemCache(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Tags the view with the icon address first, so a download started for an earlier use of the
     * same view no longer matches. A cache hit is shown at once. A miss starts a download on
     * AsyncTask.THREAD_POOL_EXECUTOR, so several icons load in parallel rather than one after
     * another.
     */
    public void loadBitmap(int position, ImageView imageView, String imgUrlString) {
        // Icons are keyed by their address, so a cache entry stays with its app whatever its row.
        final String imageKey = imgUrlString;
        imageView.setTag(imageKey);

        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else
            new DownloadImageTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrlString, imageKey);
    }

    public class ListAdapter extends ArrayAdapter<OtherApp> {

        private Context mContext;
        private int resourceLayout;

        ListAdapter(Context context, int resource, List<OtherApp> items) {
            super(context, resource, items);

            resourceLayout = resource;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Title and description are rewritten for each non-null item, so a recycled row never
            // shows its previous app's text.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(resourceLayout, null);
            }

            OtherApp otherApp = getItem(position);

            if (otherApp != null) {
                TextView title = v.findViewById(R.id.rowTitle);
                TextView description = v.findViewById(R.id.rowDescription);

                ImageView image = v.findViewById(R.id.rowImage);

                Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
                Typeface lightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Lg.otf");

                if (title != null) {
                    title.setText(otherApp.getAppTitle());
                    title.setTypeface(boldFont);
                }

                if (description != null) {
                    description.setText(otherApp.getAppDescription());
                    description.setTypeface(lightFont);
                }

                // Icons load only online and only when the row has a non-empty icon address.
                // Otherwise the image view is left empty, so a recycled row shows no other app's icon.
                if (image != null) {
                    image.setTag(null);
                    image.setImageDrawable(null);
                }
                if (image != null && otherApp.getAppIcon() != null && !otherApp.getAppIcon().isEmpty() && Common.isConnected(getActivity()))
                    loadBitmap(position, image, otherApp.getAppIcon());
            }

            return v;
        }

    }

    @Override

    public boolean onBackPressed() {
        // Return true if back button is consumed, else return false.
        return true;
    }

}
