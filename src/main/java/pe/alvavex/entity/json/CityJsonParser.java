/*
 * Converts a City to and from a JSON object that holds only its name. parse and asJson use the
 * same key, so a city written by asJson parses back.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.City;

public class CityJsonParser implements JsonParser<City> {

    public static final String NAME = "name";

    @Override
    public City parse(JSONObject json) throws JSONException {
        City city = new City();
        // name is required; a missing key makes getString throw.
        city.setName(json.getString(NAME));
        return city;
    }

    public JSONObject asJson(City city) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, city.getName());
        return json;
    }
}
