/*
 * Copies info and success from a logout reply into a LogoutResponse. Either key is skipped when it
 * is absent, so that property keeps the value it had on the new response.
 */
package pe.alvavex.ommm.api;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutResponseJsonParser {
	public static final String INFO = "info";
	public static final String SUCCESS = "success";
    
	public LogoutResponse parse(JSONObject json) throws JSONException {

		LogoutResponse response = new LogoutResponse();
		if (json.has(INFO)) {
			response.setInfo(json.getString(INFO));
		}
		if (json.has(SUCCESS)) {
			response.setSuccess(json.getBoolean(SUCCESS));
		}
		
		return response;
	}

}
