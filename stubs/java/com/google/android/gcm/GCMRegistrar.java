// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry
// serves. There is no push server here: register() makes a registration id itself (random, UUID
// based), keeps it in this stand-in's SharedPreferences and delivers it to the app's push service
// (<package>.GCMIntentService) in a com.google.android.c2dm.intent.REGISTRATION intent with extra
// registration_id; unregister() forgets the id and delivers a REGISTRATION intent with extra
// unregistered (carrying the id given up). Messages come in as RECEIVE intents sent to
// GCMBroadcastReceiver (or handed to the service), as the platform's broadcast would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Push needs API level 8 or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app must declare a receiver for both push actions in its own category. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			Intent intent = new Intent(action).addCategory(packageName).setPackage(packageName);
			if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action + " in category " + packageName);
			}
		}
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		// No app-version check; the library returns "" after an app upgrade.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// No server: the id is made here and stored before the service hears of it; the library's
		// id comes back later from Google.
		String regId = "APA91-" + UUID.randomUUID().toString();
		Log.v(TAG, "Registering for senders " + java.util.Arrays.toString(senderIds));
		setRegistrationId(context, regId);
		context.startService(toService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId)));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		context.startService(toService(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId)));
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** The intent addressed to the app's push service, <package>.GCMIntentService. */
	static Intent toService(Context context, Intent intent) {
		return intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
