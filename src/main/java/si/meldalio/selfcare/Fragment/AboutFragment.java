/*
 * Builds an informational screen. onCreateView inflates the layout, sets fonts on its texts, wires
 * the tutorial row to the hosting activity, shows the installed version name and logs an analytics
 * event. All of this happens in onCreateView, so the event is logged again every time the view is
 * recreated.
 */
package si.meldalio.selfcare.Fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import si.meldalio.selfcare.Activity.MainActivity;
import si.meldalio.selfcare.Interfaces.IOnBackPressed;
import si.meldalio.selfcare.R;

public class AboutFragment extends Fragment implements IOnBackPressed {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView tvAboutInfo1 = view.findViewById(R.id.tv_about_1);
        TextView tvAboutInfo2 = view.findViewById(R.id.tv_about_2);
        TextView tvAboutInfo3 = view.findViewById(R.id.tv_about_3);
        TextView tvAboutInfo4 = view.findViewById(R.id.tv_about_4);
        TextView tvAboutInfo5 = view.findViewById(R.id.tv_about_5);
        TextView tvAboutInfo6 = view.findViewById(R.id.tv_about_6);
        TextView tvAboutInfo7 = view.findViewById(R.id.tv_about_7);
        TextView tvAboutInfo8 = view.findViewById(R.id.tv_about_8);
        TextView tvAppVersion = view.findViewById(R.id.tv_about_version);
        RelativeLayout btnTutorial = view.findViewById(R.id.btn_show_intro);
        TextView tvTutorial = view.findViewById(R.id.tv_show_intro_btn);

        // getActivity() is used without a null check here and below, relying on the fragment being
        // attached while its view is created.
        Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Rg.otf");

        tvAboutInfo1.setTypeface(customFont);
        tvAboutInfo2.setTypeface(customFont);
        tvAboutInfo3.setTypeface(customFont);
        tvAboutInfo4.setTypeface(customFont);
        tvAboutInfo5.setTypeface(customFont);
        tvAboutInfo6.setTypeface(customFont);
        tvAboutInfo7.setTypeface(customFont);
        tvAboutInfo8.setTypeface(customFont);
        tvAppVersion.setTypeface(customFont);

        Typeface customFont2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");
        tvTutorial.setTypeface(customFont2);

        btnTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host activity to be MainActivity; any other host throws
                // ClassCastException on tap.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.showTutorial(true);
            }
        });


        // The lookup is for this app's own package name. The catch only prints the trace, and
        // packageInfo is read right after.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = packageInfo.versionName;

        // versionName is null when the build declares none, and the text view then keeps its
        // layout text. For example, a version of 2.3 would show as "Verzija aplikacije: 2.3".
        if (version != null) {
            tvAppVersion.setText(String.format("Verzija aplikacije: %s", version));
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        // The bundle carries one key, named like the event, with an empty value.
        bundle.putString("O_aplikaciji", "");
        mFirebaseAnalytics.logEvent("O_aplikaciji", bundle);

        return view;
    }


    /**
     * Always returns true and changes nothing, so the fragment takes no action of its own on back.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
