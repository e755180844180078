/*
 * Displays the user's notifications as a list, shading each row by whether its ID is among the
 * saved read IDs. onStart raises the spinner and then takes one of two routes. Online, it starts
 * NotificationsTask, whose answer returns through responseNotifications; offline, it warns and
 * calls fillData directly. Every route ends in fillData, which parses the saved string into the
 * list shared with the adapter. Tapping a row opens NotificationDetailActivity with just the row
 * index.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import si.meldalio.selfcare.Activity.NotificationDetailActivity;
import si.meldalio.selfcare.Connection.NotificationsTask;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.Helper.NotificationsHelper;
import si.meldalio.selfcare.Interfaces.INotifications;
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.Model.Notification;
import si.meldalio.selfcare.Model.Notifications;
import si.meldalio.selfcare.R;

/**
 * Shows notifications from the locally saved copy. Online a download replaces that copy first,
 * and the list is redrawn from storage.
 */
public class NotificationsFragment extends Fragment implements AdapterView.OnItemClickListener, INotifications, IOnBackPressed {

    Context context;
    private ListAdapter adapter;
    /**
     * The adapter is built over this same instance, so fillData changes it in place with clear and
     * addAll; a newly assigned list would not reach the ListView. onCreate creates it before
     * onCreateView builds the adapter.
     */
    private List<Notification> notificationsArr;
    /**
     * Read notification IDs held as strings, which getView checks for row shading. fillData
     * reloads them whenever saved data exists, so rows opened in the detail screen show as read on
     * return.
     */
    ArrayList<String> read = new ArrayList<>();

    ProgressBar progressBar;
    TextView noItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        progressBar = view.findViewById(R.id.loading);
        noItems = view.findViewById(R.id.no_items);

        Typeface mediumFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
        noItems.setTypeface(mediumFont);

        ListView myListView = view.findViewById(R.id.myListViewNotification);
        adapter = new ListAdapter(getActivity(), R.layout.notifications_listview_row, notificationsArr);
        myListView.setAdapter(adapter);
        myListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        notificationsArr = new ArrayList<>();
        read = AccountHelper.getRead(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner stays up until fillData hides it: at once when offline, otherwise when
        // responseNotifications arrives.
        progressBar.setVisibility(View.VISIBLE);

        if (Common.isConnected(getActivity()))
            new NotificationsTask(this).execute();
        else {
            Common.showAlert(getActivity());
            fillData();
        }
    }

    /**
     * The offline path, the post-download path and a failed download end here. The "no items" text is shown
     * first, so it stays visible when nothing has been saved yet and the early return below leaves
     * the list as it was.
     */
    private void fillData() {

        progressBar.setVisibility(View.GONE);
        noItems.setVisibility(View.VISIBLE);

        String notificationsData = NotificationsHelper.getNotifications(context);

        if (notificationsData == null)
            return;

        Notifications notifications = new Notifications();
        NotificationsHelper.parseNotifications(notificationsData, notifications);

        this.notificationsArr.clear();
        this.notificationsArr.addAll(notifications.notificationsArr);
        this.read = AccountHelper.getRead(getActivity());
        this.adapter.notifyDataSetChanged();

        if (notificationsArr.isEmpty()) {
            noItems.setVisibility(View.VISIBLE);
        } else
            noItems.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only the row index goes in the POSITION extra; the Notification object itself is not
        // passed.
        Intent intent = new Intent(getContext(), NotificationDetailActivity.class);
        intent.putExtra("POSITION", position);
        startActivity(intent);
    }

    @Override
    public void responseNotifications(int responseCode, String responseString) {
        switch (responseCode) {
            case 200:
                NotificationsHelper.saveNotifications(context, responseString);
                fillData();
                break;

            // On an error the saved copy is shown.
            case 401:
                Common.toastRelese(getActivity(), "Seja potekla");
                fillData();
                break;
            default:
                Common.toastRelese(getActivity(), "Error");
                fillData();
        }
    }

    public class ListAdapter extends ArrayAdapter<Notification> {

        private Context mContext;
        private int resourceLayout;

        ListAdapter(Context context, int resource, List<Notification> items) {
            super(context, resource, items);

            resourceLayout = resource;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Title and date are rewritten for each non-null item, so a recycled row keeps no text
            // from its previous item.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(resourceLayout, null);
            }

            Notification notification = getItem(position);

            if (notification != null) {
                TextView title = v.findViewById(R.id.rowTitle);
                TextView date = v.findViewById(R.id.rowDate);

                Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
                Typeface lightFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Lg.otf");

                if (title != null) {
                    title.setText(notification.getTitle());
                    title.setTypeface(boldFont);
                }

                if (date != null) {
                    // Needs a modified value of at least ten characters, of which the first ten
                    // are shown; a shorter one makes substring throw.
                    date.setText(notification.getModified().substring(0, 10));

                    date.setTypeface(lightFont);
                    // Adds the bold style on top of the light font just set.
                    date.setTypeface(date.getTypeface(), Typeface.BOLD);
                }
                // IDs are compared as strings: ID 42 counts as read only if the list holds "42".
                // Both branches set a colour, white for read and light blue for unread, so
                // recycled rows never keep a stale shade.
                if (read.contains(String.valueOf(notification.getNotificationID())))
                    v.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                else
                    v.setBackgroundColor(getResources().getColor(R.color.background_lightblue));
            }

            return v;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Common.log("attached");
    }

    @Override
    public boolean onBackPressed() {
        // Return true if back button is consumed, else return false.
        return true;
    }

}
