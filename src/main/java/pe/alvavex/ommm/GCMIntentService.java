/*
 * Routes each push message to the handler that the provider picks for its intent, and logs push
 * errors. A message with no matching handler is logged and dropped, and any exception a handler
 * throws is caught and logged, so it never leaves onMessage.
 */
package pe.alvavex.ommm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import pe.alvavex.gcm.GCMSimpleIntentService;
import pe.alvavex.ommm.gcm.GcmMessageHandler;
import pe.alvavex.ommm.gcm.GcmMessageHandlerProvider;

/**
 * The app's push service: each message goes to the handler chosen by its "action" extra.
 */
public class GCMIntentService extends GCMSimpleIntentService {

	@Inject
	private GcmMessageHandlerProvider handlerProvider;

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message: " + intent.getStringExtra("action"));
		GcmMessageHandler handler = handlerProvider.getHandlerForIntent(intent);
		if (handler == null) {
			Log.w(TAG, "No handler for push action " + intent.getStringExtra("action"));
			return;
		}
		try {
			handler.handleMessage(intent, context);
		} catch (Exception e) {
			Log.e(TAG, "Push message not handled", e);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

}
