/*
 * Maps a place between a Place object and JSON with flat latitude and longitude keys. parse
 * returns null when no latitude is given. asJson writes the address, coordinates and reference
 * back under the same keys.
 */
package pe.alvavex.entity.json;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.Place;

public class PlaceJsonParser implements JsonParser<Place> {
    public static final String ID = "id";
    public static final String ADDRESS = "address";
    public static final String REFERENCE = "reference";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    @Override
    public Place parse(JSONObject object) throws JSONException {
        Place place = new Place();
        place.setId(object.getString(ID));
        place.setDescription(object.getString(ADDRESS));
        MapCoordinates coords = new MapCoordinates();

        if (!object.isNull(LATITUDE)) {
            coords.setLatitude(object.getDouble(LATITUDE));
            coords.setLongitude(object.getDouble(LONGITUDE));

            place.setMapCoordinates(coords);

            // reference is optional and is read only for places that have coordinates; a null
            // reference becomes "".
            if (object.has(REFERENCE)) {
                place.setReference(object.isNull(REFERENCE) ? "" : object.getString(REFERENCE));
            }

        } else {
            place = null;

        }

        return place;

    }

    /**
     * The id is not written, and the coordinates come from the place's own getters.
     */
    public JSONObject asJson(Place place) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ADDRESS, place.getDescription());
        jsonObject.put(LATITUDE, place.getLatitude());
        jsonObject.put(LONGITUDE, place.getLongitude());
        jsonObject.put(REFERENCE, place.getReference());
        Log.i(PlaceJsonParser.class.getName(), "JSON asJson: " + jsonObject.toString());
        return jsonObject;
    }

}
