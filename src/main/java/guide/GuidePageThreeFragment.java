package guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import si.meldalio.selfcare.Activity.CollectGBActivity;
import si.meldalio.selfcare.Activity.GuideActivity;
import si.meldalio.selfcare.R;

/** Third guide page: the claim by NFC. The last page while GPS is on; otherwise the location page follows. */
public class GuidePageThreeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_page, container, false);
        ((TextView) view.findViewById(R.id.tvGuideText)).setText("Vključi NFC in mobitel približaj gigaspotu. "
                + "Gigabajti so tvoji!");
        final GuideActivity guide = (GuideActivity) getActivity();
        Button next = view.findViewById(R.id.btnGuideNext);
        if (guide.getGpsState() > 3) {
            next.setText("NAPREJ");
            next.setOnClickListener(v -> guide.setCurrentPage(3, true));
        } else {
            next.setText("ZAČNI");
            next.setOnClickListener(v -> start(guide));
        }
        return view;
    }

    /** Leaves the guide for the map: back to it when the guide came from there, else a new one. */
    static void start(GuideActivity guide) {
        if (!guide.isFromMap()) {
            Intent i = new Intent(guide, CollectGBActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            guide.startActivity(i);
        }
        guide.finish();
    }
}
