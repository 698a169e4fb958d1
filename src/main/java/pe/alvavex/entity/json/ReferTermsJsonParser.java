/*
 * Reads referral terms from JSON; the "terms" key must hold an array, which is converted by a
 * JsonArrayParser created on each call.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.ReferTerms;

public class ReferTermsJsonParser implements JsonParser<ReferTerms> {

    @Override
    public ReferTerms parse(JSONObject json) throws JSONException {
        ReferTerms referTerms = new ReferTerms();
        JsonArrayParser jsonArrayParser = new JsonArrayParser();

        referTerms.setTerms(jsonArrayParser.getParsedArray(json.getJSONArray("terms")));

        return referTerms;
    }

}
