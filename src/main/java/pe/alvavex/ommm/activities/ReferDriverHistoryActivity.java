/*
 * Shows the referral history tab under a two-section header whose first section leads back to the
 * referral form. onCreate sets up the header without a listener, then passes section index 1 and
 * headerClickListener to setSectionActiveInDoubleMode.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.refer_history_2)
public class ReferDriverHistoryActivity extends BaseCustomerActivity {

    @InjectView(R.id.header) private HeaderWidget headerWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        headerWidget.initialize(this, "double_mode", false,
                new ArrayList<String>(Arrays.asList(getResources().getString(R.string.refer_driver_title),getResources().getString(R.string.refer_history_title))),
                new int[] {R.drawable.iv_header_refer_driver, R.drawable.iv_header_refer_history},
                null);

        headerWidget.setSectionActiveInDoubleMode(1,headerClickListener);
    }

    HeaderWidget.HeaderTextClickedListener headerClickListener = new HeaderWidget.HeaderTextClickedListener() {

        @Override
        public void onClicked(int index) {
            // Index 0 opens the form and finishes this screen so the two tabs swap; other indexes
            // do nothing.
            if (index == 0) {
                Intent i = new Intent(ReferDriverHistoryActivity.this, ReferDriverActivity.class);
                startActivity(i);
                finish();
            }
        }
    };

    /**
     * Launcher that takes any Context.
     */
    public static void start(Context parentContext){
        final Intent intent = new Intent(parentContext, ReferDriverHistoryActivity.class);
        parentContext.startActivity(intent);
    }

    /**
     * Opens the form without finishing, so back returns to this history screen.
     */
    public void startNewRefer(View view){
        final Intent intent = new Intent(ReferDriverHistoryActivity.this, ReferDriverActivity.class);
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
