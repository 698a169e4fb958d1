/*
 * Part of the replacement backend (see Backend): stands in for the company servers' trip side:
 * fares from the distance between the two points and each cab type's day and night rates (or its
 * hourly package price) in data.json, orders with their ids and statuses, cancel and rating, cab
 * locations, cities and the fare tables, favourite places, recent places (from the customer's
 * orders) and the travel and popular places of a city.
 */
package stubs.backend;

import static stubs.backend.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Trips {

    private static final List<String> STATUSES = Arrays.asList("pending", "accepted", "arrived", "started", "finished", "canceled", "Not Accepted");
    private static final List<String> WORDS = Arrays.asList("pendiente", "aceptada", "con el conductor en la puerta", "en curso", "terminada", "cancelada", "sin conductor");
    private static final List<String> ACTIVE = Arrays.asList("accepted", "arrived", "started");
    private static final String[] PACKAGES = {"2hrs", "4hrs", "8hrs", "full"};

    private final Backend b;
    private final Map<String, JsonObject> orders = new LinkedHashMap<String, JsonObject>();
    private final List<JsonObject> favourites = new ArrayList<JsonObject>();

    Trips(Backend b) {
        this.b = b;
    }

    JsonElement handle(Request r) {
        if (r.is("POST", "/services/fare")) return fare(r.body, false);
        if (r.is("POST", "/services/multi_order_fare")) return fare(r.body, true);
        if (r.is("POST", "/orders/multi_city_save")) return save(b.accounts.customer(r), r.body);
        if (r.is("GET", "/customers/orders")) {
            String id = str(b.accounts.customer(r), "id");
            List<JsonObject> mine = ordersOf(id);
            JsonArray out = new JsonArray();
            for (int i = mine.size() - 1; i >= 0; i--) out.add(view(mine.get(i)));
            return out;
        }
        if (r.match("GET", "/orders/*")) return view(own(r));
        if (r.match("PUT", "/customers/orders/*/cancel")) {
            JsonObject order = own(r);
            if (!"pending".equals(str(order, "status")) && !"accepted".equals(str(order, "status")) && !"arrived".equals(str(order, "status"))) {
                throw fail(422, NOT_ALLOWED, "La reserva ya no se puede cancelar");
            }
            order.addProperty("status", "canceled");
            return view(order);
        }
        if (r.match("PUT", "/orders/*/rating")) {
            JsonObject order = own(r);
            if (!"finished".equals(str(order, "status"))) throw fail(422, NOT_ALLOWED, "Solo se califica un viaje terminado");
            JsonObject rating = obj("comment", str(r.body, "customer_comment"));
            for (String key : new String[] {"driver_rating", "car_rating"}) {
                String value = need(r.body, key);
                float stars;
                try {
                    stars = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    throw fail(422, BAD_REQUEST, key + " no es un número");
                }
                if (stars < 0 || stars > 5) throw fail(422, BAD_REQUEST, key + " va de 0 a 5");
                rating.addProperty(key, value);
            }
            order.add("rating", rating);
            return obj("success", true);
        }
        if (r.is("GET", "/cabs")) {
            JsonArray out = new JsonArray();
            for (JsonObject cab : list(b.data.get("cabs"))) out.add(cabView(cab));
            return out;
        }
        if (r.match("GET", "/cabs/*")) return cabView(cab(r.arg));
        if (r.is("GET", "/cab_types/find_city_list")) {
            JsonArray out = new JsonArray();
            for (JsonObject city : list(b.data.get("cities"))) out.add(str(city, "name"));
            return out;
        }
        if (r.is("GET", "/customers/hourly_package_countries")) {
            JsonArray out = new JsonArray();
            for (JsonObject city : list(b.data.get("cities"))) {
                if (city.get("hourly_packages").getAsBoolean() && !out.contains(city.get("country"))) out.add(city.get("country"));
            }
            return out;
        }
        if (r.is("GET", "/cab_types/fetch_cab_types") || r.is("GET", "/fares/city_info")) {
            JsonArray out = new JsonArray();
            for (JsonObject t : list(b.data.get("cab_types"))) out.add(fareEntry(t));
            return out;
        }
        if (r.is("GET", "/fares/hourly_package_info")) {
            JsonObject out = new JsonObject();
            for (String p : PACKAGES) {
                JsonArray entries = new JsonArray();
                for (JsonObject t : list(b.data.get("cab_types"))) {
                    if (!t.has("hourly")) continue;
                    JsonObject e = fareEntry(t);
                    e.add("day", t.getAsJsonObject("hourly").get(p));
                    e.add("night", t.getAsJsonObject("hourly").get(p));
                    e.add("wait_time_fare", t.getAsJsonObject("hourly").get("extra_hour"));
                    entries.add(e);
                }
                out.add(p, entries);
            }
            return out;
        }
        if (r.is("GET", "/favourites")) {
            String id = str(b.accounts.customer(r), "id");
            JsonArray out = new JsonArray();
            for (JsonObject f : favourites) {
                if (str(f, "customer_id").equals(id)) out.add(placeView(f));
            }
            return out;
        }
        if (r.is("POST", "/favourites")) {
            JsonObject c = b.accounts.customer(r);
            JsonObject f = place(r.body);
            f.addProperty("id", b.newId());
            f.addProperty("customer_id", str(c, "id"));
            favourites.add(f);
            return placeView(f);
        }
        if (r.match("DELETE", "/favourites/*")) {
            String id = str(b.accounts.customer(r), "id");
            for (JsonObject f : favourites) {
                if (str(f, "id").equals(r.arg) && str(f, "customer_id").equals(id)) {
                    favourites.remove(f);
                    return obj("success", true);
                }
            }
            throw fail(404, NOT_FOUND, "Favorito no encontrado");
        }
        if (r.is("GET", "/recent_locations")) {
            List<JsonObject> mine = ordersOf(str(b.accounts.customer(r), "id"));
            JsonArray out = new JsonArray();
            Set<String> seen = new HashSet<String>();
            for (int i = mine.size() - 1; i >= 0 && out.size() < 10; i--) {
                for (String key : new String[] {"start_location", "end_location"}) {
                    JsonObject p = mine.get(i).getAsJsonObject(key);
                    if (p != null && p.has("latitude") && !p.get("latitude").isJsonNull() && seen.add(str(p, "address"))) out.add(placeView(p));
                }
            }
            return out;
        }
        if (r.is("GET", "/travel") || r.is("GET", "/popular")) {
            String city = r.query.get("city"), kind = r.path.substring(1);
            JsonArray out = new JsonArray();
            for (JsonObject p : list(b.data.get("places"))) {
                if (str(p, "city").equalsIgnoreCase(String.valueOf(city)) && p.get(kind).getAsBoolean()) {
                    out.add(obj("id", str(p, "id"), "address", str(p, "name") + ", " + str(p, "route") + " " + str(p, "street_number"),
                            "location", obj("latitude", p.get("latitude"), "longitude", p.get("longitude"))));
                }
            }
            return out;
        }
        return null;
    }

    // ---- fares

    /**
     * The fare answer for {order_type, start_location, end_location?, package_type?, days?}. The
     * fares of all services (multi_order_fare) are also asked with no place (0,0, the app's way of
     * asking for the cab types before it knows where the user is): the home city, the first
     * listed, answers then.
     */
    private JsonObject fare(JsonObject q, boolean allServices) {
        String type = need(q, "order_type");
        JsonObject start = place(q.has("start_location") && q.get("start_location").isJsonObject() ? q.getAsJsonObject("start_location") : null);
        JsonObject end = "p2p".equals(type) && q.has("end_location") && q.get("end_location").isJsonObject()
                ? place(q.getAsJsonObject("end_location")) : null;
        JsonObject city = allServices && num(start, "latitude") == 0 && num(start, "longitude") == 0
                ? list(b.data.get("cities")).iterator().next() : b.cityAt(num(start, "latitude"), num(start, "longitude"));
        String pack = "hourly".equals(type) ? packageKey(str(q, "package_type")) : null;
        int days = "full".equals(pack) && q.has("days") ? Math.max(1, q.get("days").getAsInt()) : 1;
        double metres = end == null ? 0 : distance(num(start, "latitude"), num(start, "longitude"), num(end, "latitude"), num(end, "longitude"));
        JsonArray fares = new JsonArray(), costs = new JsonArray(), corporate = new JsonArray();
        for (JsonObject t : b.cabTypes(city)) {
            double day, night;
            if (pack != null) {
                if (!t.has("hourly")) continue;
                day = night = t.getAsJsonObject("hourly").get(pack).getAsDouble() * days;
            } else {
                double km = metres / 1000;
                day = Math.max(num(t, "minimum_fare_day"), num(t, "initial_fee_day") + num(t, "day") * km);
                night = Math.max(num(t, "minimum_fare_night"), num(t, "initial_fee_night") + num(t, "night") * km);
            }
            JsonObject cab = nearestFreeCab(num(start, "latitude"), num(start, "longitude"), Arrays.asList(str(t, "category")));
            JsonObject entry = fareEntry(t);
            entry.addProperty("country_phone_code", str(city, "country_phone_code"));
            entry.addProperty("availability", cab == null ? 0 : 1);
            fares.add(entry);
            JsonObject cost = obj("category", str(t, "category"), "day", round2(day), "night", round2(night),
                    "fee", t.get("fee"), "per_km", t.get("day"));
            if (cab != null) {
                cost.addProperty("duration", b.seconds(distance(num(cab, "latitude"), num(cab, "longitude"), num(start, "latitude"), num(start, "longitude"))));
            }
            costs.add(cost);
            if (t.get("corporate").getAsBoolean()) corporate.add(cost);
        }
        return obj("estimated_distance", (int) Math.round(metres), "estimated_duration", b.seconds(metres),
                "fares", fares, "estimated_cost", costs, "estimated_cost_corporate", corporate);
    }

    /** "2 HRS", "2hrs" give 2hrs; "FULL DAY", "full" give full. */
    private static String packageKey(String given) {
        String p = given == null ? "" : given.toLowerCase().replace(" ", "");
        if (p.startsWith("full")) return "full";
        for (String known : PACKAGES) {
            if (p.equals(known) || p.equals(known.replace("hrs", "hr"))) return known;
        }
        throw fail(422, BAD_REQUEST, "Paquete por horas desconocido: " + given);
    }

    /** A cab type of the data file as the fare tables show it. */
    private static JsonObject fareEntry(JsonObject t) {
        JsonObject e = t.deepCopy();
        e.remove("hourly");
        e.remove("corporate");
        return e;
    }

    // ---- orders

    private JsonElement save(JsonObject c, JsonObject q) {
        if (!q.has("order") || !q.get("order").isJsonObject()) throw fail(422, BAD_REQUEST, "Falta order");
        JsonObject order = q.getAsJsonObject("order").deepCopy();
        JsonObject estimate = fare(order, false);
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (JsonObject f : list(estimate.get("fares"))) names.put(str(f, "category"), str(f, "display_category_name"));
        JsonArray asked = order.has("requested_cab_types") && order.get("requested_cab_types").isJsonArray()
                ? order.getAsJsonArray("requested_cab_types") : new JsonArray();
        if (asked.size() == 0) {
            for (String category : names.keySet()) asked.add(category);
        }
        JsonArray described = new JsonArray();
        for (JsonElement category : asked) {
            String name = names.get(category.getAsString());
            if (name == null) throw fail(422, BAD_REQUEST, "No hay " + category.getAsString() + " en esta ciudad");
            described.add(name);
        }
        String coupon = str(order, "coupon_code");
        if (!blank(coupon) && b.coupons.held(c, coupon) == null) b.coupons.add(c, coupon);
        String id = b.newId();
        order.addProperty("id", id);
        order.addProperty("customer_id", str(c, "id"));
        order.addProperty("status", "pending");
        order.addProperty("created_at", now());
        order.addProperty("api_version", 1);
        if (blank(str(order, "phone"))) order.addProperty("phone", str(c, "phone"));
        JsonElement pickup = order.get("requested_pickup_time");
        if (pickup != null && pickup.isJsonPrimitive() && pickup.getAsJsonPrimitive().isNumber()) {
            // Sent in milliseconds; kept and answered as a UTC date-time without millis.
            order.addProperty("requested_pickup_time", java.time.Instant.ofEpochSecond(pickup.getAsLong() / 1000).toString());
        }
        order.add("requested_cab_types", asked);
        order.add("requested_cab_desc", described);
        order.getAsJsonObject("start_location").addProperty("id", b.newId());
        if (order.has("end_location") && order.get("end_location").isJsonObject()) {
            order.getAsJsonObject("end_location").addProperty("id", b.newId());
        } else if ("p2p".equals(str(order, "order_type"))) {
            order.add("end_location", obj("id", "", "address", "", "latitude", null, "longitude", null));
        }
        for (Map.Entry<String, JsonElement> e : estimate.entrySet()) order.add(e.getKey(), e.getValue());
        orders.put(id, order);
        b.accounts.notify(str(c, "id"), "Reserva recibida", "Recibimos tu reserva, te avisamos cuando un conductor la acepte.", "new_order", id);
        return obj("id", id, "status", "pending");
    }

    private List<JsonObject> ordersOf(String customerId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject o : orders.values()) {
            if (str(o, "customer_id").equals(customerId)) out.add(o);
        }
        return out;
    }

    private JsonObject own(Request r) {
        JsonObject c = b.accounts.customer(r);
        JsonObject order = orders.get(r.arg);
        if (order == null || !str(order, "customer_id").equals(str(c, "id"))) throw fail(404, NOT_FOUND, "Reserva no encontrada");
        return order;
    }

    private static JsonObject view(JsonObject order) {
        JsonObject v = order.deepCopy();
        v.remove("customer_id");
        return v;
    }

    /** The dispatch side: accepted takes the nearest free cab of a requested type, finished writes the receipt. */
    void setStatus(String id, String status) {
        JsonObject order = orders.get(id);
        if (order == null || !STATUSES.contains(status)) throw new IllegalArgumentException(id + " " + status);
        JsonObject start = order.getAsJsonObject("start_location");
        if (ACTIVE.contains(status) && !order.has("cab")) {
            List<String> types = new ArrayList<String>();
            for (JsonElement t : order.getAsJsonArray("requested_cab_types")) types.add(t.getAsString());
            JsonObject cab = nearestFreeCab(num(start, "latitude"), num(start, "longitude"), types);
            if (cab == null) throw new IllegalStateException("no free cab for order " + id);
            JsonObject city = b.cityAt(num(cab, "latitude"), num(cab, "longitude"));
            JsonObject type = null;
            for (JsonObject t : b.cabTypes(city)) {
                if (str(t, "category").equals(str(cab, "cab_type"))) type = t;
            }
            JsonObject driver = cab.getAsJsonObject("driver").deepCopy();
            driver.addProperty("id", str(cab, "id"));
            driver.addProperty("cab_type", str(cab, "cab_type"));
            driver.add("cab_category_type", obj("display_category_name", str(type, "display_category_name"),
                    "start_day_hr", type.get("start_day_hr"), "start_night_hr", type.get("start_night_hr"),
                    "country_phone_code", str(city, "country_phone_code"), "currency", str(city, "currency")));
            order.add("cab", driver);
        }
        if ("finished".equals(status) && order.has("cab")) {
            JsonObject cab = order.getAsJsonObject("cab");
            JsonObject cost = null;
            for (JsonObject c : list(order.get("estimated_cost"))) {
                if (str(c, "category").equals(str(cab, "cab_type"))) cost = c;
            }
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            JsonObject kind = cab.getAsJsonObject("cab_category_type");
            boolean night = hour >= kind.get("start_night_hr").getAsInt() || hour < kind.get("start_day_hr").getAsInt();
            double fare = num(cost, night ? "night" : "day");
            int waited = order.has("waiting_time") ? order.get("waiting_time").getAsInt() : 0;
            int waitingCost = waited * b.data.get("waiting_per_minute").getAsInt();
            double discount = 0;
            JsonObject customer = b.accounts.customers.get(str(order, "customer_id"));
            if (!blank(str(order, "coupon_code"))) discount = b.coupons.spend(customer, str(order, "coupon_code"), fare + waitingCost);
            // A corporate booking is paid by the company: its credit covers what the coupon leaves.
            double corporate = "corporate".equalsIgnoreCase(str(order, "payment")) ? round2(fare + waitingCost - discount) : 0;
            order.add("order_receipt", obj("id", b.newId(), "fare", fare, "coupon_amount", round2(discount),
                    "charge_amount", round2(fare + waitingCost - discount - corporate), "waiting_cost", waitingCost,
                    "waiting_time", waited, "corporate_credit", corporate));
        }
        order.addProperty("status", status);
        String said = WORDS.get(STATUSES.indexOf(status));
        // The inbox row names the push the dispatch sends for the status (the app's inbox picks the row's action by it).
        String push = "Not Accepted".equals(status) ? "ELAPSE" : status.toUpperCase();
        b.accounts.notify(str(order, "customer_id"), "Reserva " + said, "Tu reserva está " + said + ".", "pe.alvavex.ommm." + push, id);
    }

    /** The minutes the driver waited at the pickup, as the dispatch records them. */
    void waited(String id, int minutes) {
        JsonObject order = orders.get(id);
        if (order == null || minutes < 0) throw new IllegalArgumentException(id + " " + minutes);
        order.addProperty("waiting_time", minutes);
    }

    // ---- cabs and places

    private JsonObject cab(String id) {
        for (JsonObject cab : list(b.data.get("cabs"))) {
            if (str(cab, "id").equals(id)) return cab;
        }
        throw fail(404, NOT_FOUND, "Taxi no encontrado");
    }

    private boolean busy(JsonObject cab) {
        for (JsonObject o : orders.values()) {
            if (ACTIVE.contains(str(o, "status")) && o.has("cab") && str(o.getAsJsonObject("cab"), "id").equals(str(cab, "id"))) return true;
        }
        return false;
    }

    private JsonObject nearestFreeCab(double lat, double lng, List<String> types) {
        JsonObject best = null;
        double bestDistance = b.data.get("service_radius_km").getAsDouble() * 1000;
        for (JsonObject cab : list(b.data.get("cabs"))) {
            double d = distance(lat, lng, num(cab, "latitude"), num(cab, "longitude"));
            if (types.contains(str(cab, "cab_type")) && "1".equals(str(cab, "current_status")) && !busy(cab) && d < bestDistance) {
                best = cab;
                bestDistance = d;
            }
        }
        return best;
    }

    private JsonObject cabView(JsonObject cab) {
        return obj("id", str(cab, "id"),
                "current_location", obj("latitude", Math.round(num(cab, "latitude") * 1e6), "longitude", Math.round(num(cab, "longitude") * 1e6)),
                "current_status", busy(cab) ? "0" : str(cab, "current_status"), "image_id", cab.get("image_id"), "cab_type", str(cab, "cab_type"));
    }

    /** A place as sent (address, latitude, longitude, reference); 422 without coordinates. */
    private static JsonObject place(JsonObject given) {
        if (given == null || !given.has("latitude") || given.get("latitude").isJsonNull() || !given.has("longitude") || given.get("longitude").isJsonNull()) {
            throw fail(422, BAD_REQUEST, "Falta la ubicación");
        }
        return obj("address", str(given, "address") == null ? "" : str(given, "address"), "latitude", given.get("latitude"),
                "longitude", given.get("longitude"), "reference", str(given, "reference") == null ? "" : str(given, "reference"));
    }

    private static JsonObject placeView(JsonObject p) {
        return obj("id", str(p, "id"), "address", str(p, "address"), "latitude", p.get("latitude"), "longitude", p.get("longitude"),
                "reference", p.has("reference") ? p.get("reference") : JsonNull.INSTANCE);
    }
}
