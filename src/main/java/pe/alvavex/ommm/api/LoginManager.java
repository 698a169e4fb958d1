/*
 * Logs a customer in by posting credentials and device details as one JSON object and parsing the
 * reply into a LoginResponse. Email and password are nested under "customer". The OAuth token,
 * provider and device fields sit at the top level next to them.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;

public class LoginManager {
	
	@Inject
	private HttpHandler httpHandler;
	@Inject
	private LoginResponseJsonParser loginResponseJsonParser;
	
	public LoginResponse login(String token, String provider,
			String email, String password, String locale, String deviceName, String androidId,
			String language, String myVersion) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		
		JSONObject jsonCustomer = new JSONObject();
		jsonCustomer.put("email", email);
		jsonCustomer.put("password", password);
		json.put("customer", jsonCustomer);
		json.put("oauth_access_token", token);
		json.put("provider", provider);
		json.put("app_version", "v1.7.4");
		json.put("device_country", locale);
		json.put("device_name", deviceName);
		// This explicit check keeps device_id out of the request whenever no device id is
		// available.
		if (androidId != null) {
			json.put("device_id", androidId);
		}
		json.put("env", "dev");
		json.put("lang", language);
		json.put("os", "android");
		json.put("os_version", myVersion);
		String jsonWithId = httpHandler.executePost("https://api.service.example/customers/login", json.toString());
		// The reply must be a JSON object; anything else throws JSONException before the parser
		// runs.
		JSONObject returnedJson = new JSONObject(jsonWithId);
		LoginResponse loginResponse = loginResponseJsonParser.parse(returnedJson);
		return loginResponse;
	}
	
	
	

}
