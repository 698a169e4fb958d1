/*
 * Turns the generic popup into a feedback prompt that relies on the button fields and
 * isTwoBtnRequired set by super.onCreate. In the two-button layout it offers a social page and a
 * store listing; in the one-button layout it moves to the phone-number popup. Both two-button
 * handlers and the overridden closePopup start DestinationActivity before finishing; the
 * one-button handler opens the phone popup instead.
 */
package pe.alvavex.ommm.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class PopupFeedbackActivity extends PopupScreenActivity {
	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent i = new Intent(PopupFeedbackActivity.this, DestinationActivity.class);
			startActivity(i);
			// getPackageInfo throws when the app package is not installed, so the catch falls back
			// to the web page. The same catch also covers a failure to open the app URI.
			try{
	        	getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000")));
	        	
	        }catch (Exception e) {
	            startActivity(new Intent(Intent.ACTION_VIEW, 
	                Uri.parse("https://www.facebook.com/ExamplePage")));
	        }
			finish();
		}
	};
	
	private View.OnClickListener facebookClick = onClickListener;
	
	private View.OnClickListener playClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			final Intent i = new Intent(PopupFeedbackActivity.this, DestinationActivity.class);
			startActivity(i);
			final String appPackageName = getPackageName();
			// Tries the store app's URI first. If no activity handles it,
			// ActivityNotFoundException leads to the same listing opened in a browser.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
			finish();
		}
	};
	
	private View.OnClickListener callClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goToPhonePopup();
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which fills these views and isTwoBtnRequired from the intent
		// extras. The listeners set here must match the button layout that the base class made
		// visible.
		tv_btn_left.setTextSize(14.0f);
		tv_btn_right.setTextSize(14.0f);
		tv_btn_one.setTextSize(14.0f);
		if(isTwoBtnRequired) {
			btnLeft.setOnClickListener(facebookClick);
			btnRight.setOnClickListener(playClick);
		} else {
			btnOne.setOnClickListener(callClick);
		}
	}
	
	@Override
	public void closePopup() {
		super.closePopup();
		final Intent i = new Intent(PopupFeedbackActivity.this, DestinationActivity.class);
		startActivity(i);
	}
	
	private void goToPhonePopup() {
		final Intent i = new Intent(PopupFeedbackActivity.this, PopupPhoneFeedbackActivity.class);
		startActivity(i);
	}
}
