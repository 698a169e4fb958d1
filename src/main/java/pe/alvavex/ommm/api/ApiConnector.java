/*
 * Groups several server calls: fetching one cab's location, stamping outgoing requests with the
 * login token and a JSON Accept header, posting or deleting a push registration, and registering a
 * customer. Customer registration builds a JSON body, posts it, requests server properties, then
 * parses the registration reply. The nested classes are static and get their collaborators by
 * field injection, so those fields stay null unless the instance comes from the injector.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.GcmRegistration;
import pe.alvavex.entity.SingleCabLocation;
import pe.alvavex.entity.json.CabLocationJsonParser;
import pe.alvavex.entity.json.GcmRegistrationJsonParser;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.entity.json.OrderJsonParser;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.http.HttpHandler;
import pe.alvavex.ommm.LoginPreferences;

public class ApiConnector {

	private static final String TAG = "ApiConnector";
	/**
	 * Key for the version field; the first register overload writes the same key as a literal
	 * string.
	 */
	private static final String APP_VERSION = "app_version";

	@Inject
	private CabLocationJsonParser cabLocationJsonParser;

	@Inject
	private OrderJsonParser orderJsonParser;

	@Inject
	private HttpHandler httpHandler;

	@Inject
	private Context context;

	/**
	 * The id is appended to the cab path without encoding, and the reply object goes straight to
	 * CabLocationJsonParser.
	 */
	public SingleCabLocation getSingleCabLocation(String id)
			throws IOException, JSONException {
		JSONObject singleCabJson = httpHandler
				.getJSONFromWebservice("https://backend.example/cabs/" + id);

		return cabLocationJsonParser.parse(singleCabJson);
	}

	@Inject
	private JsonArrayParser<SingleCabLocation> jsonArrayParser;

	/**
	 * Runs on each request of any client it is attached to; the Accept header is added every time,
	 * the token only while logged in.
	 */
	public static class TokenInterceptor implements HttpRequestInterceptor {

		private static final String HEADER_AUTH = "Authorization";

		@Inject
		private LoginPreferences preferences;

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			System.out.println("IS LOGIN " + preferences.isLoggedIn());
			if (preferences.isLoggedIn()) {
				// The raw SSO token is the whole Authorization value, with no scheme prefix in
				// front of it.
				request.addHeader(HEADER_AUTH, preferences.getSsoToken());
			}
			request.addHeader("Accept", "application/json");
		}

	}

	public static class ServerRegistrar implements
			PushRegistrar.ServerRegistrar {

		@Inject
		private GcmRegistrationJsonParser gcmRegistrationJsonParser;

		@Inject
		private HttpHandler httpHandler;

		/**
		 * Returns true as soon as executePost returns without throwing, without looking at the
		 * response body. It returns false only when the registration cannot be turned into JSON;
		 * network errors propagate as IOException.
		 */
		@Override
		public boolean register(GcmRegistration registration)
				throws IOException {
			String url = "https://backend.example/notifications/customers";
			try {
				httpHandler.executePost(url, gcmRegistrationJsonParser
						.toJson(registration).toString());
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Same body and endpoint as register, but sent through executeDelete; the true/false
		 * result follows the same rule.
		 */
		@Override
		public boolean unregister(GcmRegistration registration)
				throws IOException {
			String url = "https://backend.example/notifications/customers";
			try {
				httpHandler.executeDelete(url, gcmRegistrationJsonParser
						.toJson(registration).toString());
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

	}

	/**
	 * Both register overloads log a JSONException raised while building the body and then post
	 * whatever was built. A reply that is not valid JSON makes them return null.
	 */
	public static class CustomerRegistrar {
		@Inject
		private HttpHandler httpHandler;

		@Inject
		private RegistrationResponseJsonParser parser;

		/**
		 * Registers the device with the server.
		 * 
		 * @return The parsed server response, or null if it is not valid JSON
		 * @throws IOException
		 */

		public JSONObject register(String oauthId, String myVersion,
				String lang, String locale, String deviceName)
				throws IOException {

			JSONObject json = new JSONObject();
			try {
				// The version, environment and os values are fixed literals; only locale, device
				// name, device id, language and os_version vary by call.
				json.put("app_version", "v1.7.4");
				json.put("device_country", locale);
				json.put("device_name", deviceName);
				// Guards the put so a null id simply leaves device_id out of the body.
				if (oauthId != null)
					json.put("device_id", oauthId);
				json.put("env", "dev");
				json.put("lang", lang);
				json.put("os", "android");
				json.put("os_version", myVersion);

			} catch (JSONException e) {
				Log.e("ApiConnecter: JSON Exception", e.getMessage());
			}

			System.out.println("REGISTER " + json.toString());

			String result = httpHandler.executePost(
					"https://backend.example/customers/register", json.toString());
			System.out.println("RESPONSE " + result);

			JSONObject fields = null;
			try {
				// The properties request runs between the registration post and the parse. An
				// IOException from it propagates out of register even though the registration post
				// has already gone through.
				loadProperties();
				fields = new JSONObject(result);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,
						"Error when parsing JSON from registration: "
								+ e.getMessage());
			}

			return fields;
		}

		/**
		 * Registers the customer with the server using the given OAuth
		 * provider and access token.
		 * 
		 * @return The parsed server response, or null if it is not valid JSON
		 * @throws IOException
		 */

		public JSONObject register(String oAuthType, String oauthAccessToken,
				String oauthId, String myVersion, String lang, String locale,
				String deviceName, String userName, String phone,
				String email, String password, String couponCode)
				throws IOException {

			JSONObject json = new JSONObject();
			try {
				json.put("provider", oAuthType);
				json.put("oauth_access_token", oauthAccessToken);
				json.put(APP_VERSION, "v1.7.4");
				json.put("device_id", oauthId);
				json.put("os", "android");
				json.put("device_country", locale);
				json.put("device_name", deviceName);
				json.put("env", "dev");
				json.put("lang", lang);
				json.put("os_version", myVersion);
				// org.json removes a key that is put with a null value, so a null name, phone,
				// email or password drops that key from the body.
				json.put("name", userName);
				json.put("phone", phone);
				json.put("email", email);
				json.put("password", password);

				// Blank or whitespace-only codes are left out. A non-blank code is sent untrimmed,
				// so " AB1 " goes with its spaces.
				if (couponCode != null && couponCode.trim().length() > 0)
					json.put("coupon_code", couponCode);

			} catch (JSONException e) {
				Log.e("ApiConnecter: JSON Exception", e.getMessage());
			}

			String result = httpHandler.executePost(
					"https://backend.example/customers/register", json.toString());
			System.out.println("RESPONSE " + result);

			JSONObject fields = null;
			try {
				loadProperties();
				fields = new JSONObject(result);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,
						"Error when parsing JSON from registration: "
								+ e.getMessage());
			}

			return fields;
		}

		/**
		 * Posts a fixed body naming the device platform and returns the parsed reply. If the reply
		 * is not valid JSON, the request object itself, {"device":"android"}, is returned instead,
		 * so callers cannot detect that failure by checking for null.
		 */
		public JSONObject loadProperties() throws IOException {
			String jsonString;

			JSONObject json = new JSONObject();
			try {
				json.put("device", "android");
			} catch (JSONException e) {
				Log.e("ApiConnecter: JSON Exception", e.getMessage());
			}

			jsonString = httpHandler.executePost(
					"https://backend.example/customers/load_properties", json.toString());
			System.out.println("jsonString " + jsonString);
			try {
				json = new JSONObject(jsonString);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,
						"Error when parsing JSON from registration: "
								+ e.getMessage());
			}

			return json;
		}

	}
}
