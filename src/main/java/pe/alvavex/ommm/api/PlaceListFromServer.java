/*
 * Fetches place lists and a list of hourly-package countries from the web service and turns each
 * JSON array into entities. It also adds and removes favourites. Each fetch builds a URL on one
 * base address and gets a JSONArray through the injected HttpHandler. It then passes the array to
 * the shared place array parser with one of two element parsers: PlaceJsonParser2 for
 * getPlacesList, travel and popular, and PlaceJsonParser for getPlacesList2, recent and
 * favourites. The class is marked as a Guice singleton, so one instance and its injected parsers
 * are shared by everything that injects it.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Place;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.entity.json.PlaceJsonParser;
import pe.alvavex.entity.json.PlaceJsonParser2;
import pe.alvavex.http.HttpHandler;

@Singleton
public class PlaceListFromServer {

    /**
     * Callbacks a listener can implement to react to a place being added to or deleted from
     * favourites.
     */
    public interface OnFavouritesStateChangedListener {
        void onFavouriteAdded(Place place);
        void onFavouriteDeleted(Place place);
    }

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private PlaceJsonParser placeJsonParser;
    
    @Inject
    private PlaceJsonParser2 placeJsonParser2;

    @Inject
    private JsonArrayParser<Place> placesArrayParser;

	@Inject
    private JsonArrayParser<String> hourlyCountriesArrayParser;

    /**
     * placeListUrl is appended to the base address as given, with no encoding, so the caller must
     * pass a valid path and query; compare the city parameter of the travel and popular lists,
     * which is encoded.
     */
    public List<Place> getPlacesList(String placeListUrl) throws IOException, JSONException {
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/" + placeListUrl);
        return returnParsedPlaces(jsonArrayFromWebservice);
    }

    /**
     * Parses each array element with PlaceJsonParser2; getPlacesList, getPlacesTravelList and
     * getPlacesPopularList share this path.
     */
    private List<Place> returnParsedPlaces(JSONArray jsonArrayFromWebservice) throws JSONException {
        return placesArrayParser.getParsedArray(jsonArrayFromWebservice, placeJsonParser2);
    }

    /**
     * Same request as getPlacesList, but it logs the raw array and parses each element with
     * PlaceJsonParser instead of PlaceJsonParser2.
     */
    public List<Place> getPlacesList2(String placeListUrl) throws IOException, JSONException {
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/" + placeListUrl);
        Log.i(PlaceListFromServer.class.getName(),"jsonArrayFromWebservice " + jsonArrayFromWebservice);
        return returnParsedPlaces2(jsonArrayFromWebservice);
    }

    /**
     * Fixed endpoint with no parameters; the elements are parsed with PlaceJsonParser, like the
     * favourites list.
     */
    public List<Place> getPlacesRecentList() throws IOException, JSONException {
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/recent_locations");
        Log.i(PlaceListFromServer.class.getName(),"jsonArrayFromWebservice recent_locations " + jsonArrayFromWebservice);
        return returnParsedPlaces2(jsonArrayFromWebservice);
    }

    public List<Place> getPlacesFavouriteList() throws IOException, JSONException {
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/favourites");
        Log.i(PlaceListFromServer.class.getName(),"jsonArrayFromWebservice favourites " + jsonArrayFromWebservice);
        return returnParsedPlaces2(jsonArrayFromWebservice);
    }

    public List<Place> getPlacesTravelList(String city) throws IOException, JSONException {
        // city is URL-encoded before it goes into the query string, so spaces or '&' in a city
        // name reach the server escaped.
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/travel?city=" + URLEncoder.encode(city, "UTF-8"));
        Log.i(PlaceListFromServer.class.getName(),"jsonArrayFromWebservice travel " + jsonArrayFromWebservice);
        return returnParsedPlaces(jsonArrayFromWebservice);
    }

    public List<Place> getPlacesPopularList(String city) throws IOException, JSONException {
        // Same encoding and parser as getPlacesTravelList; only the endpoint path differs.
        JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/popular?city=" + URLEncoder.encode(city, "UTF-8"));
        Log.i(PlaceListFromServer.class.getName(),"jsonArrayFromWebservice popular " + jsonArrayFromWebservice);
        return returnParsedPlaces(jsonArrayFromWebservice);
    }
    
    
    /**
     * Parses the array with the one-argument getParsedArray overload, which takes no element
     * parser.
     */
    public ArrayList<String> getHourlyCountries() throws IOException, JSONException {
       JSONArray jsonArrayFromWebservice = httpHandler.getJSONArrayFromWebservice("https://api-dev.example/customers/hourly_package_countries");
        return returnParsedHourlyCountries(jsonArrayFromWebservice);
    }

    private ArrayList<String> returnParsedHourlyCountries(JSONArray jsonArrayFromWebservice) throws JSONException {
        return hourlyCountriesArrayParser.getParsedArray(jsonArrayFromWebservice);
    }

    
    /**
     * Element parser is PlaceJsonParser, the same one addToFavourites uses to serialise a place,
     * so favourites are read and written through one parser.
     */
    private List<Place> returnParsedPlaces2(JSONArray jsonArrayFromWebservice) throws JSONException {
        return placesArrayParser.getParsedArray(jsonArrayFromWebservice, placeJsonParser);
    }

    /**
     * Serialises the place with PlaceJsonParser, prints the JSON to standard output and POSTs it;
     * the response body is not read.
     */
    public void addToFavourites(Place place) throws IOException, JSONException {
        JSONObject placeAsJson = placeJsonParser.asJson(place);
        System.out.println("JSON FAVORITOS " + placeAsJson.toString());
        httpHandler.executePost("https://api-dev.example/favourites", placeAsJson.toString());
    }

    public void removeFromFavourites(Place place) throws IOException, JSONException {
        // The favourite is identified only by the place's id placed in the path, so place must be
        // non-null.
        httpHandler.executeDelete("https://api-dev.example/favourites/" + place.getId());
    }
    
}
