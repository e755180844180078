/*
 * Shows the support contacts and four report and reclamation actions. The email and phone fields
 * start with general values. onCreateView switches them to business values when
 * AccountHelper.getBusiness is true, before they are shown. onClick reads the same fields, so the
 * dialer and the mail app get what the screen displays. Seven rows send their taps to onClick,
 * which branches on the view id. An in-layout alert overlay, alertLayout, is shown to logged-out
 * users by the report actions. Its OK button or a tap on its outer area hides it. Each view
 * creation also logs one analytics event.
 */
package si.meldalio.selfcare.Fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import si.meldalio.selfcare.Activity.ErrorHistoryActivity;
import si.meldalio.selfcare.Activity.ReclamationHistoryActivity;
import si.meldalio.selfcare.Activity.ReportErrorActivity;
import si.meldalio.selfcare.Activity.ReportReclamationActivity;
import si.meldalio.selfcare.Helper.AccountHelper;
import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.R;

public class ContactsFragment extends Fragment implements View.OnClickListener {

    /**
     * These are the defaults for the contact that is displayed, dialed and emailed. onCreateView
     * swaps both fields to the business values for a business account. Nothing sets them back on
     * this instance.
     */
    String phoneNumber = "000 00 01";
    String email = "info@support.example";
    /**
     * Kept as a field because the click listeners and onClick show or hide this overlay after
     * onCreateView returns.
     */
    LinearLayout alertLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        TextView tvIntroTitle = view.findViewById(R.id.intro_title_text);
        TextView tvIntro = view.findViewById(R.id.intro_text);
        Button btnOk = view.findViewById(R.id.popup_btn_ok_blue);
        alertLayout = view.findViewById(R.id.dialog_alert);

        TextView contactsTitle1 = view.findViewById(R.id.contactsTitle1);
        TextView contactsTitle2 = view.findViewById(R.id.contactsTitle2);
        TextView contactsTitle3 = view.findViewById(R.id.contactsTitle3);

        TextView tvInfoTel = view.findViewById(R.id.contacts_telInfo1);
        TextView tvInfoTelBtn = view.findViewById(R.id.btn_tv_telInfo1);
        LinearLayout btnInfoTel = view.findViewById(R.id.btn_telInfo1);

        TextView tvInfoEmail = view.findViewById(R.id.contacts_emailInfo);
        TextView tvInfoEmailBtn = view.findViewById(R.id.btn_tv_emailInfo);
        LinearLayout btnInfoEmail = view.findViewById(R.id.btn_emailInfo);

        TextView tvTechTel = view.findViewById(R.id.contacts_telHelp);
        TextView tvTechTelBtn = view.findViewById(R.id.btn_tv_telHelp);
        LinearLayout btnTechTel = view.findViewById(R.id.btn_telHelp);

        TextView tvReportError = view.findViewById(R.id.contacts_reportError);
        TextView tvReportErrorBtn = view.findViewById(R.id.btn_tv_reportError);
        LinearLayout btnReportError = view.findViewById(R.id.btn_reportError);

        TextView tvReportErrorDetails = view.findViewById(R.id.contacts_reportErrorView);
        TextView tvReportErrorDetailsBtn = view.findViewById(R.id.btn_tv_reportErrorView);
        LinearLayout btnReportErrorDetails = view.findViewById(R.id.btn_reportErrorView);

        TextView tvReportReclamation = view.findViewById(R.id.contacts_sendReclamation);
        TextView tvReportReclamationBtn = view.findViewById(R.id.btn_tv_sendReclamation);
        LinearLayout btnReportReclamation = view.findViewById(R.id.btn_sendReclamation);

        TextView tvReportReclamationDetails = view.findViewById(R.id.contacts_reviewReclamation);
        TextView tvReportReclamationDetailsBtn = view.findViewById(R.id.btn_tv_reviewReclamation);
        LinearLayout btnReportReclamationDetails = view.findViewById(R.id.btn_reviewReclamation);

        // Fonts are applied only while the fragment is attached; otherwise the views keep the
        // fonts from the layout.
        if (getActivity() != null) {
            Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Rg.otf");
            Typeface customFontBtn = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Geogtq-Md.otf");

            contactsTitle1.setTypeface(customFont);
            contactsTitle2.setTypeface(customFont);
            contactsTitle3.setTypeface(customFont);

            tvInfoTel.setTypeface(customFont);
            tvInfoTelBtn.setTypeface(customFontBtn);

            tvInfoEmail.setTypeface(customFont);
            tvInfoEmailBtn.setTypeface(customFontBtn);

            tvTechTel.setTypeface(customFont);
            tvTechTelBtn.setTypeface(customFontBtn);

            tvReportError.setTypeface(customFont);
            tvReportErrorBtn.setTypeface(customFontBtn);

            tvReportErrorDetails.setTypeface(customFont);
            tvReportErrorDetailsBtn.setTypeface(customFontBtn);

            tvReportReclamation.setTypeface(customFont);
            tvReportReclamationBtn.setTypeface(customFontBtn);

            tvReportReclamationDetails.setTypeface(customFont);
            tvReportReclamationDetailsBtn.setTypeface(customFontBtn);

            tvIntroTitle.setTypeface(customFontBtn);
            tvIntro.setTypeface(customFont);
            btnOk.setTypeface(customFont);
        }

        // All seven rows share this fragment as their listener, and onClick picks the action by
        // view id. A new row therefore needs both a listener here and a branch there.
        btnInfoTel.setOnClickListener(this);
        btnInfoEmail.setOnClickListener(this);
        btnTechTel.setOnClickListener(this);
        btnReportError.setOnClickListener(this);
        btnReportErrorDetails.setOnClickListener(this);
        btnReportReclamation.setOnClickListener(this);
        btnReportReclamationDetails.setOnClickListener(this);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the overlay. It comes back only when a logged-out user taps one of the
                // report actions.
                alertLayout.setVisibility(View.GONE);
            }
        });


        LinearLayout viewAlertLayout = view.findViewById(R.id.dialog_alert_view);
        // A tap on the overlay's outer area dismisses it.
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertLayout.setVisibility(View.GONE);
            }
        });
        // The inner box has its own listener, so a tap on it is consumed there and does not reach
        // the outer hide listener. Setting VISIBLE on an already visible overlay changes nothing,
        // so tapping inside keeps the overlay open.
        viewAlertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertLayout.setVisibility(View.VISIBLE);
            }
        });

        // Runs before the setText calls below, so the email and phone shown are the same ones
        // onClick later dials or addresses.
        if (AccountHelper.getBusiness(getActivity())) {
            email = "business@support.example";
            phoneNumber = "000 00 02";
        }

        tvInfoEmail.setText(email);
        tvInfoTel.setText(phoneNumber);

        // Logged each time this view is created, so coming back to the page can log it again.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("Kontakti_in_pomoč_Kontakti", "");
        mFirebaseAnalytics.logEvent("Kontakti_in_pomoč_Kontakti", bundle);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each branch matches one of the row ids wired in onCreateView; a view with any other id
        // does nothing.
        if (view.getId() == R.id.btn_telInfo1) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed. The number comes from the field, either the general
            // or the business one.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } else if (view.getId() == R.id.btn_emailInfo) {
            // Uri.fromParts builds the mailto URI from the email field and encodes the address.
            // ACTION_SENDTO with mailto matches only email apps, and the chooser is shown on each
            // tap.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", email, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } else if (view.getId() == R.id.btn_telHelp) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The technical help number is fixed and does not change for business accounts.
            intent.setData(Uri.parse("tel:000 00 03"));
            startActivity(intent);
        } else if (view.getId() == R.id.btn_reportError) {
            // The four report and reclamation rows share the same gate. Common.isConnected is checked
            // first and a false result shows Common.showAlert. Login is checked only after that,
            // and a logged-out user gets the overlay instead of the activity.
            if (!Common.isConnected(getActivity())) {
                Common.showAlert(getActivity());
            } else {
                if (AccountHelper.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getContext(), ReportErrorActivity.class);
                    getActivity().startActivity(intent);
                } else if (!AccountHelper.isLoggedIn(getActivity())) {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (view.getId() == R.id.btn_reportErrorView) {
            if (!Common.isConnected(getActivity())) {
                Common.showAlert(getActivity());
            } else {
                if (AccountHelper.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getContext(), ErrorHistoryActivity.class);
                    getActivity().startActivity(intent);
                } else if (!AccountHelper.isLoggedIn(getActivity())) {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (view.getId() == R.id.btn_sendReclamation) {
            if (!Common.isConnected(getActivity())) {
                Common.showAlert(getActivity());
            } else {
                if (AccountHelper.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getContext(), ReportReclamationActivity.class);
                    getActivity().startActivity(intent);
                } else if (!AccountHelper.isLoggedIn(getActivity())) {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }
        } else if (view.getId() == R.id.btn_reviewReclamation) {
            if (!Common.isConnected(getActivity())) {
                Common.showAlert(getActivity());
            } else {
                if (AccountHelper.isLoggedIn(getActivity())) {
                    Intent intent = new Intent(getContext(), ReclamationHistoryActivity.class);
                    getActivity().startActivity(intent);
                } else if (!AccountHelper.isLoggedIn(getActivity())) {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
