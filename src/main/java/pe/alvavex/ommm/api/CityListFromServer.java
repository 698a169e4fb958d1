/*
 * Downloads the city list as a JSON array from a fixed endpoint and has the injected
 * JsonArrayParser turn it into the list of strings handed to callers. Network and parse failures
 * propagate.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import pe.alvavex.entity.City;
import pe.alvavex.entity.json.CityJsonParser;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.http.HttpHandler;

public class CityListFromServer {

	@Inject
	private JsonArrayParser<City> cityArrayParser;


	@Inject
	private CityJsonParser cityJsonParser;

	@Inject
	private HttpHandler httpHandler;

	public ArrayList<String> getCityList() throws IOException, JSONException {
		JSONArray cities = httpHandler
				.getJSONArrayFromWebservice("https://backend.example/cab_types/find_city_list");
		
		return returnParsedCities(cities);
	}

	/**
	 * Uses the one-argument getParsedArray, with no element parser passed, so the array parser
	 * alone decides how each entry becomes a returned value.
	 */
	private ArrayList<String> returnParsedCities(
			JSONArray jsonArray) throws JSONException {
		return cityArrayParser
				.getParsedArray(jsonArray);
	}
}
