/*
 * First guide page inside GuideActivity. It fills the shared guide layout with the hunt's
 * introduction and a "NAPREJ" button that moves the host's pager to the next page.
 */
package guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import si.meldalio.selfcare.Activity.GuideActivity;
import si.meldalio.selfcare.R;

/** First guide page: what the hunt is. */
public class GuidePageOneFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
        ((TextView) view.findViewById(R.id.tvGuideText)).setText("Po vsej Sloveniji smo skrili gigaspote. "
                + "Poišči jih na zemljevidu in osvoji gigabajte, ki ostanejo tvoji za vedno.");
        Button next = view.findViewById(R.id.btnGuideNext);
        next.setText("NAPREJ");
        // Index 1 is the second page. Pages count from zero, so page two moves to 2 and page three
        // to 3. The host must be a GuideActivity.
        next.setOnClickListener(v -> ((GuideActivity) getActivity()).setCurrentPage(1, true));
        return view;
    }
}
