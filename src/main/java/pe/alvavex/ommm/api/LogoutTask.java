/*
 * Logs out in the background. It reads the device's GCM registration id, unregisters the device
 * from GCM and then from the push server, and finally ends the server session through
 * LogoutManager.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.GcmRegistration;
import pe.alvavex.gcm.PushRegistrar;

public class LogoutTask extends DialogApiAsyncTask<LogoutResponse> {
	
	@Inject private LogoutManager logoutManager;
	@Inject private PushRegistrar pushRegistrar;
	
	public LogoutTask(Context context) {
		super(context);
	}

	@Override
	public LogoutResponse call() throws Exception {
		// The id must be read before GCMRegistrar.unregister runs, because the push server's
		// unregister call needs it.
		String regId = GCMRegistrar.getRegistrationId(context);
		GCMRegistrar.unregister(context);
		pushRegistrar.server.unregister(new GcmRegistration(regId));
		LogoutResponse response = logoutManager.logout();
		return response;
	}
}
