/*
 * Converts Customer objects for the server. parse reads only email, phone and name, each required.
 * The two toJSON variants build outgoing objects with name, phone, email, an optional password, a
 * fixed app version string and an optional city. The one-argument variant looks up the Android
 * device ID through the injected Context, while the longer one takes device details from its
 * caller and adds fixed environment and OS fields.
 */
package pe.alvavex.entity.json;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Customer;

public class CustomerJsonParser implements JsonParser<Customer> {

    public static final String NAME = "name";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String APP_VERSION = "app_version";
    public static final String CITY = "city";
    public static final String DEVICE_ID = "device_id";
    /**
     * Filled by the injection framework; the one-argument toJSON dereferences it, so the parser
     * must come from the injector rather than from new.
     */
    @Inject
    private Context context;

    @Override
    public Customer parse(JSONObject json) throws JSONException {
        Customer customer = new Customer();

        // All three reads throw on a missing key, so a partial customer object is never returned.
        customer.setEmail(json.getString(EMAIL));
        customer.setPhone(json.getString(PHONE));
        customer.setName(json.getString(NAME));
        return customer;
    }

    public JSONObject toJSON(Customer customer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, customer.getName());
        json.put(PHONE, customer.getPhone());
        json.put(EMAIL, customer.getEmail());

        String password = customer.getPassword();
        // The length is checked after trimming, but the untrimmed value is sent; " abc1234 " trims
        // to seven characters and is left out.
        if (password != null && password.trim().length() >= 8)
            json.put(PASSWORD, password);

        json.put(APP_VERSION, "v1.7.4");

        // City is added only when set, so the key is absent rather than null.
        if (customer.getCity() != null) {
            json.put(CITY, customer.getCity());
        }

        // Reads the per-device ANDROID_ID from system settings; the lookup can return null.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id != null) {
            Log.d("CustomerJsonParser: ", "" + android_id);
        } else {
            Log.d("CustomerJsonParser: ", "Device ID not found");
        }
        // With a null ID, put removes the key, so the request simply has no device_id.
        json.put(DEVICE_ID, android_id);

        return json;
    }

    /**
     * Same customer fields as the other variant, plus device data supplied by the caller; the
     * Context is not used here.
     */
    public JSONObject toJSON(Customer customer, String deviceCountry, String device_name, String device_id, String language, String os_version) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, customer.getName());
        json.put(PHONE, customer.getPhone());
        json.put(EMAIL, customer.getEmail());

        String password = customer.getPassword();
        if (password != null && password.trim().length() >= 8)
            json.put(PASSWORD, password);
        if (customer.getCity() != null) {
            json.put(CITY, customer.getCity());
        }

        // The version, env and os values are fixed strings, not read from the device or build.
        json.put(APP_VERSION, "v1.7.4");
        json.put("device_country", deviceCountry);
        json.put("device_name", device_name);
        json.put("device_id", device_id);
        json.put("env", "dev");
        json.put("lang", language);
        json.put("os", "android");
        json.put("os_version", os_version);

        return json;
    }
}
