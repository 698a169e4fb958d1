/*
 * Callbacks for the outcome of a reverse geocoding lookup: a place found, no address found, or a
 * failed lookup.
 */
package pe.alvavex.navigation;

import pe.alvavex.entity.Place;

public interface CurrentPlaceListener {
	public void onNewPlace(Place place);
	public void onNoLocationFound();
	public void onPlaceError();
	
	
}
