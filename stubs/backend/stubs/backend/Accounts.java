/*
 * Part of the replacement backend (see Backend): stands in for the company servers' customer side:
 * the app's properties (load_properties, from data.json), register (by email and password, by a
 * Facebook token, or as a bare device), login, logout, password reset mails, the account and its
 * updates, push registration ids, notifications, feedback, attitudes and driver referrals.
 * Customers and sessions live in memory.
 */
package stubs.backend;

import static stubs.backend.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {

    private final Backend b;
    final Map<String, JsonObject> customers = new LinkedHashMap<String, JsonObject>();
    /** sso_token to customer id. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Facebook access token to the user Facebook would report for it (id, name, email). */
    final Map<String, JsonObject> facebook = new HashMap<String, JsonObject>();
    private final Map<String, List<JsonObject>> messages = new HashMap<String, List<JsonObject>>();
    final Map<String, JsonObject> feedbacks = new LinkedHashMap<String, JsonObject>();
    private final List<JsonObject> attitudes = new ArrayList<JsonObject>();
    private final List<JsonObject> referrals = new ArrayList<JsonObject>();
    final List<String> outbox = new ArrayList<String>();

    Accounts(Backend b) {
        this.b = b;
    }

    JsonElement handle(Request r) {
        if (r.is("POST", "/customers/load_properties")) return b.data.get("properties");
        if (r.is("POST", "/customers/register")) return register(r.body);
        if (r.is("POST", "/customers/login")) return login(r.body);
        if (r.is("POST", "/customers/password")) return resetPassword(r.body);
        if (r.is("DELETE", "/customers/logout")) {
            customer(r);
            sessions.remove(r.token);
            return obj("info", "Sesión cerrada", "success", true);
        }
        if (r.is("GET", "/customers/account")) return account(customer(r));
        if (r.is("PUT", "/customers/account")) return update(customer(r), r);
        if (r.is("POST", "/notifications/customers")) {
            customer(r).addProperty("gcm_registration_id", need(r.body, "gcm_registration_id"));
            return obj("success", true);
        }
        if (r.is("DELETE", "/notifications/customers")) {
            JsonObject c = customer(r);
            if (!r.body.has("gcm_registration_id")) throw fail(422, BAD_REQUEST, "Falta gcm_registration_id");
            if (String.valueOf(str(r.body, "gcm_registration_id")).equals(str(c, "gcm_registration_id"))) {
                c.remove("gcm_registration_id");
            }
            return obj("success", true);
        }
        if (r.is("GET", "/notifications/get_all_messages")) {
            JsonArray all = new JsonArray();
            for (JsonObject m : list(b.data.get("notifications"))) all.add(m);
            for (JsonObject m : messagesOf(customer(r))) all.add(m);
            return all;
        }
        if (r.is("POST", "/customers/feedback")) return feedback(customer(r), r.body);
        if (r.is("POST", "/customers/feedback_call_back")) {
            JsonObject c = customer(r);
            JsonObject f = feedbacks.get(need(r.body, "id"));
            if (f == null || !str(f, "customer_id").equals(str(c, "id"))) throw fail(404, NOT_FOUND, "Comentario no encontrado");
            f.addProperty("phone", need(r.body, "phone_no"));
            return obj("_id", str(f, "_id"), "phone", str(f, "phone"));
        }
        if (r.is("POST", "/attitude")) {
            JsonObject c = customer(r);
            if (!r.body.has("attitudes") || !r.body.get("attitudes").isJsonArray()) throw fail(422, BAD_REQUEST, "Falta attitudes");
            int n = 0;
            for (JsonObject a : list(r.body.get("attitudes"))) {
                a.addProperty("customer_id", str(c, "id"));
                attitudes.add(a);
                n++;
            }
            return obj("success", true, "saved", n);
        }
        if (r.is("GET", "/customers/refer_list")) {
            String id = str(customer(r), "id");
            JsonArray out = new JsonArray();
            for (int i = referrals.size() - 1; i >= 0; i--) {
                JsonObject ref = referrals.get(i);
                if (str(ref, "customer_id").equals(id)) out.add(ref);
            }
            return out;
        }
        if (r.is("POST", "/driver_references/create")) return refer(customer(r), r.body);
        if (r.is("GET", "/driver_references/getReferInfo")) return b.data.get("refer_info");
        if (r.is("GET", "/driver_references/getReferTerms")) return obj("terms", b.data.get("refer_terms"));
        return null;
    }

    /** The customer whose sso_token the request carries in Authorization, or 401. */
    JsonObject customer(Request r) {
        JsonObject c = customerOrNull(r);
        if (c == null) throw fail(401, NO_LOGIN, "Tu sesión no es válida, ingresa otra vez");
        return c;
    }

    JsonObject customerOrNull(Request r) {
        String id = r.token == null ? null : sessions.get(r.token);
        return id == null ? null : customers.get(id);
    }

    /** Adds a message to the customer's notifications. */
    void notify(String customerId, String title, String message, String action, String orderId) {
        List<JsonObject> list = messages.get(customerId);
        if (list == null) messages.put(customerId, list = new ArrayList<JsonObject>());
        list.add(obj("id", b.newId(), "title", title, "message", message, "url", "", "action", action,
                "order_id", orderId, "created_at", now()));
    }

    private List<JsonObject> messagesOf(JsonObject c) {
        List<JsonObject> list = messages.get(str(c, "id"));
        return list == null ? new ArrayList<JsonObject>() : list;
    }

    private JsonObject byEmail(String email) {
        for (JsonObject c : customers.values()) {
            if (email.equalsIgnoreCase(str(c, "email"))) return c;
        }
        return null;
    }

    private JsonObject byFacebookId(String id) {
        for (JsonObject c : customers.values()) {
            if (id.equals(str(c, "facebook_id"))) return c;
        }
        return null;
    }

    private JsonObject facebookUser(JsonObject body) {
        JsonObject user = facebook.get(String.valueOf(str(body, "oauth_access_token")));
        if (user == null) throw fail(401, BAD_FACEBOOK_TOKEN, "Facebook no reconoce la sesión, ingresa otra vez");
        return user;
    }

    private String session(JsonObject c) {
        String token = token();
        sessions.put(token, str(c, "id"));
        return token;
    }

    private JsonElement register(JsonObject q) {
        boolean viaFacebook = "facebook".equals(str(q, "provider"));
        String email = str(q, "email"), name = str(q, "name");
        if (!viaFacebook && blank(email) && blank(name)) return registerDevice(str(q, "device_id"));
        JsonObject fb = viaFacebook ? facebookUser(q) : null;
        if (viaFacebook && blank(email)) email = str(fb, "email");
        if (viaFacebook && blank(name)) name = str(fb, "name");
        if (blank(email) || blank(name) || (!viaFacebook && blank(str(q, "password")))) {
            throw fail(422, BAD_REQUEST, "Completa tu nombre, correo y contraseña");
        }
        email = email.trim();
        if (byEmail(email) != null || (fb != null && byFacebookId(str(fb, "id")) != null)) {
            throw fail(409, ALREADY_REGISTERED, "El correo " + email + " ya está registrado");
        }
        String coupon = str(q, "coupon_code");
        if (!blank(coupon)) b.coupons.definition(coupon, null);
        JsonObject c = obj("id", b.newId(), "name", name.trim(), "email", email, "phone", str(q, "phone"),
                "password", str(q, "password"), "provider", viaFacebook ? "facebook" : "email",
                "facebook_id", fb == null ? null : str(fb, "id"), "device_id", str(q, "device_id"), "created_at", now());
        customers.put(str(c, "id"), c);
        b.coupons.opened(c);
        if (!blank(coupon)) b.coupons.add(c, coupon);
        return obj("id", str(c, "id"), "sso_token", session(c), "name", str(c, "name"), "email", email, "phone", str(c, "phone"));
    }

    /** A device with no customer behind it yet (it may send feedback): one account per device id. */
    private JsonElement registerDevice(String deviceId) {
        JsonObject device = null;
        for (JsonObject c : customers.values()) {
            if ("device".equals(str(c, "provider")) && deviceId != null && deviceId.equals(str(c, "device_id"))) device = c;
        }
        if (device == null) {
            device = obj("id", b.newId(), "provider", "device", "device_id", deviceId, "created_at", now());
            customers.put(str(device, "id"), device);
        }
        return obj("id", str(device, "id"), "sso_token", session(device));
    }

    private JsonElement login(JsonObject q) {
        JsonObject c;
        if ("facebook".equals(str(q, "provider"))) {
            JsonObject fb = facebookUser(q);
            c = byFacebookId(str(fb, "id"));
            if (c == null && !blank(str(fb, "email"))) {
                c = byEmail(str(fb, "email"));
                if (c != null) c.addProperty("facebook_id", str(fb, "id"));
            }
            if (c == null) throw fail(401, UNKNOWN_USER, "No hay una cuenta para este usuario de Facebook");
        } else {
            JsonObject given = q.has("customer") && q.get("customer").isJsonObject() ? q.getAsJsonObject("customer") : new JsonObject();
            String email = need(given, "email");
            c = byEmail(email);
            if (c == null) throw fail(401, UNKNOWN_USER, "No hay una cuenta con el correo " + email);
            if (!String.valueOf(str(given, "password")).equals(str(c, "password"))) {
                throw fail(401, WRONG_PASSWORD, "La contraseña no es correcta");
            }
        }
        return obj("id", str(c, "id"), "info", "Bienvenido, " + str(c, "name"), "sso_token", session(c), "success", true,
                "name", str(c, "name"), "email", str(c, "email"), "phone", str(c, "phone"));
    }

    private JsonElement resetPassword(JsonObject q) {
        JsonObject given = q.has("customer") && q.get("customer").isJsonObject() ? q.getAsJsonObject("customer") : new JsonObject();
        String email = need(given, "email");
        JsonObject c = byEmail(email);
        if (c == null || "device".equals(str(c, "provider"))) throw fail(404, UNKNOWN_USER, "No hay una cuenta con el correo " + email);
        String resetToken = token();
        c.addProperty("reset_password_token", resetToken);
        outbox.add("To: " + str(c, "email") + "\nSubject: Cambio de contraseña\n\nHola " + str(c, "name")
                + ", para elegir una contraseña nueva abre https://api.service.example/customers/password/edit?reset_password_token="
                + resetToken);
        return obj("message", "Te enviamos un correo a " + str(c, "email") + " con los pasos para cambiar tu contraseña");
    }

    private JsonElement account(JsonObject c) {
        return obj("id", str(c, "id"), "email", str(c, "email"), "name", str(c, "name"), "phone", str(c, "phone"),
                "current_balance", String.format(java.util.Locale.ENGLISH, "%.2f", b.coupons.balance(c)));
    }

    private JsonElement update(JsonObject c, Request r) {
        String email = str(r.body, "email");
        if (!blank(email)) {
            JsonObject other = byEmail(email.trim());
            if (other != null && other != c) throw fail(409, ALREADY_REGISTERED, "El correo " + email.trim() + " ya está registrado");
            c.addProperty("email", email.trim());
        }
        for (String key : new String[] {"name", "phone", "password", "city"}) {
            String value = str(r.body, key);
            if (!blank(value)) c.addProperty(key, value.trim());
        }
        return obj("id", str(c, "id"), "sso_token", r.token, "name", str(c, "name"), "email", str(c, "email"), "phone", str(c, "phone"));
    }

    private JsonElement feedback(JsonObject c, JsonObject q) {
        String rating = need(q, "rating");
        try {
            Float.parseFloat(rating);
        } catch (NumberFormatException e) {
            throw fail(422, BAD_REQUEST, "rating no es un número");
        }
        String phone = str(c, "phone") == null ? "" : str(c, "phone");
        JsonObject f = obj("_id", b.newId(), "customer_id", str(c, "id"), "rating", rating,
                "important_factor", str(q, "important_factor"), "additional_info", str(q, "additional_info"), "phone", phone);
        feedbacks.put(str(f, "_id"), f);
        return obj("_id", str(f, "_id"), "phone", phone);
    }

    private JsonElement refer(JsonObject c, JsonObject q) {
        String name = need(q, "driver_name"), phone = need(q, "driver_phone"), city = need(q, "driver_city");
        for (JsonObject ref : referrals) {
            if (phone.equals(str(ref, "driver_phone"))) throw fail(409, DRIVER_REFERRED, "Este conductor ya fue recomendado");
        }
        long id = referrals.size() + 1;
        referrals.add(obj("id", id, "customer_id", str(c, "id"), "driver_name", name, "driver_phone", phone,
                "driver_city", city, "status", "received", "created_at", now()));
        return obj("id", id);
    }
}
