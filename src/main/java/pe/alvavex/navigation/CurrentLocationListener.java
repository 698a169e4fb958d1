/*
 * Callback that receives each new position of the device as a latitude and longitude pair.
 */
package pe.alvavex.navigation;

import com.google.android.gms.maps.model.LatLng;

public interface CurrentLocationListener {
	public void onNewCurrentLocation(LatLng geoPoint);
}
