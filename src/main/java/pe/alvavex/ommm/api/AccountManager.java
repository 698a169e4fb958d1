/*
 * Fetches the account JSON object from the fixed account endpoint through the injected HttpHandler
 * and maps it to an AccountResponse. Network and parse failures propagate as IOException or
 * JSONException.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;

public class AccountManager {

	@Inject
	private HttpHandler httpHandler;

	@Inject
	private AccountResponseJsonParser accountResponseJsonParser;

	public AccountResponse account() throws IOException, JSONException {

		String url = "https://backend.example/customers/account";
		JSONObject returnedJson = httpHandler.getJSONFromWebservice(url);
		return accountResponseJsonParser.parse(returnedJson);
	}

}
