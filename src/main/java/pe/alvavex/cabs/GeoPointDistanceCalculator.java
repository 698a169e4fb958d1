/*
 * Computes the distance in meters between two map coordinates with Android's Location.distanceTo,
 * served as one shared injected instance.
 */
package pe.alvavex.cabs;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Singleton;

import pe.alvavex.utils.GeoPointToLocation;

@Singleton
public class GeoPointDistanceCalculator {


    public int getDistanceInMeters(LatLng origin, LatLng destination) {
        Location first = GeoPointToLocation.getFromGeoPoint(origin);
        Location second = GeoPointToLocation.getFromGeoPoint(destination);
        // The cast drops the fraction; e.g. 152.9 m becomes 152.
        int distance = (int) first.distanceTo(second);
        return distance;
    }
}
