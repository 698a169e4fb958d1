/*
 * Reads a payment method from JSON into a Payment, setting each field only when its key is present
 * and non-null. The cost_center array is turned into cost center objects through the shared
 * JsonArrayParser, using CostCenterJsonParser for each element.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Payment;

public class PaymentJsonParser implements JsonParser<Payment> {
    public static final String COST_CENTER = "cost_center";
    public static final String NAME = "name";
    public static final String IMG = "img";
    public static final String TYPE = "type";
    public static final String DEFAULT = "default";
    private JsonArrayParser jsonArrayParser = new JsonArrayParser();
    private CostCenterJsonParser costCenterJsonParser = new CostCenterJsonParser();

    @Override
    public Payment parse(JSONObject json) throws JSONException {
        Payment payment = new Payment();

        if (json.has(IMG)) {
            if (!(json.isNull(IMG)))
                payment.setImg(json.getString(IMG));
        }
        if (json.has(NAME)) {
            if (!(json.isNull(NAME)))
                payment.setName(json.getString(NAME));
        }
        if (json.has(TYPE)) {
            if (!(json.isNull(TYPE)))
                payment.setType(json.getString(TYPE));
        }

        if (json.has(COST_CENTER)) {
            if (!(json.isNull(COST_CENTER)))
                payment.setCostCenter(jsonArrayParser.getParsedArray(json.getJSONArray(COST_CENTER), costCenterJsonParser));
        }

        if (json.has(DEFAULT)) {
            // default is read as an int, not a boolean.
            if (!(json.isNull(DEFAULT)))
                payment.setDefaultValue(json.getInt(DEFAULT));

        }

        return payment;
    }

    public JSONObject asJson(Payment payment) throws JSONException {
        JSONObject jsonObject = new JSONObject();


        return jsonObject;
    }
}
