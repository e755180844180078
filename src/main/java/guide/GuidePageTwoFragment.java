/*
 * Second guide page inside GuideActivity. It fills the shared guide layout with the hint text and
 * a "NAPREJ" button that moves the host's pager on.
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

/** Second guide page: the hint near a gigaspot. */
public class GuidePageTwoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
        ((TextView) view.findViewById(R.id.tvGuideText)).setText("Ko prideš dovolj blizu gigaspota, "
                + "se ti prikaže namig, kje točno je skrit.");
        Button next = view.findViewById(R.id.btnGuideNext);
        next.setText("NAPREJ");
        // Index 2 is the third page, the NFC claim, since pages count from zero. The host must be
        // a GuideActivity, or the click throws ClassCastException.
        next.setOnClickListener(v -> ((GuideActivity) getActivity()).setCurrentPage(2, true));
        return view;
    }
}
