package pe.alvavex.ommm.activities;

import android.os.Bundle;

import pe.alvavex.ommm.R;

/**
 * Asks the user to confirm the phone number before the verification SMS is sent: yes sets
 * result 1 (continue), no closes it.
 */
public class PopupPhoneValidation extends GenericPopup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fixed texts and both buttons go into the intent before super.onCreate reads it.
		getIntent().putExtra(TITLE, getString(R.string.popup_phone_validation_title));
		getIntent().putExtra(MESS, getString(R.string.popup_phone_validation_message));
		getIntent().putExtra(BTN_YES, true);
		getIntent().putExtra(BTN_NO, true);
		super.onCreate(savedInstanceState);
	}
}
