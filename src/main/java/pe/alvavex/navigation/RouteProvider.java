/*
 * Fetches the driving route between two coordinates from the directions web service and turns the
 * JSON reply into a Route. getRouteBetweenPoints builds the URL, performs the HTTP GET with fixed
 * timeouts and passes the parsed body to parseRoute. parseRoute keeps only the first route and its
 * first leg, and decodePolyline expands that route's encoded overview line into coordinates. A
 * failed request or a non-200 reply ends in IOException; a status other than OK or a missing field
 * ends in JSONException.
 */
package pe.alvavex.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MapCoordinates;
import pe.alvavex.entity.Route;

/**
 * Asks Google's directions web service for the driving route between two points. The route
 * carries the first leg's distance (metres) and duration (seconds, as the estimated arrival time)
 * and the points of the route's overview line.
 */
public class RouteProvider {

	/**
	 * Placeholders 1 to 4 take the start latitude, start longitude, end latitude and end
	 * longitude, in that order.
	 */
	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json?origin=%1$f,%2$f&destination=%3$f,%4$f&sensor=false";

	public Route getRouteBetweenPoints(LatLng start, LatLng end) throws IOException, JSONException {
		// Locale.ENGLISH keeps the coordinates dot-separated.
		String url = String.format(Locale.ENGLISH, DIRECTIONS_URL, start.latitude, start.longitude, end.latitude, end.longitude);
		Log.i(RouteProvider.class.getName(), url);

		HttpClient client = new DefaultHttpClient();
		// 5 seconds to open the connection and 25 seconds of socket inactivity before the request
		// fails with an IOException.
		client.getParams().setIntParameter("http.connection.timeout", 5 * 1000);
		client.getParams().setIntParameter("http.socket.timeout", 25 * 1000);
		HttpResponse response = client.execute(new HttpGet(url));
		int statusCode = response.getStatusLine().getStatusCode();
		// The body is read before the status check, so a non-200 reply throws with only its status
		// code in the message.
		String json = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (statusCode != 200) {
			throw new IOException("Directions request returned " + statusCode);
		}
		return parseRoute(new JSONObject(json));
	}

	private Route parseRoute(JSONObject directions) throws JSONException {
		String status = directions.getString("status");
		// The status is compared case-insensitively; any other value, such as ZERO_RESULTS,
		// becomes a JSONException that carries that value.
		if (!"OK".equalsIgnoreCase(status)) {
			throw new JSONException("No route found: " + status);
		}
		// An empty routes or legs array makes getJSONObject(0) throw JSONException.
		JSONObject firstRoute = directions.getJSONArray("routes").getJSONObject(0);
		JSONObject leg = firstRoute.getJSONArray("legs").getJSONObject(0);

		Route route = new Route();
		route.setDistance(leg.getJSONObject("distance").getInt("value"));
		route.setEstimatedArrivalTime(leg.getJSONObject("duration").getLong("value"));
		route.addAllPoints(decodePolyline(firstRoute.getJSONObject("overview_polyline").getString("points")));
		return route;
	}

	/**
	 * Decodes Google's encoded polyline format (five-bit chunks, offsets in 1e-5 degrees).
	 */
	private List<MapCoordinates> decodePolyline(String encoded) {
		List<MapCoordinates> points = new ArrayList<MapCoordinates>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		// Each point is two encoded numbers, latitude then longitude, each a difference from the
		// previous point; lat and lng keep the running sums in 1e-5 degrees.
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int d = 0; d < 2; d++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					// Subtracting 63 yields a chunk whose bit 0x20 means another chunk follows and
					// whose low five bits are data, least significant chunk first.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit holds the sign: result 4 gives 2, and result 3 gives ~1, which is
				// -2.
				delta[d] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			MapCoordinates point = new MapCoordinates();
			// A running sum of 3850000 becomes 38.5 degrees.
			point.setLatitude(lat / 1e5);
			point.setLongitude(lng / 1e5);
			points.add(point);
		}
		return points;
	}

}
