/*
 * Thanks popup that always leads to DestinationActivity, whether the user taps OK or closes the
 * popup through the parent's closePopup.
 */
package pe.alvavex.ommm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PopupThanksFeedbackActivity extends PopupScreenActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnOne.setOnClickListener(okClick);
    }

    @Override
    public void closePopup(){
        // Runs the parent's close handling first, then opens DestinationActivity.
        super.closePopup();
        Intent i = new Intent(this, DestinationActivity.class);
        startActivity(i);
    }
	private View.OnClickListener okClick = new View.OnClickListener(){
        public void onClick(View v){
            Intent i = new Intent(PopupThanksFeedbackActivity.this, DestinationActivity.class);
            startActivity(i);
		    finish();
    	}
    };
}
