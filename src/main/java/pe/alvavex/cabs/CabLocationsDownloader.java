/*
 * Fetches the full list of cab positions from a fixed web-service URL and turns the returned JSON
 * array into SingleCabLocation objects. It pairs the generic array parser with the cab-specific
 * element parser, both injected here.
 */
package pe.alvavex.cabs;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pe.alvavex.entity.SingleCabLocation;
import pe.alvavex.entity.json.CabLocationJsonParser;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.http.HttpHandler;

public class CabLocationsDownloader {

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private JsonArrayParser<SingleCabLocation> jsonArrayParser;

    @Inject
    private CabLocationJsonParser singleElementJsonParser;

    /**
     * Network or parsing failures are not caught here; they reach the caller as IOException or
     * JSONException.
     */
    public List<SingleCabLocation> getCabLocations(LatLng myLocation) throws IOException, JSONException {
        JSONArray jsonArray = httpHandler.getJSONArrayFromWebservice("https://taxi-backend.example/cabs/");
        return jsonArrayParser.getParsedArray(jsonArray, singleElementJsonParser);
    }

}
