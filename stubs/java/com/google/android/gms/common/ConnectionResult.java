// Stand-in for Google Play services ConnectionResult (com.google.android.gms.common), which no
// registry serves: the status codes GooglePlayServicesUtil answers with.
package com.google.android.gms.common;

public final class ConnectionResult {

	/**
	 * Only SUCCESS is defined.
	 */
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
