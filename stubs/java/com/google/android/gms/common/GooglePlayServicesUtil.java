// Stand-in for Google Play services GooglePlayServicesUtil (com.google.android.gms.common), which no
// registry serves. The services this build needs are the stand-ins beside this file, present in the
// app itself, so the check answers SUCCESS; no other status is known, so none is recoverable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the library checks the installed Play services.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** A plain dialog naming the status; cancelling it calls the listener. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		return new AlertDialog.Builder(activity)
				.setMessage("Play services are not available (status " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}
