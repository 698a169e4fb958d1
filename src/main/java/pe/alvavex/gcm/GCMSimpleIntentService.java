/*
 * Handles GCM registration callbacks by passing them to the injected PushRegistrar. A new
 * registration id is sent to the server. An unregister is forwarded only when GCMRegistrar marks
 * the device as registered on the server.
 */
package pe.alvavex.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

public abstract class GCMSimpleIntentService extends RoboGCMBaseIntentService {

	@Inject private PushRegistrar registrar;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMSimpleIntentService() {
		super(SENDER_ID);
	}

	@Override protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		registrar.registerOnServer(context, regId);
	}

	@Override protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
		// PushRegistrar sets this flag only after the server accepts a registration.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			registrar.unregisterOnServer(context, regId);
		} else {
			// This callback results from the unregister call made when
			// the registration to the server failed.
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

}
