// Stand-in for the AppDriver offer-wall Activity, which the code looks up by name
// (net.jalvaren.sdk.AppDriverActivity) and which cannot be had. It shows the extras it was started
// with; there is no offer wall behind it.
package net.adways.appdriver.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in offer wall: shows MEDIA_ID and IDENTIFIER.
 */
public class AppDriverPromotionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("AppDriver offer wall " + getIntent().getIntExtra("MEDIA_ID", 0) + " "
                + getIntent().getStringExtra("IDENTIFIER"));
        setContentView(text);
    }
}
