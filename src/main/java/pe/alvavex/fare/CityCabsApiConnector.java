/*
 * Fetches fare data from a web service as JSON and groups it into CityCabs. Each fetch calls
 * HttpHandler and then parse, which runs every array element through the injected fare-type parser
 * and files the result under its own country and city. The hourly call instead receives one object
 * holding several package arrays and splits it through parseList. The fields are filled by Guice
 * field injection, so instances must come from the injector.
 */
package pe.alvavex.fare;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.CabTypeJsonParser;
import pe.alvavex.http.HttpHandler;

public class CityCabsApiConnector {

	

	@Inject
	private HttpHandler httpHandler;
	@Inject
	private ApproximatedFareForTypeParser approxFareTypeJsonParser;
	@Inject
	private CabTypeJsonParser cabTypeJsonParser;

	
	
	/**
	 * Use the web service to get the cab types for each city
	 */
	public CityCabs getCityCabs() throws IOException, JSONException{
		// Network and JSON errors are not caught here; they propagate to the caller as IOException
		// or JSONException.
		JSONArray objs = httpHandler.getJSONArrayFromWebservice("https://fares-api.example/cab_types/fetch_cab_types");
		return parse(objs);
	}
	
	public CityCabs getCabFares() throws IOException, JSONException{
		JSONArray objs = httpHandler.getJSONArrayFromWebservice("https://fares-api.example/fares/city_info");
		// Logs the whole response body at debug level before parsing it.
		Log.d("FARE","json point: "+ objs.toString());
		return parse(objs);
	}
	
	public HashMap<String, CityCabs> getCabFaresHourly() throws IOException, JSONException{
		JSONObject objs = httpHandler.getJSONFromWebservice("https://fares-api.example/fares/hourly_package_info");
		Log.d("FARE","json hourly: "+ objs.toString());
		return parseList(objs);
	}
	
	/**
	 * Always returns a map with the four keys "2hrs", "4hrs", "8hrs" and "full", and a key absent
	 * from the object maps to null, so callers must null-check. For an object holding only "2hrs",
	 * the map holds one CityCabs and three nulls.
	 */
	public HashMap<String,CityCabs> parseList(JSONObject obj) throws JSONException{
		HashMap<String, CityCabs>  hashCityCabs = new HashMap<String, CityCabs>();
		if(obj.has("2hrs")){
			JSONArray arr2Hours = obj.getJSONArray("2hrs");
			CityCabs cityCabs2Hours = parse(arr2Hours);
			hashCityCabs.put("2hrs", cityCabs2Hours);
			Log.d("FARE","json 2 hrs array: "+ arr2Hours.toString());
		}else{
			hashCityCabs.put("2hrs", null);
		}
		if(obj.has("4hrs")){
			JSONArray arr4Hours = obj.getJSONArray("4hrs");
			CityCabs cityCabs4Hours = parse(arr4Hours);
			hashCityCabs.put("4hrs", cityCabs4Hours);
			Log.d("FARE","json 4 hrs array: "+ arr4Hours.toString());
		}else{
			hashCityCabs.put("4hrs", null);
		}
		if(obj.has("8hrs")){
			JSONArray arr8Hours = obj.getJSONArray("8hrs");
			CityCabs cityCabs8Hours = parse(arr8Hours);
			hashCityCabs.put("8hrs", cityCabs8Hours);
			Log.d("FARE","json 8 hrs array: "+ arr8Hours.toString());
		}else{
			hashCityCabs.put("8hrs", null);
		}
		if(obj.has("full")){
			JSONArray arrFullDay = obj.getJSONArray("full");
			CityCabs cityCabsFullDay = parse(arrFullDay);
			hashCityCabs.put("full", cityCabsFullDay);
			Log.d("FARE","json full hrs array: "+ arrFullDay.toString());
		}else{
			hashCityCabs.put("full", null);
		}
		return hashCityCabs;
	}
	
	/**
	 * An empty array yields an empty CityCabs. An element that is not a JSON object makes
	 * getJSONObject throw, which discards everything parsed so far.
	 */
	public CityCabs parse(JSONArray objs)throws JSONException{
		CityCabs cityCabs = new CityCabs();
		int l = objs.length();
		for(int i = 0; i < l; i++){
			ApproximatedFareForType approxFareType = approxFareTypeJsonParser.parse(objs.getJSONObject(i));
			String country = approxFareType.getCountry();
			String city = approxFareType.getCity();
			cityCabs.addCityCountryCab(country, city,approxFareType);
		}
		return cityCabs;
	}

}
