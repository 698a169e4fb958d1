/*
 * Shows the referral history tab under a two-section header whose first section leads back to the
 * referral form. Unlike the other history screen, it hands headerClickListener, section index 1
 * and two false flags straight to initialize.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.refer_history_2)
public class ReferHistoryActivity extends BaseCustomerActivity {

    @InjectView(R.id.header) private HeaderWidget headerWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerWidget.initialize(this, "double_mode", false,
                new ArrayList<String>(Arrays.asList(getResources().getString(R.string.refer_driver_title),getResources().getString(R.string.refer_history_title))),
                new int[] {R.drawable.iv_header_refer_driver, R.drawable.iv_header_refer_history},
                headerClickListener,1,false,false);

    }

    HeaderWidget.HeaderTextClickedListener headerClickListener = new HeaderWidget.HeaderTextClickedListener() {

        @Override
        public void onClicked(int index) {
            // Index 0 opens the form and finishes this screen so the tabs swap; index 1 is this
            // tab and only logs.
            if (index == 0) {
                Log.d("ReferHistory: ","Index 0");
                Intent i = new Intent(ReferHistoryActivity.this, ReferDriverActivity.class);
                startActivity(i);
                finish();
            } else {
                Log.d("ReferHistory: ","Index 1");
            }
        }
    };

    /**
     * Launcher that takes any Context.
     */
    public static void start(Context parentContext){
        final Intent intent = new Intent(parentContext, ReferHistoryActivity.class);
        parentContext.startActivity(intent);
    }

    /**
     * Opens the form without finishing, so back returns to this history screen.
     */
    public void startNewRefer(View view){
        final Intent intent = new Intent(ReferHistoryActivity.this, ReferDriverActivity.class);
        startActivity(intent);
    }
    /**
     * Closes with a left-in/right-out transition instead of the default animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
