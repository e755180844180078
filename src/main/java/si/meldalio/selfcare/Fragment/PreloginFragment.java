/*
 * Shows the pre-login landing screen: styled texts plus four tappable controls routed through one
 * onClick. Login swaps this fragment for LoginFragment in content_frame. Register asks for
 * confirmation before passing the registration address to Common.openBrowser. The other two
 * controls pass their addresses to it directly. The context used for fonts, dialogs and the
 * connectivity check is held only between onAttach and onDetach.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.R;

public class PreloginFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach. onCreateView, onStart and the register dialog rely
     * on it being non-null, which holds while the fragment is attached.
     */
    private Context mContext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_prelogin, container, false);
        TextView tv_preloginTitle1 = v.findViewById(R.id.tv_preloginTitle1);
        TextView tv_preloginTitle2 = v.findViewById(R.id.tv_preloginTitle2);
        Button btn_login = v.findViewById(R.id.btn_login);
        Button btn_register = v.findViewById(R.id.btn_register);
        TextView tv_prelogin_txt1 = v.findViewById(R.id.tv_prelogin_txt1);
        TextView tv_prelogin_txt2 = v.findViewById(R.id.tv_prelogin_txt2);
        TextView tv_prelogin_txt3 = v.findViewById(R.id.tv_prelogin_txt3);
        TextView tv_prelogin_txt4 = v.findViewById(R.id.tv_prelogin_txt4);
        TextView tv_prelogin_txt5 = v.findViewById(R.id.tv_prelogin_txt5);
        RelativeLayout btn_openYT = v.findViewById(R.id.btn_openYT);
        TextView tv_openYT_btnTxt = v.findViewById(R.id.tv_openYT_btnTxt);
        TextView tv_btnReadMoreAbotuTS = v.findViewById(R.id.tv_btnReadMoreAbotuTS);

        // Three faces from assets are applied. The first goes to the titles, both buttons, the
        // first text and the read-more link, and the third to the remaining texts. The second is
        // used only for the video button label.
        Typeface myFont1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/Geogtq-Rg.otf");
        Typeface myFont2 = Typeface.createFromAsset(mContext.getAssets(), "fonts/Geogtq-Md.otf");
        Typeface myFont3 = Typeface.createFromAsset(mContext.getAssets(), "fonts/Geogtq-Sb.otf");

        tv_preloginTitle1.setTypeface(myFont1);
        tv_preloginTitle2.setTypeface(myFont1);
        btn_login.setTypeface(myFont1);
        btn_register.setTypeface(myFont1);
        tv_prelogin_txt1.setTypeface(myFont1);
        tv_prelogin_txt2.setTypeface(myFont3);
        tv_prelogin_txt3.setTypeface(myFont3);
        tv_prelogin_txt4.setTypeface(myFont3);
        tv_prelogin_txt5.setTypeface(myFont3);
        tv_openYT_btnTxt.setTypeface(myFont2);
        tv_btnReadMoreAbotuTS.setTypeface(myFont1);


        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_openYT.setOnClickListener(this);
        tv_btnReadMoreAbotuTS.setOnClickListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This only warns; the screen stays usable offline.
        if (!Common.isConnected(mContext)) {
            Common.showAlert(mContext);
        }
    }


    @Override
    public void onClick(View view) {

        // One listener serves all four controls, dispatched by view ID; a click from any other
        // view does nothing.
        switch (view.getId()) {
            case R.id.btn_login: {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                LoginFragment newFragment = new LoginFragment();

                // Back from login returns to this screen through LoginFragment's IOnBackPressed.
                transaction.replace(R.id.content_frame, newFragment);
                // Committed without addToBackStack, so the fragment manager keeps no back-stack
                // entry for this screen.
                transaction.commit();
                break;
            }

            case R.id.btn_register:

                // Registration happens outside the app. The address is opened only from the
                // positive button; the negative one just logs.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                alertDialogBuilder.setMessage("Za registracijo novega uporabnika boste preusmerjeni na portal Moj Primer.\nS tem si boste omogočili upravljanje s svojimi razmerji pri podjetju Primer.");
                alertDialogBuilder.setPositiveButton("NADALJUJ",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Common.openBrowser(getActivity(), "https://portal.example/eu/Profile/Registration/Index");
                            }
                        });

                alertDialogBuilder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Common.log("finish:)");
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                break;

            // The video and read-more controls open their pages at once, with no confirmation.
            case R.id.btn_openYT:
                Common.openBrowser(getActivity(), "https://youtu.be/resf0LocgVg");
                break;
            case R.id.tv_btnReadMoreAbotuTS:
                Common.openBrowser(getActivity(), "http://www.portal.example/about/why-portal");
                break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
