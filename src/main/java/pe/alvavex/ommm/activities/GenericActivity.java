package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A notification's title and message in the generic popup, with one button that closes it.
 */
public class GenericActivity extends GenericPopup {

	public static final String MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are rewritten before super.onCreate, which reads them to build the popup.
		getIntent().putExtra(MESS, getIntent().getStringExtra(MESSAGE));
		getIntent().putExtra(BTN_YES, true);
		super.onCreate(savedInstanceState);
	}

	public static void start(Context context, String title, String message) {
		Intent intent = new Intent(context, GenericActivity.class);
		intent.putExtra(TITLE, title);
		intent.putExtra(MESSAGE, message);
		context.startActivity(intent);
	}
}
