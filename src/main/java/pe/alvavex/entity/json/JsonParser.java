/*
 * A single method contract that maps one JSONObject to a T, failing with JSONException;
 * JsonArrayParser applies it to every element of an array.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser<T> {
    T parse(JSONObject json) throws JSONException;
}
