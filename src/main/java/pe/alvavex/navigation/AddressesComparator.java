/*
 * Orders addresses by closeness to a fixed point. Closeness is the sum of the absolute latitude
 * and longitude differences, not true geographic distance.
 */
package pe.alvavex.navigation;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class AddressesComparator implements Comparator<Address> {
	private LatLng fromLocation;

	public AddressesComparator(LatLng myLocation) {
		fromLocation = myLocation;
	}

	// Obtener el más cercano a la posición actual
	public int compare(Address o1, Address o2) {
		double latitude = fromLocation.latitude;
		double longitude = fromLocation.longitude;
		// Example: from (0,0), an address at (1,2) scores 3 and one at (2,2) scores 4, so res is
		// -1 and the first sorts ahead.
		double res = Math.abs(o1.getLatitude() - latitude) + Math.abs(o1.getLongitude() - longitude)
				- Math.abs(o2.getLatitude() - latitude) - Math.abs(o2.getLongitude() - longitude);
		return res < 0 ? -1 : (res > 0 ? 1 : 0);
	}

}
