/*
 * Reads the app's startup settings from one JSON object into LoadProperties. Each key is optional
 * and is applied only when present and non-null. show_promotion and
 * allow_corporate_only_regular_cab_type default to 1 when absent. Nested objects provide the
 * Android app version and store link, the payment array goes through PaymentJsonParser by way of
 * JsonArrayParser, and initial_cab_types is turned into a list of ApproximatedFareForType entries.
 */
package pe.alvavex.entity.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.LoadProperties;
import pe.alvavex.fare.ApproximatedFareForType;

public class LoadPropertiesJsonParser implements JsonParser<LoadProperties> {

    public static final String ALLOW_MULTIPLE_BOOKINGS = "allow_multiple_bookings";
    public static final String ALLOW_ONE_STEP_BOOKING = "allow_one_step_booking";
    public static final String DEFAULT_CAB_TYPES = "default_cab_types";
    public static final String ASAP_TIME_LAG = "asap_time_lag";
    public static final String DOWNTIME = "downtime";
    public static final String APP_VERSION = "app_version";
    public static final String ANDROID = "android";
    public static final String STORE_URL = "store_url";
    public static final String MAX_PICKUP_TIME = "max_pickup_time";
    public static final String SHOW_PROMOTION = "show_promotion";
    public static final String SHOW_FREE_TRAVEL = "show_free_travel";
    public static final String PAYMENT = "payment";
    public static final String ALLOW_CORPORATE_ONLY_REGULAR_CAB_TYPES = "allow_corporate_only_regular_cab_type";
    public static final String INITIAL_CAB_TYPES = "initial_cab_types";

    /**
     * Used for the string-array form, reading default_cab_types.
     */
    private JsonArrayParser jsonArrayParser = new JsonArrayParser();

    private PaymentJsonParser paymentJsonParser = new PaymentJsonParser();
    /**
     * Paired with paymentJsonParser for the object-array form; elements that fail to parse are
     * logged and left out of the payment list.
     */
    private JsonArrayParser paymentJsonArrayParser = new JsonArrayParser<>();

    @Override
    public LoadProperties parse(JSONObject json) throws JSONException {
        LoadProperties load = new LoadProperties();

        if (json.has(ALLOW_MULTIPLE_BOOKINGS) && !json.isNull(ALLOW_MULTIPLE_BOOKINGS))
            load.setAllowMultipleBookings(json.getInt(ALLOW_MULTIPLE_BOOKINGS));

        if (json.has(ALLOW_ONE_STEP_BOOKING) && !json.isNull(ALLOW_ONE_STEP_BOOKING))
            load.setAllowOneStepBooking(json.getInt(ALLOW_ONE_STEP_BOOKING));

        // The cab types arrive as a plain string array, so an entry such as "economy" is stored as
        // text.
        if (json.has(DEFAULT_CAB_TYPES) && !json.isNull(DEFAULT_CAB_TYPES))
            load.setDefaultCabTypes(jsonArrayParser.getParsedArray(json.getJSONArray(DEFAULT_CAB_TYPES)));

        if (json.has(ASAP_TIME_LAG) && !json.isNull(ASAP_TIME_LAG))
            load.setAsapTimeLag(json.getInt(ASAP_TIME_LAG));

        if (json.has(DOWNTIME) && !json.isNull(DOWNTIME))
            load.setDowntime(json.getInt(DOWNTIME));

        // Only the android entry of the nested object is read; other platform keys are ignored.
        if (json.has(APP_VERSION) && !json.isNull(APP_VERSION)) {
            JSONObject jsonAppVersion = json.getJSONObject(APP_VERSION);
            if (jsonAppVersion.has(ANDROID) && !jsonAppVersion.isNull(ANDROID))
                load.setAppVersionAndroid(jsonAppVersion.getString(ANDROID));
        }

        if (json.has(STORE_URL) && !json.isNull(STORE_URL)) {
            JSONObject jsonStoreUrl = json.getJSONObject(STORE_URL);
            if (jsonStoreUrl.has(ANDROID) && !jsonStoreUrl.isNull(ANDROID))
                load.setStoreUrlAndroid(jsonStoreUrl.getString(ANDROID));
        }

        if (json.has(MAX_PICKUP_TIME) && !json.isNull(MAX_PICKUP_TIME))
            load.setMaxPickupTime(json.getInt(MAX_PICKUP_TIME));

        // Missing or null gives 1, whereas a sent 0 is kept as 0.
        if (json.has(SHOW_PROMOTION) && !json.isNull(SHOW_PROMOTION)) {
            load.setShowPromotion(json.getInt(SHOW_PROMOTION));
        } else {
            load.setShowPromotion(1);
        }

        if (json.has(SHOW_FREE_TRAVEL) && !json.isNull(SHOW_FREE_TRAVEL)) {
            load.setShowFreeTravel(json.getInt(SHOW_FREE_TRAVEL));
        }

        if (json.has(PAYMENT) && !json.isNull(PAYMENT)) {
            List payment = paymentJsonArrayParser.getParsedArray(json.getJSONArray(PAYMENT), paymentJsonParser);
            load.setPayment(payment);
        }


        // Same fallback as show_promotion: absent or null means 1.
        if (json.has(ALLOW_CORPORATE_ONLY_REGULAR_CAB_TYPES) && !json.isNull(ALLOW_CORPORATE_ONLY_REGULAR_CAB_TYPES)) {
            load.setAllowCorporateOnlyRegularCabType(json.getInt(ALLOW_CORPORATE_ONLY_REGULAR_CAB_TYPES));
        }else
            load.setAllowCorporateOnlyRegularCabType(1);


        // Each key of the object becomes one entry, with the key as its type and the string value
        // as its display name; {"economy":"Eco"} gives type economy, display name Eco and image 1.
        if (json.has(INITIAL_CAB_TYPES) && !json.isNull(INITIAL_CAB_TYPES)) {
            JSONObject jsonInitialCabTypes = json.getJSONObject(INITIAL_CAB_TYPES);
            Iterator<String> keys = jsonInitialCabTypes.keys();
            List<ApproximatedFareForType> lstCabTypes = new ArrayList<>();
            while (keys.hasNext())
            {
                 String keyValue = keys.next();
                Log.i("Keys "," keys "+keyValue);
                Log.i("Keys "," value "+jsonInitialCabTypes.getString(keyValue));
                ApproximatedFareForType approximatedType = new ApproximatedFareForType();
                approximatedType.setType(keyValue);
                approximatedType.setDisplayCategoryName(jsonInitialCabTypes.getString(keyValue));
                // The match ignores case, so "Regular" also gets image 3; any other key keeps the
                // ApproximatedFareForType default image.
                if("economy".equalsIgnoreCase(keyValue)){
                    approximatedType.setImageID(1);
                }else if("regular".equalsIgnoreCase(keyValue)){
                    approximatedType.setImageID(3);
                }
                lstCabTypes.add(approximatedType);
            }
            load.setLstCabTypes(lstCabTypes);
        }

        return load;
    }

    /**
     * Writes none of the LoadProperties fields, so it always returns an empty object.
     */
    public JSONObject asJson(LoadProperties entity) throws JSONException {
        JSONObject json = new JSONObject();
        return json;
    }
}
