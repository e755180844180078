/*
 * Lists selling points in a RecyclerView under sorted post-name headers, filtered by a region
 * spinner, a store-type spinner, a currently-open checkbox and the last known location. On start
 * it either runs three network tasks side by side, whose 200 responses are cached through
 * SellingPointsHelper before rendering, or, offline, rebuilds the screen from that cache. Each
 * filter change stores its value in a field and calls fillData, which reparses the cached
 * selling-point JSON with every current filter, so nothing is listed until the cache holds data.
 * Both spinners are index-aligned with the regions and storeTypes lists that their listeners read
 * keys from.
 */
package si.meldalio.selfcare.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.meldalio.selfcare.Activity.PointDetailActivity;
import si.meldalio.selfcare.Connection.RegionsTask;
import si.meldalio.selfcare.Connection.SellingPointsTask;
import si.meldalio.selfcare.Connection.StoreTypesTask;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.Constants;
import si.meldalio.selfcare.Helper.SellingPointsHelper;
import si.meldalio.selfcare.Interfaces.IRegions;
import si.meldalio.selfcare.Interfaces.ISellingPoints;
import si.meldalio.selfcare.Interfaces.IStoreTypes;
import si.meldalio.selfcare.Model.Region;
import si.meldalio.selfcare.Model.SellingPoint;
import si.meldalio.selfcare.Model.SellingPoints;
import si.meldalio.selfcare.Model.StoreType;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.TelekomApplication;

/**
 * Shows selling points grouped by post name, filtered by region, store type, location and the
 * currently-open checkbox. Data comes from the network only when online, otherwise from what
 * SellingPointsHelper cached last.
 */
public class SalesPointsFragment extends Fragment implements ISellingPoints, IRegions,
        IStoreTypes, AdapterView.OnItemSelectedListener {

    private RecyclerView recyclerView;
    private TextView noItems;
    private Spinner regionsSpinner;
    private Spinner storesSpinner;
    private SellingPointsAdapter adapter;
    /**
     * Set in onCreate and used by fillData and the response handlers to reach the
     * SellingPointsHelper cache.
     */
    Context context;
    /**
     * Kept from onCreateView because SpinnerAdapter inflates its rows with it.
     */
    LayoutInflater inflater;

    /**
     * Parallel to the region spinner: spinner position n takes its key from regions.get(n), so
     * fillRegions must build both from the same list.
     */
    private ArrayList<Region> regions = new ArrayList<>();
    /**
     * Flat display list for SellingPointsAdapter that mixes String post-name headers with the
     * SellingPoint entries that follow each header.
     */
    private ArrayList<Object> sellingPointList;
    private ArrayList<String> postNames;
    /**
     * Parallel to the store-type spinner in the same way regions is parallel to the region
     * spinner.
     */
    private ArrayList<StoreType> storeTypes = new ArrayList<>();

    /**
     * Current filters handed to parseSellingPoints; a null regionCode or storeType comes from
     * choosing an entry whose key is null.
     */
    private String regionCode = null;
    private String storeType = null;
    /**
     * Set only in checkPermission, so it stays null when permission is missing or the passive
     * provider has no last fix.
     */
    private Location myLocation = null;
    private boolean currentlyOpen = false;

    /**
     * Its pointsList is cleared and refilled on every fillData call with the points in display
     * order.
     */
    TelekomApplication app;

    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle
            savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_selling_points, parent, false);

        // SpinnerAdapter uses this inflater for both closed and drop-down rows.
        this.inflater = inflater;
        recyclerView = v.findViewById(R.id.list_selling_points);
        noItems = v.findViewById(R.id.no_items);
        progressBar = v.findViewById(R.id.loading);
        regionsSpinner = v.findViewById(R.id.regions_spinner);
        storesSpinner = v.findViewById(R.id.stores_spinner);

        Typeface asgardMd = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
        noItems.setTypeface(asgardMd);

        adapter = new SellingPointsAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The store-type listener is attached here, while the region listener is attached only in
        // fillRegions once that spinner has an adapter.
        storesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes storeTypes, which fillStoreTypes fills in the same order as
                // the spinner titles.
                storeType = storeTypes.get(position).getKey();
                fillData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Logs the "Prodajna_mesta" event each time the view is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Prodajna_mesta", "");
        mFirebaseAnalytics.logEvent("Prodajna_mesta", bundle);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sellingPointList = new ArrayList<>();
        postNames = new ArrayList<>();
        app = (TelekomApplication) getActivity().getApplication();
        // Runs in onCreate so that a granted permission yields myLocation before onStart's first
        // fillData.
        checkPermission();
    }

    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When not yet granted, the system request is shown and myLocation stays null for this
            // fragment instance, since nothing else assigns it.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
        } else {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // The passive provider returns the last fix any provider produced, or null when there
            // is none.
            myLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
    }

    //region responseSellingPoints
    @Override
    public void responseSellingPoints(int statusCode, String data) {
        // On 200 the body is cached before fillData runs, because fillData reads from the cache
        // and not from data; other statuses leave any earlier cache untouched.
        switch (statusCode) {
            case 200:
                SellingPointsHelper.saveSellingPoints(context, data);
                fillData();
                break;

            case 401:
                Common.toastRelese(getActivity(), "Seja potekla");
                break;

            default:
                Common.toastRelese(getActivity(), "Error");
                break;
        }
    }
//endregion

    //region responseRegions
    @Override
    public void responseRegions(int statusCode, String data) {
        switch (statusCode) {
            case 200:
                // Cached so that an offline start can rebuild the region spinner through
                // fillRegions.
                SellingPointsHelper.saveRegions(context, data);
                fillRegions(data);
                break;

            case 401:
                Common.toastRelese(getActivity(), "Seja potekla");
                break;

            default:
                Common.toastRelese(getActivity(), "Error");
                break;
        }
    }
//endregion

    //region responseStoreTypes
    @Override
    public void responseStoreTypes(int statusCode, String data) {
        switch (statusCode) {
            case 200:
                // Cached so that an offline start can rebuild the store-type spinner.
                SellingPointsHelper.saveStoreTypes(context, data);
                fillStoreTypes(data);
                break;

            case 401:
                Common.toastRelese(getActivity(), "Seja potekla");
                break;

            default:
                Common.toastRelese(getActivity(), "Error");
                break;
        }
    }
//endregion

    //region fetchData
    @Override
    public void onStart() {
        super.onStart();

        // fillData is the call that hides the progress bar again.
        progressBar.setVisibility(View.VISIBLE);

        // Offline nothing is fetched. Every list comes from the cache, and a part that was
        // never cached stays empty.
        if (Common.isConnected(getActivity())) {
            // The three tasks run in parallel on the thread pool, so their responses can arrive in
            // any order, and the points may render before either spinner is filled.
            new SellingPointsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new RegionsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            new StoreTypesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Common.showAlert(getActivity());
            // Renders the cached points with the current filters before the spinners are rebuilt
            // from their own caches below.
            fillData();

            String savedRegions = SellingPointsHelper.getRegions(getActivity());
            if (savedRegions != null) {
                fillRegions(savedRegions);
            }

            String savedStoreTypes = SellingPointsHelper.getStoreTypes(getActivity());
            if (savedStoreTypes != null) {
                fillStoreTypes(savedStoreTypes);
            }
        }
    }
//endregion

    private void fillRegions(String data) {

        ArrayList<String> regionNames = new ArrayList<>();

        // The list is rebuilt from scratch on each call, so a fresh response replaces any regions
        // from the cache.
        regions.clear();
        // Four fixed entries take positions 0 to 3, so server regions start at position 4; the
        // keys "001" and "00" go to parseSellingPoints as regionCode like any server key.
        Region openNowRegion = new Region();
        openNowRegion.setTitle("Trenutno odprta");
        openNowRegion.setKey("001");
        regions.add(openNowRegion);

        Region zeroRegion = new Region();
        zeroRegion.setTitle("Celotna Slovenija");
        zeroRegion.setKey(null);
        regions.add(zeroRegion);

        Region nearRegion = new Region();
        nearRegion.setTitle("V bližini");
        nearRegion.setKey("00");
        regions.add(nearRegion);

        // A non-selectable header: SpinnerAdapter disables it by matching this exact title.
        Region titleRegion = new Region();
        titleRegion.setTitle("PO REGIJAH:");
        titleRegion.setKey(null);
        regions.add(titleRegion);

        try {
            // If parsing fails partway, the entries added before the failure are kept and shown.
            JSONArray jRegions = new JSONArray(data);
            for (int i = 0; i < jRegions.length(); i++) {
                JSONObject obj = jRegions.getJSONObject(i);
                Region region = new Region();
                if (obj.has("Name")) {
                    region.setTitle(obj.getString("Name"));
                }
                if (obj.has("Key")) {
                    region.setKey(obj.getString("Key"));
                }
                regions.add(region);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Region region : regions) {
            regionNames.add(region.getTitle());
        }

        String[] items = new String[regionNames.size()];
        items = regionNames.toArray(items);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(items, getActivity());
        regionsSpinner.setAdapter(spinnerAdapter);
        // The listener is attached after the adapter, so it reads keys from the regions list just
        // built.
        regionsSpinner.setOnItemSelectedListener(this);
        // Position 1 is the null-keyed "Celotna Slovenija" entry, so the initial region selection
        // applies no region filter.
        regionsSpinner.setSelection(1);

    }

    private void fillStoreTypes(String data) {

        ArrayList<String> storeNames = new ArrayList<>();

        storeTypes.clear();

        // Two fixed entries take positions 0 and 1, the second being the disabled "PO TIPIH:"
        // header.
        StoreType nullStore = new StoreType();
        nullStore.setTitle("Vsa prodajna mesta");
        nullStore.setKey(null);
        storeTypes.add(nullStore);

        StoreType topTitleStore = new StoreType();
        topTitleStore.setTitle("PO TIPIH:");
        topTitleStore.setKey(null);
        storeTypes.add(topTitleStore);

        try {
            JSONArray jStoreTypes = new JSONArray(data);
            for (int i = 0; i < jStoreTypes.length(); i++) {
                JSONObject obj = jStoreTypes.getJSONObject(i);
                StoreType store = new StoreType();
                if (obj.has("Name")) {
                    // These three names are dropped entirely and never reach the spinner, so their
                    // keys cannot be chosen as a filter.
                    if (obj.getString("Name").equals("Demo točke") || obj.getString("Name").equals("Posrednik")
                            || obj.getString("Name").equals("E-trgovina")) {
                        continue;
                    }
                    // "Drugo" is only retitled; its server key is still stored and used as the
                    // filter.
                    if (obj.getString("Name").equals("Drugo")) {
                        store.setTitle("Pooblaščeni prodajalci");
                    } else {
                        store.setTitle(obj.getString("Name"));
                    }
                }
                if (obj.has("Key")) {
                    store.setKey(obj.getString("Key"));
                }
                storeTypes.add(store);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (StoreType store : storeTypes) {
            storeNames.add(store.getTitle());
            Log.i("SalesPoints", String.valueOf(store.getTitle()));
        }
        // Creating adapter for spinner
        String[] items = new String[storeNames.size()];
        items = storeNames.toArray(items);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(items, getActivity());
        storesSpinner.setAdapter(spinnerAdapter);
        // Position 2 is the first server type that survived the skips, so the initial filter is
        // that type's key and not the null-keyed "Vsa prodajna mesta" entry.
        storesSpinner.setSelection(2);

    }

    //region fillData
    private void fillData() {

        // The empty message is shown first, so an early return on an empty cache leaves it visible
        // with the progress bar hidden.
        progressBar.setVisibility(View.GONE);
        noItems.setVisibility(View.VISIBLE);

        String data = SellingPointsHelper.getSellingPoints(context);
        if (data == null)
            return;

        SellingPoints result = new SellingPoints();
        // parseSellingPoints fills result.sellingPointsArray with only the points that pass every
        // current filter.
        SellingPointsHelper.parseSellingPoints(data, result, regionCode, storeType, myLocation, currentlyOpen);
        sellingPointList.clear();
        postNames.clear();

        // The contains check keeps each post name once, in order of first appearance, before
        // sorting.
        for (SellingPoint point : result.sellingPointsArray) {
            String name = point.getPointPostName();
            if (!postNames.contains(name))
                postNames.add(name);

        }

        // Natural String order, which is case-sensitive, so uppercase names sort before lowercase
        // ones.
        Collections.sort(postNames);

        // Example: points a1 (post A), b1 and b2 (post B) give ["A", a1, "B", b1, b2], each header
        // followed by all matching points.
        for (String name : postNames) {
            sellingPointList.add(name);
            for (SellingPoint point : result.sellingPointsArray) {
                if (point.getPointPostName().equals(name)) {
                    sellingPointList.add(point);
                }
            }

        }

        // Moves the "SPLET" header and every point after it, up to the next header, to the top.
        if (sellingPointList.contains("SPLET")) {
            int index = sellingPointList.indexOf("SPLET");
            Common.log(sellingPointList.toString());
            int end = index + 1;
            // The scan stops at the next String header or at the end of the list.
            while (end < sellingPointList.size() && sellingPointList.get(end) instanceof SellingPoint)
                end++;
            // Copied before clearing, because subList is a view of the list and is emptied by the
            // clear on the next line.
            ArrayList<Object> splet = new ArrayList<>(sellingPointList.subList(index, end));
            sellingPointList.subList(index, end).clear();
            sellingPointList.addAll(0, splet);
        }

        // Only the SellingPoint items are copied, so headers never reach app.pointsList.
        app.pointsList.clear();
        for (Object obj : sellingPointList) {
            if (obj instanceof SellingPoint)
                app.pointsList.add((SellingPoint) obj);
        }

        adapter.notifyDataSetChanged();

        if (sellingPointList.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.GONE);
        }

    }
//endregion

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes regions, whose order matches the titles given to the region spinner
        // adapter.
        Common.log(Constants.regionsArray[position]);
        regionCode = regions.get(position).getKey();
        fillData();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    //region SpinnerAdapter
    public class SpinnerAdapter extends BaseAdapter {
        String[] titles;
        Activity activity;

        SpinnerAdapter(String[] titles, Activity activity) {
            this.titles = titles;
            this.activity = activity;
        }

        @Override
        public boolean isEnabled(int position) {
            // Matching is by title text, so any entry with exactly one of these titles cannot be
            // selected.
            if ("PO REGIJAH:".equals(getItem(position)) ||
                    "PO TIPIH:".equals(getItem(position)))
                return false;
            return true;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public String getItem(int n) {
            return titles[n];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Closed spinner view: shows the selected title in colorBlue without a checkbox.
            Typeface asgardRg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Rg.otf");
            View view = inflater.inflate(R.layout.row_spinner_titlebar, parent, false);
            TextView text = (TextView) view;
            text.setText(titles[i]);
            text.setTypeface(asgardRg);
            text.setTextColor(getResources().getColor(R.color.colorBlue));
            return view;
        }

        @Override
        public View getDropDownView(int i, View convertView, ViewGroup parent) {

            Typeface asgardRg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Rg.otf");
            View view;
            // Header titles use the header layout; every other title uses the item layout with its
            // checkbox and divider.
            if ("PO REGIJAH:".equals(getItem(i)) ||
                    "PO TIPIH:".equals(getItem(i))) {
                view = inflater.inflate(R.layout.row_spinner_header, parent, false);
            } else {
                view = inflater.inflate(R.layout.row_spinner_item, parent, false);
                final CheckBox checkBox = view.findViewById(R.id.checkbox_open);
                final View divide = view.findViewById(R.id.item_divider);
                // The listener is set on every item row, but the checkbox is visible only on the
                // "Trenutno odprta" row.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        currentlyOpen = b;
                        fillData();
                    }
                });
                if ("Trenutno odprta".equals(titles[i])) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The listener is attached before this call, so restoring a true state fires
                    // onCheckedChanged and runs fillData once more.
                    checkBox.setChecked(currentlyOpen);
                    divide.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.GONE);
                    divide.setVisibility(View.GONE);
                }
            }
            TextView text = view.findViewById(R.id.title);
            text.setText(titles[i]);
            text.setTypeface(asgardRg);

            return view;
        }
    }
//endregion

    //region SellingPointsAdapter
    public class SellingPointsAdapter extends RecyclerView.Adapter<SellingPointsAdapter.ViewHolder> {

        /**
         * All three ids are looked up in both layouts; any id missing from the inflated layout is
         * null, which the null checks in onBindViewHolder allow for.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            TextView addressText;
            TextView regionTitle;

            ViewHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.rowName);
                addressText = v.findViewById(R.id.rowAddress);
                regionTitle = v.findViewById(R.id.title);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View v;
            ViewHolder vh;
            // View type 0 is a point row and 1 is a post-name header, matching getItemViewType.
            if (viewType == 0) {
                v = layoutInflater.inflate(R.layout.points_row_title, parent, false);
                vh = new ViewHolder(v);
            } else {
                v = layoutInflater.inflate(R.layout.points_row_region_title, parent, false);
                vh = new ViewHolder(v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {

            // Both fonts are loaded from assets again on every bind.
            Typeface asgardMd = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
            Typeface asgardRg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Rg.otf");
            if (sellingPointList.get(i) instanceof SellingPoint) {
                final SellingPoint point = (SellingPoint) sellingPointList.get(i);
                TextView nameText = viewHolder.nameText;
                TextView addressText = viewHolder.addressText;
                if (nameText != null) {
                    nameText.setText(point.getPointName());
                    nameText.setTypeface(asgardMd);
                }
                if (addressText != null) {
                    addressText.setText(point.getPointAddress());
                    addressText.setTypeface(asgardRg);
                }
                // Tapping a point opens PointDetailActivity with the point passed as the "Point"
                // extra.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PointDetailActivity.class);
                        intent.putExtra("Point", point);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                if (viewHolder.regionTitle != null) {
                    TextView regionTitle = viewHolder.regionTitle;
                    regionTitle.setTypeface(asgardMd);
                    regionTitle.setText((String) sellingPointList.get(i));
                }
            }

        }

        @Override
        public int getItemCount() {
            return sellingPointList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // SellingPoint items map to type 0, and every other item, which is a String header,
            // maps to type 1.
            if (sellingPointList.get(position) instanceof SellingPoint)
                return 0;
            else
                return 1;
        }
    }
//endregion
}
