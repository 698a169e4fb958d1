/*
 * Part of the replacement backend (see Backend): stands in for Google's web APIs on
 * maps.googleapis.com: Places autocomplete and details over the small place list in data.json,
 * reverse geocoding to the nearest listed place, and directions as a straight route with its
 * distance and driving time. Answers keep Google's JSON shape (status, predictions, result,
 * results, routes).
 */
package stubs.backend;

import static stubs.backend.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

final class Google {

    private final Backend b;

    Google(Backend b) {
        this.b = b;
    }

    JsonElement handle(Request r) {
        if (!r.method.equals("GET")) return null;
        if (r.path.equals("/maps/api/place/autocomplete/json")) return autocomplete(r.query);
        if (r.path.equals("/maps/api/place/details/json")) return details(r.query);
        if (r.path.equals("/maps/api/geocode/json")) return geocode(r.query);
        if (r.path.equals("/maps/api/directions/json")) return directions(r.query);
        return null;
    }

    private JsonElement autocomplete(Map<String, String> q) {
        if (blank(q.get("key"))) return denied();
        String input = plain(q.get("input"));
        if (input.trim().isEmpty()) return obj("status", "INVALID_REQUEST", "predictions", new JsonArray());
        String country = q.containsKey("components") ? q.get("components").replaceFirst("^country:", "") : null;
        double[] centre = latLng(q.get("location"));
        double radius = blank(q.get("radius")) ? Double.MAX_VALUE : Double.parseDouble(q.get("radius"));
        JsonArray predictions = new JsonArray();
        for (JsonObject p : list(b.data.get("places"))) {
            if (country != null && !country.equalsIgnoreCase(str(p, "country_code"))) continue;
            // Places beyond the radius are dropped outright. Google only biases predictions toward
            // location and radius unless strictbounds is also sent.
            if (centre != null && distance(centre[0], centre[1], num(p, "latitude"), num(p, "longitude")) > radius) continue;
            String text = plain(str(p, "name") + " " + address(p));
            boolean all = true;
            // Every typed word must appear somewhere in the place's name or address, a plainer
            // test than Google's prediction matching.
            for (String word : input.trim().split("\\s+")) all &= text.contains(word);
            if (all) {
                predictions.add(obj("description", str(p, "name") + ", " + address(p), "reference", str(p, "id"),
                        "place_id", str(p, "id"), "types", p.get("types")));
            }
        }
        return obj("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private JsonElement details(Map<String, String> q) {
        if (blank(q.get("key"))) return denied();
        String ref = q.containsKey("reference") ? q.get("reference") : q.get("placeid");
        if (blank(ref)) return obj("status", "INVALID_REQUEST");
        for (JsonObject p : list(b.data.get("places"))) {
            if (str(p, "id").equals(ref)) return obj("status", "OK", "result", result(p));
        }
        return obj("status", "NOT_FOUND");
    }

    private JsonElement geocode(Map<String, String> q) {
        // Neither this method nor directions checks for a key, unlike Google, which answers
        // REQUEST_DENIED without one. Google's reverse geocoding also returns several address
        // results for any point, but here only the single nearest listed place within the data's
        // service radius comes back, and ZERO_RESULTS is returned beyond that radius.
        double[] point = latLng(q.get("latlng"));
        if (point == null) return obj("status", "INVALID_REQUEST", "results", new JsonArray());
        JsonObject nearest = null;
        double best = b.data.get("service_radius_km").getAsDouble() * 1000;
        for (JsonObject p : list(b.data.get("places"))) {
            double d = distance(point[0], point[1], num(p, "latitude"), num(p, "longitude"));
            if (d < best) {
                nearest = p;
                best = d;
            }
        }
        JsonArray results = new JsonArray();
        if (nearest != null) results.add(result(nearest));
        return obj("status", nearest == null ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private JsonElement directions(Map<String, String> q) {
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        // Only "lat,lng" pairs are read, whereas Google's Directions API also accepts addresses
        // and place IDs. The route is one straight leg of one step rather than a path along real
        // roads.
        if (from == null || to == null) return obj("status", "NOT_FOUND", "routes", new JsonArray());
        double metres = distance(from[0], from[1], to[0], to[1]);
        int seconds = b.seconds(metres);
        JsonObject distance = obj("text", String.format(Locale.ENGLISH, "%.1f km", metres / 1000), "value", (int) Math.round(metres));
        JsonObject duration = obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
        JsonObject start = obj("lat", from[0], "lng", from[1]), end = obj("lat", to[0], "lng", to[1]);
        JsonObject line = obj("points", polyline(from, to));
        JsonArray steps = new JsonArray();
        steps.add(obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "polyline", line, "html_instructions", "Sigue hasta el destino", "travel_mode", "DRIVING"));
        JsonArray legs = new JsonArray();
        legs.add(obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "start_address", nearestAddress(from), "end_address", nearestAddress(to), "steps", steps));
        JsonObject bounds = obj("northeast", obj("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", obj("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        JsonArray routes = new JsonArray();
        routes.add(obj("summary", "", "bounds", bounds, "legs", legs, "overview_polyline", line));
        return obj("status", "OK", "routes", routes);
    }

    /** A listed place the way Places details and geocoding describe it. */
    private static JsonObject result(JsonObject p) {
        JsonArray components = new JsonArray();
        components.add(component(str(p, "street_number"), str(p, "street_number"), "street_number"));
        components.add(component(str(p, "route"), str(p, "route"), "route"));
        components.add(component(str(p, "neighborhood"), str(p, "neighborhood"), "neighborhood", "political"));
        components.add(component(str(p, "city"), str(p, "city"), "locality", "political"));
        components.add(component(str(p, "country"), str(p, "country_code").toUpperCase(Locale.ENGLISH), "country", "political"));
        return obj("address_components", components, "formatted_address", address(p), "name", str(p, "name"),
                "geometry", obj("location", obj("lat", p.get("latitude"), "lng", p.get("longitude"))),
                "types", p.get("types"), "reference", str(p, "id"), "place_id", str(p, "id"));
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonArray t = new JsonArray();
        for (String type : types) t.add(type);
        return obj("long_name", longName, "short_name", shortName, "types", t);
    }

    private String nearestAddress(double[] point) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject p : list(b.data.get("places"))) {
            double d = distance(point[0], point[1], num(p, "latitude"), num(p, "longitude"));
            if (d < best) {
                nearest = p;
                best = d;
            }
        }
        return nearest == null ? "" : address(nearest);
    }

    private static JsonObject denied() {
        return obj("status", "REQUEST_DENIED", "error_message", "This API project needs an API key.", "predictions", new JsonArray());
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] latLng(String s) {
        if (blank(s)) return null;
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Lower case without accents, for matching what was typed. */
    private static String plain(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ENGLISH);
    }

    /** Google's encoded polyline of the points. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
