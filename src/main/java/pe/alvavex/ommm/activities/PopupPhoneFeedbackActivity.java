package pe.alvavex.ommm.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import pe.alvavex.entity.Feedback;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.FeedbackChangedListener;
import pe.alvavex.ommm.api.FeedbackSaveToServerTaskApi;

/**
 * Collects a phone number in a small popup window. When OK is tapped with a non-empty entry, it
 * starts a background task with that number and an id read from the "feed" preferences, then
 * closes. The activity passes itself to the task as the FeedbackChangedListener; onFeedbackChanged
 * logs the phone it receives and opens the thanks popup.
 */
public class PopupPhoneFeedbackActivity extends BaseCustomerRoboActivity implements FeedbackChangedListener {

	private EditText et_phone;
	
	private View.OnClickListener closePopupClick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Only an exactly empty string is rejected, so input made only of spaces passes and is
			// sent.
			if (et_phone.getText().toString().equals(""))  {
				Toast.makeText(PopupPhoneFeedbackActivity.this, "Enter your phone first", Toast.LENGTH_SHORT).show();
			} else {
				updateServerFeedback();
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_phone);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(this.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		
		this.findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final RelativeLayout btn_ok;
		btn_ok = (RelativeLayout)this.findViewById(R.id.btn_ok_call);
		btn_ok.setOnClickListener(closePopupClick);
		et_phone = (EditText)findViewById(R.id.et_enter_phone);
	}
	
	private void updateServerFeedback() {
		// Reads "feed_id" from private preferences and falls back to an empty string when it was
		// never stored.
		String gcm_client_id = getSharedPreferences("feed", MODE_PRIVATE).getString("feed_id","");
		String phone = et_phone.getText().toString();
		// The other values are passed as 0.0f and empty strings, so only the id and the phone
		// carry data from this screen.
		new FeedbackSaveToServerTaskApi(this, 0.0f, "", "", gcm_client_id, phone, this).execute();
	}

	@Override
	public void onFeedbackChanged(Feedback feedback) {
		final String phone = feedback.getPhone();
		Log.d("FEED", "Phone: "+phone);
		goToThanksPopup();
	}
	
	private void goToThanksPopup() {
		// Builds a one-button popup with no message image. showPopUp therefore reads only the
		// title, the message, btnOneColor GREEN, the OK text and the check drawable, and never
		// reads the empty left and right values.
		PopupScreenActivity.summonPopUp(this, PopupThanksFeedbackActivity.class, false, 
				getResources().getString(R.string.popup_feed_thanks_title),
				getResources().getString(R.string.popup_feed_thanks_mess),
				false, 0, 
				"", "", PopupScreenActivity.GREEN, 
				0, 0, 0, 
				"", "",	getResources().getString(R.string.string_ok),
				0, 0, R.drawable.btn_detail_check);
	}
}
