/*
 * Reads referral info from JSON: a currency, a referral amount and a messages array, all required.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.ReferInfo;

public class ReferInfoJsonParser implements JsonParser<ReferInfo> {

    @Override
    public ReferInfo parse(JSONObject json) throws JSONException {
        ReferInfo referInfo = new ReferInfo();
        JsonArrayParser jsonArrayParser = new JsonArrayParser();

        referInfo.setCurrency(json.getString("currency"));
        referInfo.setReferAmt(json.getInt("refer_amt"));
        // messages must be a JSON array, or getJSONArray throws; a new JsonArrayParser is created
        // on every call.
        referInfo.setMessages(jsonArrayParser.getParsedArray(json.getJSONArray("messages")));

        return referInfo;
    }

}
