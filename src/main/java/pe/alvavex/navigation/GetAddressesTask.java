/*
 * Looks up a street address for a coordinate off the main thread and reports the result to a list
 * of listeners. call asks the platform geocoder for one result and falls back to a web lookup if
 * the geocoder throws. If nothing comes back, it retries once with the coordinate rounded to six
 * decimals. onSuccess turns the first address into a place stamped with the queried coordinate, or
 * reports that no address was found or that the lookup failed. The nested Runner keeps the latest
 * task and cancels it before starting another.
 */
package pe.alvavex.navigation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import pe.alvavex.addresses.AddressToPlaceConverter;
import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.Place;
import pe.alvavex.utils.GooglePlaces;

import roboguice.util.RoboAsyncTask;

public class GetAddressesTask extends RoboAsyncTask<List<Address>> {

	private Geocoder geocoder;
	private LatLng location;
	private List<CurrentPlaceListener> currentPlaceListeners;

	public GetAddressesTask(Context context, LatLng location, List<CurrentPlaceListener> currentPlaceListeners) {
		super(context);
		geocoder = new Geocoder(context);
		this.location = location;
		this.currentPlaceListeners = currentPlaceListeners;
	}

	/**
	 * Supplied by injection rather than by the constructor; onSuccess needs it whenever an address
	 * is found.
	 */
	@Inject
	private AddressToPlaceConverter addressToPlaceConverter;

	@Override
	public List<Address> call() throws Exception {

		List<Address> addresses = findAddress(location.latitude, location.longitude);

		// The retry runs only when the first lookup gives a null or empty result.
		if (addresses == null || addresses.size() == 0) {
			DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
			// A dot separator is forced so the text parses back with Double.parseDouble in any
			// locale; for example 12.34567891 formats as "12.345679".
			otherSymbols.setDecimalSeparator('.');
			DecimalFormat format_2Places = new DecimalFormat("0.000000", otherSymbols);
			System.out.println("UBICACION ACTUAL " + location.latitude + "  " + location.longitude + "   " + addresses);
			System.out.println("FORMAT " + format_2Places.format(location.latitude));
			double newLatitude = Double.parseDouble(format_2Places.format(location.latitude));
			double newLongitude = Double.parseDouble(format_2Places.format(location.longitude));
			addresses = findAddress(newLatitude, newLongitude);
		}
		return addresses;
	}

	private List<Address> findAddress(double latitude, double longitude) {
		List<Address> addressesList;
		try {
			// Asks for at most one address; any exception from the geocoder sends the same query
			// to the web fallback instead.
			addressesList = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (Exception e) {
			System.out.println("Buscando en en el api web de Google");
			addressesList = GooglePlaces.getFromLocation(latitude, longitude, 1);
		}
		return addressesList;
	}

	@Override
	protected void onSuccess(List<Address> addressesList) throws Exception {
		System.out.println("");
		if (addressesList == null) {
			for (CurrentPlaceListener listener : currentPlaceListeners) {
				listener.onPlaceError();
			}
		} else {
			if (addressesList.size() > 0) {
				for (CurrentPlaceListener listener : currentPlaceListeners) {					
					// The place is rebuilt for each listener, so each gets its own object; its
					// coordinates are set to the queried point, not to those of the address.
					Place place = addressToPlaceConverter.addressToPlace(addressesList.get(0));
					MapCoordinates mapCoordinates = new MapCoordinates();
					mapCoordinates.setLatitude(location.latitude);
					mapCoordinates.setLongitude(location.longitude);
					place.setMapCoordinates(mapCoordinates);
					listener.onNewPlace(place);
				}
			} else if (addressesList.size() == 0) {
				Log.d("AddressException: GetAddressTask: onSuccess: ", "No Address found");
				for (CurrentPlaceListener listener : currentPlaceListeners) {
					listener.onNoLocationFound();
				}
			}
		}

	}

	public static class Runner {
		@Inject
		public Runner(Context context) {
			this.context = context;
		}

		private Context context;

		/**
		 * Most recent task started. It is never cleared, so every new run cancels the previous
		 * task, which has no effect if that task already finished.
		 */
		private GetAddressesTask oldTask;

		public void runTask(LatLng loc, CurrentPlaceListener currentPlaceListener) {
			// Wraps the single listener in a fresh list so both overloads share one path.
			List<CurrentPlaceListener> currentPlaceListeners = new ArrayList<CurrentPlaceListener>();
			currentPlaceListeners.add(currentPlaceListener);
			runTask(loc, currentPlaceListeners);
		}

		public void runTask(LatLng loc, List<CurrentPlaceListener> currentPlaceListeners) {
			if (oldTask != null) {
				Log.d("AddressException: ", "Old task is still running");
				oldTask.cancel(true);
			}
			Log.d("AddressException: GetAddressTask: runTask: ", "Finding location description");
			oldTask = new GetAddressesTask(context, loc, currentPlaceListeners);
			oldTask.execute();
		}

	}

}
