/*
 * Turns one cab-position JSON object into a SingleCabLocation. The nested location is optional, a
 * missing status falls back to a fixed value, image_id is optional, and cab_type is required, so
 * an object without it makes parse throw.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.SingleCabLocation;

public class CabLocationJsonParser implements JsonParser<SingleCabLocation> {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CURRENT_LOCATION = "current_location";
    public static final String AVAILABILITY_STATUS = "current_status";
    public static final String TYPE = "cab_type";

    @Override
    public SingleCabLocation parse(JSONObject json) throws JSONException {
        SingleCabLocation cabLocation = new SingleCabLocation();
        // isNull is true both for a missing key and for JSON null, so either case leaves the
        // coordinates unset.
        if (!json.isNull(CURRENT_LOCATION)) {
            JSONObject jsonLocation = json.getJSONObject(CURRENT_LOCATION);
            MapCoordinates location = new MapCoordinates();
            // The integer is divided by one million, so 12046374 becomes 12.046374; a fractional
            // value in the JSON is truncated by getInt before the division.
            location.setLatitude(jsonLocation.getInt(LATITUDE) / 1E6);
            location.setLongitude(jsonLocation.getInt(LONGITUDE) / 1E6);
            cabLocation.setCoordinates(location);
        }

        // Without the key the status is set to "1", so callers always see some status string.
        if (json.has(AVAILABILITY_STATUS)) {
            String availability = json.getString(AVAILABILITY_STATUS);
            cabLocation.setAvailabilityStatus(availability);
        } else
            cabLocation.setAvailabilityStatus("1");

        if (json.has("image_id")) {
            int image_id = json.getInt("image_id");
            cabLocation.setImage_id(image_id);
        }

        // cab_type is read last; if it is missing, the whole object fails even though the earlier
        // fields were filled.
        cabLocation.setType(json.getString(TYPE));
        return cabLocation;
    }

}
