/*
 * Ends the session on the server with a DELETE request that passes null as its body, then parses
 * the JSON reply into a LogoutResponse.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;

public class LogoutManager {
	@Inject
	private HttpHandler httpHandler;
	@Inject
	private LogoutResponseJsonParser logoutResponseJsonParser;
		
	/**
	 * Cierra la sesión del usuario en el servidor
	 * @return <code>LogoutResponse</code>
	 * @throws IOException
	 * @throws JSONException
	 */
	public LogoutResponse logout() throws IOException, JSONException {
		String jsonWithId = httpHandler.executeDelete("https://api.service.example/customers/logout", null);
		// The reply must be a JSON object; any other reply throws JSONException.
		JSONObject returnedJson = new JSONObject(jsonWithId);
		LogoutResponse logoutResponse = logoutResponseJsonParser.parse(returnedJson);
		return logoutResponse;
	}

}
