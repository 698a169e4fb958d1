package pe.alvavex.navigation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's position from the platform LocationManager (GPS and network providers). Location
 * updates run only while at least one CurrentLocationListener is registered; every new fix is
 * passed to all of them. Listeners are called on the main thread.
 */
@Singleton
public class MyLocationProvider {

	private static final String TAG = "MyLocationProvider";
	/**
	 * Updates come at least 5 s apart and after at least 10 m of movement.
	 */
	private static final long MIN_TIME_MS = 5000;
	private static final float MIN_DISTANCE_M = 10;

	private final LocationManager locationManager;
	private final List<CurrentLocationListener> listeners = new ArrayList<CurrentLocationListener>();
	private Location lastLocation;

	private final LocationListener platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Kept so getLastLocation can prefer it when it is newer than the providers' cached
			// fixes.
			lastLocation = location;
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			// A copy, so a listener may remove itself while being told.
			for (CurrentLocationListener listener : new ArrayList<CurrentLocationListener>(listeners)) {
				listener.onNewCurrentLocation(latLng);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Inject
	public MyLocationProvider(Application application) {
		locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The latest fix seen, else the newest one the GPS or network provider still knows; null when
	 * there is none.
	 */
	public LatLng getLastLocation() {
		Location best = lastLocation;
		// Fixes are compared by time only, so the newest one wins even if another is more
		// accurate.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (best == null || known.getTime() > best.getTime())) {
					best = known;
				}
			} catch (SecurityException e) {
				Log.w(TAG, "No location permission", e);
			} catch (IllegalArgumentException e) {
				// This device has no such provider.
			}
		}
		return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
	}

	public boolean isNetworkEnabled() {
		return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGpsEnabled() {
		return isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean isProviderEnabled(String provider) {
		try {
			return locationManager.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Opens the system's location settings so the user can switch providers on.
	 */
	public void enableLocationSettings(Activity activity) {
		// Started from the activity, so the settings screen joins its task and Back returns to it.
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public void addLocationListener(CurrentLocationListener listener) {
		// Adding the same listener twice is ignored, so one remove undoes it.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		// Updates start only with the first listener; later listeners share the running updates.
		if (listeners.size() == 1) {
			requestUpdates();
		}
	}

	public void removeLocationListener(CurrentLocationListener listener) {
		// Updates stop when the last listener leaves; removing a listener that was never added
		// does nothing.
		if (listeners.remove(listener) && listeners.isEmpty()) {
			locationManager.removeUpdates(platformListener);
		}
	}

	private void requestUpdates() {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// A provider the device does not have is skipped, since requesting it would throw.
			if (!locationManager.getAllProviders().contains(provider)) {
				continue;
			}
			try {
				// Callbacks run on the main looper, whatever thread asked.
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, platformListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// Without permission for one provider, the other one is still tried.
				Log.w(TAG, "No location permission for " + provider, e);
			}
		}
	}

}
