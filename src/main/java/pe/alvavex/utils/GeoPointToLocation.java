/*
 * Copies a Maps LatLng's latitude and longitude into an android Location with an empty provider
 * name.
 */
package pe.alvavex.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoPointToLocation {

	public static Location getFromGeoPoint(LatLng geoPoint) {
		Location loc = new Location("");
		loc.setLatitude(geoPoint.latitude);
		loc.setLongitude(geoPoint.longitude);
		return loc;
	}
}
