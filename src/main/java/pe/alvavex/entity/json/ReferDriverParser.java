/*
 * Converts a driver referral between JSON and ReferDriver. parse reads a stored referral, and
 * asJson builds a body holding only the referred driver's name, phone and city.
 */
package pe.alvavex.entity.json;

import android.util.Log;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.ReferDriver;

public class ReferDriverParser implements JsonParser<ReferDriver> {

    @Override
    public ReferDriver parse(JSONObject json) throws JSONException {
        Log.d("ReferDriverJsonParser: ", json.toString());
        ReferDriver referDriver = new ReferDriver();
        referDriver.setReferID(json.getLong("id"));
        referDriver.setDriverPhone(json.getString("driver_phone"));
        referDriver.setDriverName(json.getString("driver_name"));
        referDriver.setDriverCity(json.getString("driver_city"));
        referDriver.setStatus(json.getString("status"));
        referDriver.setReferDate(json.getLong("created_at"));
        return referDriver;
    }

    /**
     * Only name, phone and city are written; the id, status and date are left out.
     */
    public JSONObject asJson(ReferDriver referDriver) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("driver_name", referDriver.getDriverName());
        jsonObject.put("driver_phone", referDriver.getDriverPhone());
        jsonObject.put("driver_city", referDriver.getDriverCity());

        Log.d("ReferDriverJsonParser: asJson: ", jsonObject.toString());
        return jsonObject;
    }

    /**
     * True only for a non-empty run of ASCII digits.
     */
    public boolean isNumeric(String s) {
        return Pattern.matches("\\d+", s);
    }
}
