/*
 * Part of the replacement backend (see Backend): stands in for the company servers' coupons: the
 * codes in data.json and each customer's own sharing code (worth the data's referral amount to
 * others), validated, added to a customer with their balance, listed, and spent by finished trips.
 */
package stubs.backend;

import static stubs.backend.Backend.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Coupons {

    private final Backend b;
    /** Coupons added to customers, each with its user_id and balance. */
    private final List<JsonObject> held = new ArrayList<JsonObject>();

    Coupons(Backend b) {
        this.b = b;
    }

    JsonElement handle(Request r) {
        if (r.is("POST", "/validate_coupon")) {
            try {
                definition(need(r.body, "coupon_code"), b.accounts.customerOrNull(r));
            } catch (Fail f) {
                throw fail(400, f.code, f.getMessage());
            }
            return obj("coupon_status", "valid");
        }
        if (r.is("GET", "/customers/account/coupons")) {
            JsonObject c = b.accounts.customer(r);
            return obj("my_coupon", str(c, "my_coupon"), "ommm_credit", round2(balance(c)), "coupons", mine(c));
        }
        if (r.is("POST", "/customers/account/coupons")) return view(add(b.accounts.customer(r), need(r.body, "coupon_code")));
        if (r.is("GET", "/customers/account/get_coupons")) return obj("coupons", mine(b.accounts.customer(r)));
        if (r.is("GET", "/customers/account/my_coupon")) return myCoupon(b.accounts.customer(r));
        if (r.match("GET", "/coupons/*")) {
            JsonObject c = b.accounts.customerOrNull(r);
            JsonObject h = c == null ? null : held(c, r.arg);
            if (h != null) return view(h);
            JsonObject d = find(r.arg);
            if (d == null) throw fail(404, BAD_COUPON, "El código " + r.arg + " no existe");
            JsonObject v = d.deepCopy();
            v.add("balance", d.get("amount"));
            v.addProperty("valid", !expired(d));
            return v;
        }
        return null;
    }

    /** Gives a new customer their own sharing code. */
    void opened(JsonObject c) {
        String letters = java.text.Normalizer.normalize(str(c, "name"), java.text.Normalizer.Form.NFD).replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ENGLISH);
        c.addProperty("my_coupon", (letters.length() > 5 ? letters.substring(0, 5) : letters) + b.accounts.customers.size());
    }

    /** valid, invalid (no such code), expired, or own (the customer's own sharing code; c may be null). */
    private String status(String code, JsonObject c) {
        JsonObject d = find(code);
        return d == null ? "invalid" : expired(d) ? "expired" : c != null && code.equalsIgnoreCase(str(c, "my_coupon")) ? "own" : "valid";
    }

    /** The coupon a code names, checked for this customer (may be null); 422 when it can't be used. */
    JsonObject definition(String code, JsonObject c) {
        String status = status(code, c);
        if (status.equals("invalid")) throw fail(422, BAD_COUPON, "El código " + code + " no existe");
        if (status.equals("expired")) throw fail(422, BAD_COUPON, "El código " + code + " venció");
        if (status.equals("own")) throw fail(422, BAD_COUPON, "No puedes usar tu propio código");
        return find(code);
    }

    JsonObject add(JsonObject c, String code) {
        JsonObject d = definition(code, c);
        if (held(c, code) != null) throw fail(409, COUPON_HELD, "Ya agregaste el código " + str(d, "coupon_code"));
        JsonObject h = d.deepCopy();
        h.addProperty("id", b.newId());
        h.addProperty("user_id", str(c, "id"));
        h.add("balance", d.get("amount"));
        held.add(h);
        return h;
    }

    JsonObject held(JsonObject c, String code) {
        for (JsonObject h : held) {
            if (str(h, "user_id").equals(str(c, "id")) && str(h, "coupon_code").equalsIgnoreCase(code)) return h;
        }
        return null;
    }

    double balance(JsonObject c) {
        double sum = 0;
        for (JsonObject h : held) {
            if (str(h, "user_id").equals(str(c, "id")) && !expired(h)) sum += num(h, "balance");
        }
        return sum;
    }

    /** Takes up to amount from the customer's coupon; returns what was taken. */
    double spend(JsonObject c, String code, double amount) {
        JsonObject h = held(c, code);
        if (h == null || expired(h)) return 0;
        double taken = Math.min(amount, num(h, "balance"));
        h.addProperty("balance", round2(num(h, "balance") - taken));
        return taken;
    }

    private JsonObject find(String code) {
        for (JsonObject d : list(b.data.get("coupons"))) {
            if (str(d, "coupon_code").equalsIgnoreCase(code)) return d;
        }
        JsonObject referral = b.data.getAsJsonObject("referral");
        for (JsonObject owner : b.accounts.customers.values()) {
            if (code.equalsIgnoreCase(str(owner, "my_coupon"))) {
                return obj("coupon_code", str(owner, "my_coupon"), "amount", referral.get("amount"), "title", str(referral, "title"),
                        "description", str(referral, "description"), "payment_instructions", "Se descuenta al pagar el viaje",
                        "type", "referral", "type_benefit", "amount", "end_on", day(owner.get("created_at").getAsLong() + referral.get("valid_days").getAsLong() * 86400));
            }
        }
        return null;
    }

    private static boolean expired(JsonObject d) {
        return str(d, "end_on").compareTo(day(now())) < 0;
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    private JsonObject view(JsonObject h) {
        JsonObject v = h.deepCopy();
        v.addProperty("valid", !expired(h) && num(h, "balance") > 0);
        return v;
    }

    private JsonArray mine(JsonObject c) {
        JsonArray out = new JsonArray();
        for (JsonObject h : held) {
            if (str(h, "user_id").equals(str(c, "id"))) out.add(view(h));
        }
        return out;
    }

    private JsonObject myCoupon(JsonObject c) {
        JsonObject referral = b.data.getAsJsonObject("referral");
        String code = str(c, "my_coupon");
        String text = "Usa mi código " + code + " y recibe " + referral.get("amount").getAsString() + " soles en tu primer viaje.";
        JsonObject share = obj("title", str(referral, "title"), "message", text, "image_link", "");
        long created = c.get("created_at").getAsLong();
        return obj("coupon_code", code, "created_at", created, "valid", true,
                "expiration_date", day(created + referral.get("valid_days").getAsLong() * 86400),
                "description", str(referral, "description"), "in_app_description", str(referral, "description"),
                "facebook", share, "twitter", share.deepCopy(), "generic", share.deepCopy());
    }
}
