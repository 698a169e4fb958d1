/*
 * Parses a place whose coordinates sit in a nested "location" object into a Place, and writes a
 * Place back as JSON with flat keys.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.Place;

public class PlaceJsonParser2 implements JsonParser<Place> {
    public static final String ID = "id";
    public static final String ADDRESS = "address";
    public static final String LOCATION = "location";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    @Override
    public Place parse(JSONObject object) throws JSONException {
        Place place = new Place();
        place.setId(object.getString(ID));
        place.setDescription(object.getString(ADDRESS));
        JSONObject locationJson = object.getJSONObject(LOCATION);
        Double latitude = locationJson.getDouble(LATITUDE);
        Double longtitude = locationJson.getDouble(LONGITUDE);

        MapCoordinates coords = new MapCoordinates();
        coords.setLatitude(latitude);
        coords.setLongitude(longtitude);
        place.setMapCoordinates(coords);

        return place;
    }

    /**
     * Writes address, latitude and longitude at the top level, with no location wrapper, id or
     * reference, so the output has a different shape from the input parse reads.
     */
    public JSONObject asJson(Place place) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ADDRESS, place.getDescription());
        jsonObject.put(LATITUDE, place.getLatitude());
        jsonObject.put(LONGITUDE, place.getLongitude());
        return jsonObject;
    }

}
