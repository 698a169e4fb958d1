/*
 * Requests a password reset by posting the email nested under "customer". It returns the server's
 * "message" text, and a reply without that key throws JSONException.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;

public class PasswordManager {
	
	@Inject
	private HttpHandler httpHandler;
	
	public String reset(String email) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		
		JSONObject jsonCustomer = new JSONObject();
		jsonCustomer.put("email", email);
		json.put("customer", jsonCustomer);
		
		String jsonWithId = httpHandler.executePost("https://api.service.example/customers/password", json.toString());
		JSONObject returnedJson = new JSONObject(jsonWithId);
		return returnedJson.getString("message");
	}

}
