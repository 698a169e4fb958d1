/*
 * Turns JSON arrays into Java lists, element by element. The generic method hands each object to a
 * supplied JsonParser, and the other variant reads the elements as strings. Both skip elements
 * that fail and log them instead of aborting.
 */
package pe.alvavex.entity.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayParser<T> {

    public List<T> getParsedArray(JSONArray jsonArray, JsonParser<T> parser) throws JSONException {
        List<T> objects = new ArrayList<T>();

        int jsonArrayLength = jsonArray.length();
        for (int i = 0; i < jsonArrayLength; i++) {
            // The catch is per element, so one bad entry is dropped and the rest still parse;
            // three objects with the second missing a required field yield a list of two.
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                T object = parser.parse(json);
                objects.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Exception in parsing JSON: ", e.getMessage());
            }
        }
        return objects;
    }

    /**
     * Reads each element as text; getString turns numbers into their string form, so [1, "a"]
     * gives "1" and "a".
     */
    public ArrayList<String> getParsedArray(JSONArray jsonArray) throws JSONException {
        ArrayList<String> lstCities = new ArrayList<>();
        int jsonArrayLength = jsonArray.length();
        for (int i = 0; i < jsonArrayLength; i++) {
            try {
                String cityName = jsonArray.getString(i);
                lstCities.add(cityName);
            } catch (JSONException e) {
                Log.e("Exception in parsing JSON: ", e.getMessage());
            }
        }
        return lstCities;
    }
}
