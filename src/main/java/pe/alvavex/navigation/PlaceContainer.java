package pe.alvavex.navigation;

import pe.alvavex.entity.Place;

/**
 * Something that holds one chosen place, such as an address widget.
 */
public interface PlaceContainer {
	public Place getPlace();
	/**
	 * Replaces whatever place the container held before.
	 */
	public void setPlace(Place place);
}
