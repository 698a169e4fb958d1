/*
 * Finds the cab nearest to a given position and packages it with its distance. findClosestCab
 * scans the list once, measuring each cab with Android's Location.distanceTo, and
 * getClosestTaxiInfo then measures the winner again to fill a ClosestCabInfo. An empty list yields
 * an info object with no cab and a distance of zero.
 */
package pe.alvavex.cabs;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import pe.alvavex.entity.SingleCabLocation;
import pe.alvavex.utils.GeoPointToLocation;

public class ClosestCabInfoProvider {

	public ClosestCabInfo getClosestTaxiInfo(LatLng myLocation,
			List<SingleCabLocation> cabLocations) {
		ClosestCabInfo closestCabInfo = new ClosestCabInfo();
		SingleCabLocation closestTaxi = findClosestCab(myLocation, cabLocations);
		if (closestTaxi != null) {
			Location mine = GeoPointToLocation.getFromGeoPoint(myLocation);
			Location closestCab = GeoPointToLocation.getFromGeoPoint(closestTaxi.getLatLng());
			closestCabInfo.setCabLocation(closestTaxi);
			closestCabInfo.setDistanceInMeters(mine.distanceTo(closestCab));
		}
		return closestCabInfo;
	}

	/**
	 * Keeps the first cab with the strictly smallest distance, so ties go to the earlier cab.
	 * Starting from Float.MAX_VALUE lets the first finite distance replace the initial null.
	 */
	private SingleCabLocation findClosestCab(LatLng myLocation,	List<SingleCabLocation> cabLocations) {
		SingleCabLocation closest = null;
		int index = 0;
		float smallestDistance = Float.MAX_VALUE;
		Location mine = new Location("A");
		mine.setLatitude(myLocation.latitude);
		mine.setLongitude(myLocation.longitude);

		for (SingleCabLocation singleCabLocation : cabLocations) {
			index++;
			LatLng cabLocation = singleCabLocation.getLatLng();
			// The provider strings only label the Location objects; distanceTo works from latitude
			// and longitude alone.
			Location cab = new Location("B" + index);
			cab.setLatitude(cabLocation.latitude);
			cab.setLongitude(cabLocation.longitude);
			float distance = mine.distanceTo(cab);
			if (distance < smallestDistance) {
				smallestDistance = distance;
				closest = singleCabLocation;
			}
		}
		return closest;
	}

}
