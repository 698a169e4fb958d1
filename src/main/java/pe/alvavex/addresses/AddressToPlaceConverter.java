package pe.alvavex.addresses;

import android.location.Address;

import pe.alvavex.entity.Place;

/**
 * Turns a geocoder Address for the device's position into a Place: its street line as the
 * description, its coordinates, and its country and city as the user's current country and city.
 */
public class AddressToPlaceConverter {

	public Place addressToPlace(Address address) {
		StringBuilder description = new StringBuilder();
		// Line indexes run from 0 to getMaxAddressLineIndex inclusive; that index is -1 when there
		// are no lines, which leaves the description empty.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			String line = address.getAddressLine(i);
			// Blank lines are skipped so the joined text never shows ", , ".
			if (line == null || line.trim().length() == 0) {
				continue;
			}
			if (description.length() > 0) {
				description.append(", ");
			}
			description.append(line.trim());
		}

		Place place;
		// Without both coordinates the Place gets no MapCoordinates, so its coordinate getters
		// throw.
		if (address.hasLatitude() && address.hasLongitude()) {
			place = new Place(description.toString(), address.getLatitude(), address.getLongitude());
		} else {
			place = new Place();
			place.setDescription(description.toString());
		}

		place.setUserCurrentCountry(address.getCountryName());
		place.setUserCurrentCity(address.getLocality());
		return place;
	}

}
