/*
 * Shows one row per mobile number on the widget setup screen, and each row can open to list plan
 * entries the user can pick. The list of (expanded, number) pairs is the list object the setup
 * activity passed in, so the activity's later changes to it are what the rows bind. The activity
 * also supplies per-row widget data and prepaid flags through expandSelected before a row is
 * redrawn. Taps on a row or on an entry go to one static listener, which decides whether to fetch
 * data, toggle the row or save a choice.
 */
package si.meldalio.selfcare.Widget;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.R;
import si.meldalio.selfcare.Widget.Model.ServicePlanObject;
import si.meldalio.selfcare.Widget.Model.WidgetData;

/**
 * RecyclerView list adapter for the small widget for configuring and selection of number
 */
public class TelekomWidgetSmallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Used to inflate the plan entries and to read their label strings.
     */
    private Context context;
    /**
     * Each pair is (expanded, number) and its index is the adapter position. Because the caller
     * keeps the same list, its set calls change what the next bind shows.
     */
    private ArrayList<Pair<Boolean, String>> mobileNumbers;
    //telekom widget data per position index
    private HashMap<Integer, WidgetData> widgetDatas = new HashMap<>();
    //isPrepaid info per position index
    private HashMap<Integer, Boolean> isPrepaid = new HashMap<>();

    /**
     * Static, so one listener serves every adapter instance. setOnItemClickListener must run
     * before the first tap, because the click handlers call it directly.
     */
    private static ClickListener clickListener;


    TelekomWidgetSmallAdapter(Context context, ArrayList<Pair<Boolean, String>> mobileNumbers) {
        this.context = context;
        this.mobileNumbers = mobileNumbers;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new NumberViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_element_number, parent, false
                        ));

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives each row its own view type, and RecyclerView reuses a holder
     * only for the same view type. This keeps plan entries added to one row's container from
     * showing up under another number.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The pair's second value is the raw number. Utils.formatNumber changes only how it is
        // shown.
        String number = mobileNumbers.get(position).second;


        TextView numberTV = holder.itemView.findViewById(R.id.w_element_number);

        numberTV.setText(Utils.formatNumber(number));
        // The number text has its own listener, so a tap on the text reports the same row click as
        // a tap elsewhere on the row.
        numberTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickListener.onItemClick(holder.getAdapterPosition());

            }
        });

        ImageView image = holder.itemView.findViewById(R.id.w_element_expand);
        image.setVisibility(View.VISIBLE);
        LinearLayout layout = holder.itemView.findViewById(R.id.w_element_items);
        // The pair's first value is the expanded flag. It decides the arrow icon and whether the
        // entry container is visible.
        if (mobileNumbers.get(position).first) {

            // Entries are built only once per holder: the container must still be empty and the
            // prepaid flag for this row must already be known. Until that flag arrives, an
            // expanded row shows an empty container, and later binds keep the entries already
            // added.
            if (layout.getChildCount() == 0 && isPrepaid.get(position) != null) {
                // The first entry depends on the line type: a prepaid status entry or a
                // total-usage entry. Each reports a WidgetConstant value instead of a service id.
                if (isPrepaid.get(position)) {
                    ConstraintLayout element = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.widget_element_plan, null, false);
                    TextView eTV = element.findViewById(R.id.w_element_plan);

                    eTV.setText(context.getString(R.string.w_small_element_status));

                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickListener.onServicePlanClicked(holder.getAdapterPosition(), WidgetConstant.SMALL_WIDGET_PREPAID_PLAN_SELECTED);

                        }
                    });

                    layout.addView(element);
                } else {
                    ConstraintLayout element = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.widget_element_plan, null, false);
                    TextView eTV = element.findViewById(R.id.w_element_plan);

                    eTV.setText(context.getString(R.string.w_small_element_total_used));

                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickListener.onServicePlanClicked(holder.getAdapterPosition(), WidgetConstant.SMALL_WIDGET_TOTAL_USAGE_SELCTED);

                        }
                    });

                    layout.addView(element);
                }

                // Adds one entry per service plan. It needs a widgetDatas entry for every position
                // that has a prepaid flag, and the activity stores that data before it asks for
                // the flag.
                for (ServicePlanObject servicePlan : widgetDatas.get(position).servicePlanArr) {
                    ConstraintLayout element = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.widget_element_plan, null, false);
                    TextView eTV = element.findViewById(R.id.w_element_plan);
                    eTV.setText(servicePlan.getTitle());
                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the position when the tap happens, so the id goes with the
                            // row's current position rather than the one it had at bind time.
                            clickListener.onServicePlanClicked(holder.getAdapterPosition(), servicePlan.getServiceId());

                        }
                    });
                    layout.addView(element);
                }

            }

            image.setImageResource(R.drawable.puscica_gor);
            layout.setVisibility(View.VISIBLE);

        } else {
            image.setImageResource(R.drawable.puscica_dol);
            layout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return mobileNumbers == null ? 0 : mobileNumbers.size();

    }

    /**
     * Sends a tap anywhere on the row to onItemClick with the holder's current adapter position.
     */
    private class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private NumberViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            clickListener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Keeps references to the caller's maps, so entries the caller adds later are visible at the
     * next bind without another call. For example, expandSelected(2, (true, n), data, flags) marks
     * row 2 as open and rebinds only that row.
     */
    void expandSelected(int position, Pair<Boolean, String> expandedPair, HashMap<Integer, WidgetData> widgetDatas, HashMap<Integer, Boolean> isPrepaid) {
        this.widgetDatas = widgetDatas;
        this.isPrepaid = isPrepaid;
        mobileNumbers.set(position, expandedPair);
        notifyItemChanged(position);

    }

    public interface ClickListener {
        void onItemClick(int position);

        void onServicePlanClicked(int position, String id);
    }

    /**
     * Assigns the static field, so it replaces the listener for every instance of this adapter.
     */
    void setOnItemClickListener(ClickListener clickListener) {
        TelekomWidgetSmallAdapter.clickListener = clickListener;
    }


}
