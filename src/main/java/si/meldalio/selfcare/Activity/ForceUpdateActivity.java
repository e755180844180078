/*
 * Shows a blocking update screen whose only action sends the user to the app's store page; its
 * title uses the semibold font and the rest the regular one.
 */
package si.meldalio.selfcare.Activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import si.meldalio.selfcare.Helper.Common;
import si.meldalio.selfcare.R;

public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);

        Typeface tRegular = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Rg.otf");
        Typeface tBold = Typeface.createFromAsset(getAssets(), "fonts/Geogtq-Sb.otf");
        TextView title = findViewById(R.id.title);
        title.setTypeface(tBold);

        TextView textOne = findViewById(R.id.textOne);
        TextView textTwo = findViewById(R.id.textTwo);
        Button btn = findViewById(R.id.btnUpdate);

        textOne.setTypeface(tRegular);
        textTwo.setTypeface(tRegular);
        btn.setTypeface(tRegular);

        // The button opens the store listing in a browser, and the screen stays in place after the
        // click.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.openBrowser(ForceUpdateActivity.this, "https://play.google.com/store/apps/details?id=si.meldalio.selfcare");
            }
        });
    }
}
