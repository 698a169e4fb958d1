/*
 * Calls the web service for driver referrals and customer accounts. It lists past referrals,
 * creates a referral, creates or updates the customer account, and fetches referral info and
 * terms. Each call goes through the injected HttpHandler, and the response body is turned into an
 * entity by an injected parser. Requests and responses carry JSON.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Customer;
import pe.alvavex.entity.ReferDriver;
import pe.alvavex.entity.ReferInfo;
import pe.alvavex.entity.ReferTerms;
import pe.alvavex.entity.json.CustomerJsonParser;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.entity.json.ReferDriverParser;
import pe.alvavex.entity.json.ReferInfoJsonParser;
import pe.alvavex.entity.json.ReferTermsJsonParser;
import pe.alvavex.http.HttpHandler;

public class ReferDriverManager {
	
	@Inject
	private HttpHandler httpHandler;
	
	@Inject
	private ReferDriverParser referDriverParser;
	
	@Inject
	private JsonArrayParser<ReferDriver> referDriverJsonArrayParser;
	
	@Inject
	private CustomerJsonParser customerJsonParser;
	
	@Inject
	private RegistrationResponseJsonParser registrationResponseJsonParser;
	
	@Inject
	private ReferInfoJsonParser referInfoJsonParser;
	
	@Inject
	private ReferTermsJsonParser referTermsJsonParser;

	public List<ReferDriver> getHistory() throws IOException, JSONException {
		JSONArray json = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/customers/refer_list");
		return referDriverJsonArrayParser.getParsedArray(json, referDriverParser);
	}

	/**
	 * Posts the referral as JSON and returns the "id" field of the reply; getLong throws
	 * JSONException if that field is missing or not numeric.
	 */
	public long submitNewReferral(ReferDriver referral) throws IOException, JSONException {

		JSONObject json = referDriverParser.asJson(referral);
		String response = httpHandler.executePost("https://api-dev.example/driver_references/create", json.toString());

		JSONObject orderJson = new JSONObject(response);
		return orderJson.getLong("id");
	}

	/**
	 * PUTs the customer with device and app details to the account endpoint and reads id and
	 * sso_token from the reply; absent keys become empty strings in the result.
	 */
	public RegistrationResponse registerOrUpdateCustomer(Customer customer,String countryCode, String os, String uuid,
			String appVersion, String sdkVersion) throws IOException, JSONException {

		
		JSONObject json = customerJsonParser.toJSON(customer,countryCode, os, uuid, appVersion, sdkVersion);
		Log.i("update ",json.toString());
		String customerResult = httpHandler.executePutResult("https://api-dev.example/customers/account", json.toString());
		JSONObject customer_loaded = new JSONObject(customerResult); 				
		
		return registrationResponseJsonParser.parse(customer_loaded);

	}
	
	
	public ReferInfo getReferInfo() throws IOException, JSONException {
		
		Log.d("ReferDriverManager:getReferInfo:", "Calling Server");
		
		// Creates its own HttpHandler and ReferInfoJsonParser when injection has not set them, so
		// this method also works on an instance built with new.
		if (httpHandler == null) {
			httpHandler = new HttpHandler();
		}
		
		String customerInfo = httpHandler.getStringEntityFromWebservice("https://api-dev.example/driver_references/getReferInfo");
		
		Log.d("ReferDriverManager:getReferInfo:", customerInfo);
		
		JSONObject customerInfoJson = new JSONObject(customerInfo);
		
		if(referInfoJsonParser == null){ 
			
			referInfoJsonParser = new ReferInfoJsonParser();
		}
		
		return referInfoJsonParser.parse(customerInfoJson);
	}
	
	
	/**
	 * The response body must be a JSON object; the JSONObject constructor throws JSONException
	 * otherwise.
	 */
	public ReferTerms getReferTerms() throws IOException, JSONException {
		String terms = httpHandler.getStringEntityFromWebservice("https://api-dev.example/driver_references/getReferTerms");
		
		JSONObject termsJson = new JSONObject(terms);
		
		return referTermsJsonParser.parse(termsJson);
	}
}
