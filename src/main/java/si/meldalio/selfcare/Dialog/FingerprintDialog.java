/*
 * Builds a fingerprint prompt from a fixed layout, with fonts applied once in the constructor. The
 * back key and outside touches cannot dismiss it. The title, description, message, header and
 * button methods return the dialog itself, so calls can be chained before show(). Each method
 * looks its view up again by id and does nothing if the layout lacks it. The button actions run
 * from click listeners that never dismiss the dialog, so a caller's action must close it.
 * showFingerprintError and showFingerprintSuccess then update the same message line as a scan
 * fails or passes.
 */
package si.meldalio.selfcare.Dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.concurrent.Callable;

import si.meldalio.selfcare.R;

public class FingerprintDialog extends AppCompatDialog {

    public FingerprintDialog(Context context) {
        super(context);

        // Create layout
        setContentView(R.layout.dialog_fingerprint);

        // The first typeface goes to the title and both buttons, the second to the description and
        // message. Both are read from the app's assets on every construction.
        Typeface customFont1 = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Sb.otf");
        Typeface customFont2 = Typeface.createFromAsset(context.getAssets(), "fonts/Geogtq-Rg.otf");

        TextView tvTitle = findViewById(R.id.dialog_fingerprint_title);
        TextView tvDesc = findViewById(R.id.dialog_fingerprint_description);
        TextView tvMsg = findViewById(R.id.dialog_fingerprint_message);
        Button btnPos = findViewById(R.id.dialog_fingerprint_ok);
        Button btnCancel = findViewById(R.id.dialog_fingerprint_cancel);

        // Each view is null-checked, so a layout without one of these ids is skipped instead of
        // throwing.
        if (tvTitle != null)
            tvTitle.setTypeface(customFont1);

        if (tvDesc != null)
            tvDesc.setTypeface(customFont2);

        if (tvMsg != null)
            tvMsg.setTypeface(customFont2);

        if (btnPos != null)
            btnPos.setTypeface(customFont1);

        if (btnCancel != null)
            btnCancel.setTypeface(customFont1);

        // With cancelable off, only code can close the dialog, typically a button action that
        // calls dismiss().
        setCancelable(false);
    }

    public FingerprintDialog enableHeader() {
        ImageView iv = findViewById(R.id.dialog_fingerprint_header);

        if (iv != null)
            iv.setVisibility(View.VISIBLE);

        return this;
    }

    public FingerprintDialog title(int resId) {
        TextView tv = findViewById(R.id.dialog_fingerprint_title);

        if (tv != null)
            tv.setText(resId);

        return this;
    }

    /**
     * The container is revealed and the text set only when both views exist; if either is missing,
     * neither changes. This is the only method that makes the message container visible.
     */
    public FingerprintDialog message(int resId) {
        TextView tvMsg = findViewById(R.id.dialog_fingerprint_message);
        LinearLayout tvLayout = findViewById(R.id.dialog_fingerprint_layout);
        if(tvMsg != null && tvLayout != null) {
            tvLayout.setVisibility(View.VISIBLE);
            tvMsg.setText(resId);
        }

        return this;
    }

    public FingerprintDialog description(int resId) {
        TextView tv = findViewById(R.id.dialog_fingerprint_description);

        if (tv != null)
            tv.setText(resId);

        return this;
    }

    /**
     * The cancel button stays hidden until an action is attached. Any exception from the action is
     * caught and printed, including a NullPointerException from a null action, so the click then
     * leaves the dialog as it is.
     */
    public FingerprintDialog onCancel(final Callable<Void> action) {
        Button btnCancel = findViewById(R.id.dialog_fingerprint_cancel);
        if (btnCancel != null) {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        action.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return this;
    }

    /**
     * Follows the same pattern as onCancel, and also sets the button label from the given string
     * resource.
     */
    public FingerprintDialog onPositive(int resId, final Callable<Void> action) {
        Button btnOk = findViewById(R.id.dialog_fingerprint_ok);
        if (btnOk != null) {
            btnOk.setText(resId);
            btnOk.setVisibility(View.VISIBLE);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        action.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return this;
    }

    /**
     * Does not change the container's visibility, so the red text is seen only if message()
     * revealed the container earlier.
     */
    public void showFingerprintError(CharSequence text) {
        String red = "#FF0000";
        int color = Color.parseColor(red);
        TextView tvMsg = findViewById(R.id.dialog_fingerprint_message);

        if (tvMsg != null) {
            tvMsg.setText(text);
            tvMsg.setTextColor(color);
        }

        // Slides the message container between 10 px left and 10 px right of its place. Each pass
        // takes 50 ms, and REVERSE with 5 repeats gives 6 alternating passes, about 300 ms, ending
        // back at its layout position.
        TranslateAnimation shake = new TranslateAnimation(-10, 10, 0, 0);
        shake.setDuration(50);
        shake.setRepeatMode(TranslateAnimation.REVERSE);
        shake.setRepeatCount(5);

        LinearLayout tvLayout = findViewById(R.id.dialog_fingerprint_layout);
        if(tvLayout != null) {
            tvLayout.startAnimation(shake);
        }
    }

    public void showFingerprintSuccess(String text) {
        String blue = "#009ee3";
        int color = Color.parseColor(blue);
        TextView tvMsg = findViewById(R.id.dialog_fingerprint_message);

        if (tvMsg != null) {
            tvMsg.setText(text);
            tvMsg.setTextColor(color);
        }

        // SRC_IN keeps the background drawable's shape and paints it fully in the blue. The icon
        // view must have a background. The tint stays afterwards, since showFingerprintError never
        // touches the icon.
        ImageView ivIcon = findViewById(R.id.dialog_fingerprint_img);

        if (ivIcon != null) {
            ivIcon.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }
}
