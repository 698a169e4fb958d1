/*
 * Receives a chosen Place, plus a flag saying whether it was selected from a list.
 */
package pe.alvavex.utils;

import pe.alvavex.entity.Place;

public interface PlaceSelectedListener {
    void onPlaceSelected(Place place);
    void setIsSelectedFromList(boolean fromList);
}
