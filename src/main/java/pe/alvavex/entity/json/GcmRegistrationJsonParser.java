/*
 * Writes a GcmRegistration as a one-key JSON object holding its registration ID; a null ID leaves
 * the object empty because put with null removes the key.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.GcmRegistration;

public class GcmRegistrationJsonParser {

    private static final String REGISTRATION_ID = "gcm_registration_id";

    public JSONObject toJson(GcmRegistration registration) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(REGISTRATION_ID, registration.getRegistrationId());
        return json;
    }
}
