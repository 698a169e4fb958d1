// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no
// registry serves: an IntentService that turns push intents into callbacks. REGISTRATION with
// registration_id -> onRegistered (the id is stored), with unregistered -> onUnregistered, with
// error -> onError; RECEIVE -> onMessage. onHandleIntent is public so a test can hand it an intent.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + TextUtils.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (regId != null) {
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			} else if (error != null) {
				onError(this, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			// Every RECEIVE goes to onMessage; the library sends message_type deleted_messages to
			// onDeletedMessages instead.
			onMessage(this, intent);
		} else {
			Log.w(TAG, "Unknown push intent: " + action);
		}
	}
}
