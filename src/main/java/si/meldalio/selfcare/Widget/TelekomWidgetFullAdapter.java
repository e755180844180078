/*
 * Shows a list of mobile number strings in a RecyclerView, each run through Utils.formatNumber
 * into a row inflated from widget_element_number. A tap on a row is passed to the ClickListener
 * registered with setOnItemClickListener, along with the row's adapter position and view, so the
 * caller can look up the number in its own list.
 */
package si.meldalio.selfcare.Widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import si.meldalio.selfcare.Helper.Utils;
import si.meldalio.selfcare.R;

public class TelekomWidgetFullAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> mobileNumbers;

    /**
     * Keeps the caller's list reference rather than a copy, so the activity's click callback and
     * the rows index the same list.
     */
    TelekomWidgetFullAdapter(ArrayList<String> mobileNumbers){
        this.mobileNumbers = mobileNumbers;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View view = inflater.inflate(R.layout.widget_element_number, parent, false);
        return new NumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String number = mobileNumbers.get(position);
        View iv = holder.itemView;
        TextView tv = iv.findViewById(R.id.w_element_number);
        tv.setText(Utils.formatNumber(number));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing on size().
        if(mobileNumbers == null){
            return 0;
        } else {
            return mobileNumbers.size();
        }
    }

    public interface ClickListener{
        void onItemClick(int position, View v);
    }

    private ClickListener clickListener;

    private class NumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private NumberViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, so a tap anywhere on it is reported.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in the adapter, which the caller
            // uses as an index into the same list.
            clickListener.onItemClick(getAdapterPosition(), v);
        }
    }

    public void setOnItemClickListener(ClickListener clickListener){
        this.clickListener = clickListener;
    }
}
