/*
 * Reads and writes CostCenter objects as JSON with four keys: id, code, description and default.
 * parse tolerates any of them being missing or null, while asJson writes whatever the getters
 * return.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.CostCenter;

public class CostCenterJsonParser implements JsonParser<CostCenter> {

    public static final String ID = "id";
    public static final String CODE = "code";
    public static final String DESCRIPTION = "description";
    public static final String DEFAULT = "default";

    @Override
    public CostCenter parse(JSONObject json) throws JSONException {
        CostCenter place = new CostCenter();
        // Each field is set only when its key exists with a non-null value, so an empty object
        // yields a CostCenter with all defaults.
        if (json.has(ID) && !json.isNull(ID))
            place.setId(json.getString(ID));
        if (json.has(CODE) && !json.isNull(CODE))
            place.setCode(json.getString(CODE));
        if (json.has(DESCRIPTION) && !json.isNull(DESCRIPTION))
            place.setDescription(json.getString(DESCRIPTION));
        // default is read as an integer, so "1" or 1.9 both give 1.
        if (json.has(DEFAULT) && !json.isNull(DEFAULT))
            place.setDefaultValue(json.getInt(DEFAULT));
        return place;
    }

    public JSONObject asJson(CostCenter entity) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null id, code or description is
        // left out of the output.
        json.put(ID, entity.getId());
        json.put(CODE, entity.getCode());
        json.put(DESCRIPTION, entity.getDescription());
        json.put(DEFAULT, entity.getDefaultValue());
        return json;
    }

}
