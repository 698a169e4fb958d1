/*
 * Turns server JSON into a RegistrationResponse holding an id and a token, or into a
 * PropertiesVersion holding a version string.
 */
package pe.alvavex.ommm.api;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationResponseJsonParser {
	
	public static final String ID = "id";
    public static final String TOKEN = "sso_token";
	
	public RegistrationResponse parse(JSONObject json_object) throws JSONException {

        RegistrationResponse response = new RegistrationResponse();

        // A missing key yields an empty string rather than an exception; a key that is present but
        // not a string is converted by getString.
        response.setId(json_object.has(ID) ? json_object.getString(ID) : "");
        response.setToken(json_object.has(TOKEN) ? json_object.getString(TOKEN) : "");

        return response;
    }

    public PropertiesVersion parseProperties(JSONObject json_object) throws JSONException {

        PropertiesVersion response = new PropertiesVersion();
        // The "ios" value is itself a JSON string, so it is parsed a second time before "version"
        // is read; a missing "ios" or "version" key throws JSONException.
        JSONObject jsonTemp = new JSONObject(json_object.getString("ios"));
        response.setCurrentVersion(jsonTemp.getString("version"));

        return response;
    }
	
	
}
