// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which no
// registry serves: hands every push intent it gets (REGISTRATION, RECEIVE) to the app's push service,
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// No wake lock, unlike the library.
		context.startService(GCMRegistrar.toService(context, new Intent(intent)));
	}
}
