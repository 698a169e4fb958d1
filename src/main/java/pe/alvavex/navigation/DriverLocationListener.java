/*
 * Callback that receives a new coordinate together with a long value named position.
 */
package pe.alvavex.navigation;

import com.google.android.gms.maps.model.LatLng;

public interface DriverLocationListener {

	public void onNewCurrentLocation(LatLng geoPoint, long position);

}
