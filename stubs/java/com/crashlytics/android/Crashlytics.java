// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a Fabric Kit whose
// logException writes the exception to the device log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logged exception", throwable);
	}
}
