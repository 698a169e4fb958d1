/*
 * Talks to the Google Places and Geocoding web services and turns their JSON into app objects.
 * autocomplete builds a Places autocomplete URL from the API key, a country filter, an optional
 * location bias and the typed text, downloads it through downloadStuff, and maps each prediction
 * to a Suggestion. A Suggestion's reference then feeds location or locationWithReference. Both
 * fetch Place Details through details and build a Place from its coordinates and address. The
 * static getFromLocation reverse-geocodes coordinates into android Address objects with Apache
 * HttpClient.
 */
package pe.alvavex.utils;

import android.location.Address;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Place;

public class GooglePlaces {
    private static final String LOG_TAG = "MerchantApp";

    /**
     * Places URLs are assembled as base + type + output, so the autocomplete endpoint is
     * PLACES_API_BASE + "/autocomplete" + "/json".
     */
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";

    /**
     * Sent unencoded as the key parameter of each Places request built here; getFromLocation does
     * not use it.
     */
    private String apiKey;

    private static final String ADDRESS_COMPONENTS = "address_components";

    private static final String LONG_NAME = "long_name";

    private static final String ROUTE = "route";
    private static final String NEIGHBORHOOD = "neighborhood";

    private static final String STREET_NUMBER = "street_number";

    private static final String FORMATTED_ADDRESS = "formatted_address";

    private static final String NAME = "name";

    private static final String ESTABLISHMENT = "establishment";

    private static final String TYPES = "types";

    public GooglePlaces(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Returns the whole response body as text, or null when the URL is malformed or when
     * connecting or reading fails. HttpURLConnection reports HTTP error statuses as an IOException
     * from getInputStream, so those cases also give null. The reader uses the platform default
     * charset, and the connection is disconnected on every path.
     */
    private static String downloadStuff(String downUrl) {
        Log.i("URL GOOGLE ", downUrl);
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        InputStreamReader in = null;

        try {
            URL url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];

            // Only the first read chars of buff are appended, because a chunk can be partial; a
            // 2500-char body arrives as chunks of 1024, 1024 and 452.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }

    /**
     * Returns one Suggestion per prediction, in response order. It returns null if the download or
     * the parse fails before the list is built. A bad prediction partway through returns the
     * suggestions already parsed, because the catch-all keeps resultList as it stands.
     */
    public ArrayList<Suggestion> autocomplete(String input, Address location) {
        Log.i(GooglePlaces.class.toString() + " autocomplete input ", input);
        ArrayList<Suggestion> resultList = null;

        StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
        sb.append("?sensor=true&key=" + apiKey);

        // getCountryCode must be non-null here, since this code sits outside any try.
        if (location != null) {
            // The English locale gives a dot as the decimal separator on any device, and at most
            // six fraction digits are kept, so -12.0463731 becomes -12.046373.
            NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
            formatter.setMaximumFractionDigits(6);

            // Limit request search just to the country of the location found
            sb.append("&components=country:" + location.getCountryCode().toLowerCase());
            // Request suggestions delimited in a perimeter of 50000 metters of
            // the position that we want to show
            sb.append("&location=" + formatter.format(location.getLatitude()) + "," + formatter.format(location.getLongitude()));
            sb.append("&radius=50000");
        } else {
            // Without a location, the search uses one fixed country filter and no radius.
            sb.append("&components=country:pe");
        }

        try {
            // The input is form-encoded so spaces and symbols survive in the query; "Main St 5"
            // becomes "Main+St+5".
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        }

        try {
            // A null body from a failed download makes this parse throw, and the catch-all turns
            // that into a null result.
            JSONObject jsonObj = new JSONObject(downloadStuff(sb.toString()));
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            resultList = new ArrayList<Suggestion>(predsJsonArray.length());

            for (int i = 0; i < predsJsonArray.length(); i++) {
                JSONObject item = predsJsonArray.getJSONObject(i);
                Suggestion suggestion = new Suggestion();

                // Each prediction must have both members, or getString throws and parsing stops.
                suggestion.description = item.getString("description");
                suggestion.reference = item.getString("reference");

                resultList.add(suggestion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        Log.i(GooglePlaces.class.toString() + " autocomplete resultlist ", String.valueOf(resultList));

        return resultList;
    }

    /**
     * A null description makes the Place use the formatted_address from the details.
     */
    public Place location(String ref) {
    	return location(ref, null);
    }
    
    /**
     * Fetches Place Details for ref and takes the address from desc, or from formatted_address
     * when desc is null. It strips digits from the address's second-to-last comma-separated part
     * and returns a Place with that address and the result's coordinates. It returns null when the
     * download fails or when result, geometry, location, lat, lng, or a needed formatted_address
     * is missing.
     */
    public Place location(String ref, String desc) {
    	double lat;
        double lng;
        String address;
        
    	Log.i("Manual Entry: reference", ref);
    
        // A null details result, from a failed download, yields a null place.
        JSONObject details = this.details(ref);
        if (details == null) {
            return null;
        }

        Place location = null;

        try {
            JSONObject result = details.getJSONObject("result");
            Log.i("Manual Entry: result", result.toString());
            JSONObject geometry = result.getJSONObject("geometry");
            JSONObject latLng = geometry.getJSONObject("location");

            if (desc == null) {
                address = result.getString(FORMATTED_ADDRESS);
            } else {
                address = desc;
            }

            // Remove digits from the second-to-last comma-separated part
            if (address != null) {
                String addressFinal = "";

                // Example: "Main St 5, Town 12345, Country" splits into three parts; index 1 loses
                // its digits, and rejoining gives "Main St 5, Town , Country". A one-part address
                // has no second-to-last index and comes back unchanged. split drops trailing empty
                // parts, so a trailing comma is lost.
                String[] splitStuff = address.split("\\,");

                for (int i = 0; i < splitStuff.length; i++) {
                    if (i == splitStuff.length - 2) {
                        splitStuff[i] = splitStuff[i].replaceAll("\\d", "");
                    }
                    if (i == splitStuff.length - 1) {
                        addressFinal += splitStuff[i];
                    } else {
                        addressFinal += splitStuff[i] + ",";
                    }
                }
                address = addressFinal;
                System.out.println("final " + address);
            }

            lat = latLng.getDouble("lat");
            lng = latLng.getDouble("lng");
            
            location = new Place(address, lat, lng);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return location;
    }

    /**
     * Downloads the Place Details JSON for a reference, which is appended without URL encoding. It
     * returns the parsed object, or null when the download fails or the body is not valid JSON.
     * The status member is not checked, so callers see an error reply only when their own read of
     * "result" fails.
     */
    public JSONObject details(String ref) {
        StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_DETAILS + OUT_JSON);
        sb.append("?sensor=true&key=" + apiKey);
        sb.append("&reference=" + ref);

        JSONObject jsonObj = null;

        try {
            Log.i("REFERENCE ", sb.toString());
            String json = downloadStuff(sb.toString());
            if (json != null) {
                jsonObj = new JSONObject(json);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return jsonObj;
    }

    /**
     * Returns up to maxResult Addresses, each with one address line, a locality and coordinates.
     * null means the request or the parse failed before the list was created. An empty list means
     * the status was not OK, there were no results, or maxResult was zero or less. An error inside
     * a result keeps the addresses already added.
     */
    public static List<Address> getFromLocation(double lat, double lng,
                                                int maxResult) {
        // Locale.ENGLISH makes %f print a dot and six decimals, so a latitude of -12.0464 gives
        // -12.046400. The language parameter receives the default locale's country code.
        String address = String
                .format(Locale.ENGLISH,
                        "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=false&language="
                                + Locale.getDefault().getCountry(), lat, lng);

        Log.i(GooglePlaces.class.getName(), address);

        HttpGet httpGet = new HttpGet(address);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;

        List<Address> retList = null;

        try {
            client.getParams().setParameter("http.useragent",
                    "Mozilla/5.0 (Java) Gecko/20081007 java-geocoder");

            // Connecting gives up after 5 s, and a read gives up after 25 s without data.
            client.getParams().setIntParameter("http.connection.timeout",
                    5 * 1000);
            client.getParams().setIntParameter("http.socket.timeout",
                    25 * 1000);

            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();

            String json = EntityUtils.toString(entity, "UTF-8");

            Log.i(GooglePlaces.class.getName(), json);

            JSONObject jsonObject = new JSONObject(json);

            retList = new ArrayList<Address>();

            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONArray("results");

                if (results.length() > 0) {
                    for (int i = 0; i < results.length() && i < maxResult; i++) {
                        JSONObject result = results.getJSONObject(i);

                        Address addr = new Address(Locale.getDefault());

                        JSONArray addressArray = result.getJSONArray(ADDRESS_COMPONENTS);

                        String route = "", streetNumber = "";

                        // Every type of a component is checked. Route and neighborhood names are
                        // joined with ", " in response order, so route "Main St" followed by
                        // neighborhood "Centro" gives "Main St, Centro".
                        for (int j = 0; j < addressArray.length(); j++) {
                            JSONObject addressObject = addressArray.getJSONObject(j);

                            JSONArray typesArray = addressObject.getJSONArray(TYPES);

                            for (int k = 0; k < typesArray.length(); k++) {
                                String type = typesArray.getString(k);
                                if (type.equals("locality")) {
                                    addr.setLocality(addressObject.getString(LONG_NAME));
                                } else if (type.equals(STREET_NUMBER)) {
                                    streetNumber = addressObject.getString(LONG_NAME);
                                } else if (type.equals(ROUTE) || NEIGHBORHOOD.equalsIgnoreCase(type)) {
                                    if (route.equalsIgnoreCase("")) {
                                        route = addressObject.getString(LONG_NAME);
                                    } else {
                                        route = route + ", " + addressObject.getString(LONG_NAME);
                                    }
                                }
                            }
                        }

                        if (route == null || route.equalsIgnoreCase("")) {
                            if(result.has(FORMATTED_ADDRESS)) {
                                route = result.getString(FORMATTED_ADDRESS);
                            }
                        }

                        // A missing street number leaves a trailing space, as in "Main St ".
                        addr.setAddressLine(0, route + " " + streetNumber);
                        addr.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                        addr.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                        retList.add(addr);
                    }
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(GooglePlaces.class.getName(),
                    "Error calling Google geocode webservice.", e);
        } catch (IOException e) {
            Log.e(GooglePlaces.class.getName(),
                    "Error calling Google geocode webservice.", e);
        } catch (JSONException e) {
            Log.e(GooglePlaces.class.getName(),
                    "Error parsing Google geocode webservice response.", e);
        }

        return retList;
    }

    /**
     * Like location, but composes the address from route and neighborhood names plus the street
     * number, and sets a reference made of the street number and, for an establishment, its name.
     * Example: street number "5", route "Main St", an establishment type and the name "Cafe" give
     * the address "Main St 5" and the reference "5 Cafe". Returns null on a failed download or a
     * missing JSON member.
     */
    public Place locationWithReference(String reference) {

        double lat;
        double lng;
        String address = "";
        String route = null;
        String streetNumber = null;
        String establishmentName;

        Log.i("Manual Entry: reference", reference);

        JSONObject details = this.details(reference);

        Place location = null;

        String referenceGeocode = "";

        try {
            // details may be null on download failure; that yields a null place.
            if (details == null) {
                return null;
            }
            JSONObject result = details.getJSONObject("result");
            Log.i("Manual Entry: result", result.toString());

            JSONArray addresComponents = result.getJSONArray(ADDRESS_COMPONENTS);
            JSONObject geometry = result.getJSONObject("geometry");
            JSONObject latLng = geometry.getJSONObject("location");

            // Only the first type of each component decides how that component is used.
            for (int i = 0; i < addresComponents.length(); i++) {
                JSONObject addressComponent = addresComponents.getJSONObject(i);
                JSONArray typesArray = addressComponent.getJSONArray(TYPES);

                if (typesArray != null && typesArray.length() > 0) {
                    if (STREET_NUMBER.equalsIgnoreCase(typesArray.getString(0))) {
                        streetNumber = addressComponent.getString(LONG_NAME);
                    } else if (ROUTE.equalsIgnoreCase(typesArray.getString(0)) || NEIGHBORHOOD.equalsIgnoreCase(typesArray.getString(0))) {

                        if (route == null || route.equalsIgnoreCase("")) {
                            route = addressComponent.getString(LONG_NAME);
                        } else {
                            route = route + ", " + addressComponent.getString(LONG_NAME);
                        }
                    }
                }
            }

            // If there is neither a formatted_address nor a route, the address stays empty, and a
            // street number alone then gives " 5".
            if (route == null || route.equalsIgnoreCase("")) {
            	if(result.has(FORMATTED_ADDRESS)) {
            		address = result.getString(FORMATTED_ADDRESS);
            	}
            } else {
                address = route;
            }

            if (streetNumber != null) {
                address = address + " " + streetNumber;
                referenceGeocode = streetNumber;
            }

            JSONArray typesArray = result.getJSONArray(TYPES);

            // The first establishment type adds the result's name and ends the scan; a missing
            // name throws and yields a null Place.
            for (int i = 0; i < typesArray.length(); i++) {
                String type = typesArray.getString(i);

                if (ESTABLISHMENT.equalsIgnoreCase(type)) {
                    establishmentName = result.getString(NAME);
                    if (establishmentName != null && referenceGeocode != null) {
                        if (referenceGeocode.equalsIgnoreCase("")) {
                            referenceGeocode = establishmentName;
                        } else {
                            referenceGeocode = referenceGeocode + " " + establishmentName;
                        }
                    }
                    break;
                }
            }

            lat = latLng.getDouble("lat");
            lng = latLng.getDouble("lng");
            location = new Place(address, lat, lng);

            // The reference is empty when there is neither a street number nor an establishment
            // name.
            location.setReference(referenceGeocode);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return location;
    }

    /**
     * description is the display text, and reference is the token passed on to details, location
     * or locationWithReference.
     */
    public static class Suggestion {
        public String description;
        public String reference;
    }
}
