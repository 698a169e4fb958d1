/*
 * Contract for a component that can move its map to given coordinates.
 */
package pe.alvavex.ommm.widgets;

import com.google.android.gms.maps.model.LatLng;

public interface MapContainer {

	void navigateTo(LatLng latLng);
	
}
