/*
 * Reuses the generic popup's layout and extras, but rebinds the two-button yes so it broadcasts
 * the LOGOUT_MENU action and closes instead of returning a result.
 */
package pe.alvavex.ommm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import pe.alvavex.ommm.R;

public class LogoutPopup extends GenericPopup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        

        // Runs after super.onCreate, which inflated the layout and attached the base listener that
        // this replaces.
        RelativeLayout twoButtonYes = (RelativeLayout) findViewById(R.id.btn_yes);
        twoButtonYes.setOnClickListener(yesPopupClick);
		
	}
	
    private OnClickListener yesPopupClick = new OnClickListener() {
       public void onClick(View v) { 
           
    	   //Queremos desloguearnos
    	   Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
		   sendBroadcast(broadcastIntent);
           finish();
           overridePendingTransition(R.anim.top_in, R.anim.bottom_out); }
       };

}
