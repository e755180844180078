/*
 * Fourth and last guide page inside GuideActivity. It fills the shared guide layout with the
 * location reminder and a "ZAČNI" button that leaves the guide through
 * GuidePageThreeFragment.start. That method starts CollectGBActivity unless the guide isFromMap,
 * and then finishes the guide.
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

/** Fourth guide page, shown only while GPS is off: location must be on before the hunt. */
public class GuidePageFourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
        ((TextView) view.findViewById(R.id.tvGuideText)).setText("Preden začneš, vključi lokacijo v nastavitvah mobitela.");
        Button next = view.findViewById(R.id.btnGuideNext);
        next.setText("ZAČNI");
        // The host must be a GuideActivity. The cast happens at click time, so any other host
        // throws ClassCastException there.
        next.setOnClickListener(v -> GuidePageThreeFragment.start((GuideActivity) getActivity()));
        return view;
    }
}
