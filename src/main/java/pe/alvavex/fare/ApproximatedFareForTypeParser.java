/*
 * Copies one JSON fare card into an ApproximatedFareForType. Four keys are required:
 * display_category_name, day, night and currency. Every other field is read only when its key
 * exists, so the instance keeps its defaults or earlier values otherwise. The two-argument parse
 * fills an instance the caller supplies, in place, and the one-argument form supplies a fresh one.
 * A JSONException is logged and rethrown, while any other exception is logged and turns into a
 * null result.
 */
package pe.alvavex.fare;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.JsonParser;

public class ApproximatedFareForTypeParser implements JsonParser<ApproximatedFareForType> {


    @Override
    public ApproximatedFareForType parse(JSONObject object) throws JSONException {
        ApproximatedFareForType cabType = new ApproximatedFareForType();
        return parse(object, cabType);
    }

    /**
     * cabType changes as each key is read, so if an exception is thrown the passed instance may
     * already hold some new values. A null object returns cabType untouched.
     */
    public ApproximatedFareForType parse(JSONObject object,
                                         ApproximatedFareForType cabType) throws JSONException {
        try {
            if (object != null) {
                cabType.setDisplayCategoryName(object.getString("display_category_name"));
                // "day" and "night" go to the per-km fields here, not the approxCost fields, so
                // isCostAvailable stays false for an instance filled only by this parser.
                // BigDecimal.valueOf(double) goes through Double.toString, so a JSON value of 1.1
                // becomes exactly 1.1 rather than its binary expansion.
                cabType.setPerKmCostDay(BigDecimal.valueOf(object.getDouble("day")));
                cabType.setPerKmCostNight(BigDecimal.valueOf(object.getDouble("night")));
                cabType.setCurrency(object.getString("currency"));
                // Without "category" the type keeps whatever value it had before the call, which
                // is null for the one-argument form.
                if (object.has("category")) cabType.setType(object.getString("category"));
                if (object.has("city")) cabType.setCity((object.getString("city")));
                if (object.has("country")) cabType.setCountry((object.getString("country")));
                if (object.has("show_total_fare")) cabType.setShowTotalFare(object.getInt("show_total_fare"));
                if (object.has("start_day_hr")) cabType.setDayStartHr(object.getInt("start_day_hr"));
                if (object.has("start_night_hr"))
                    cabType.setNightStartHr(object.getInt("start_night_hr"));
                // Unlike the other optional keys, a missing availability is written as an explicit
                // 0. This overwrites any earlier value on a reused instance.
                if (object.has("availability"))
                    cabType.setAvailability(object.getInt("availability"));
                else {
                    Log.d("MultiCityFareInfoJsonParser: parse", "Availability not found");
                    cabType.setAvailability(0);
                }
                if (object.has("initial_fee_day"))
                    cabType.setInitialFeeDay(BigDecimal.valueOf(object.getDouble("initial_fee_day")));
                if (object.has("initial_fee_night"))
                    cabType.setInitialFeeNight(BigDecimal.valueOf(object.getDouble("initial_fee_night")));
                if (object.has("minimum"))
                    cabType.setMinimum(object.getInt("minimum"));
                if (object.has("wait_time_fare"))
                    cabType.setWaitTimeFare(BigDecimal.valueOf(object.getDouble("wait_time_fare")));
                if (object.has("wait_time_duration"))
                    cabType.setWaitTimeMinutes(object.getInt("wait_time_duration"));
                if (object.has("wait_time_unit"))
                    cabType.setWaitTimeUnit(object.getString("wait_time_unit"));
                if (object.has("cab_model")) cabType.setCabModel(object.getString("cab_model"));
                if (object.has("image_id"))
                    cabType.setImageID(object.getInt("image_id"));
                if (object.has("driver_charges"))
                    cabType.setDriverCharges(BigDecimal.valueOf(object.getDouble("driver_charges")));
                if (object.has("car_capacity"))
                    cabType.setCarCapacity(object.getString("car_capacity"));
                if (object.has("distance_unit"))
                    cabType.setDistanceUnit(object.getString("distance_unit"));
                if (object.has("subsequent_dis_unit"))
                    cabType.setSubsequentDistUnit(object.getString("subsequent_dis_unit"));
                if (object.has("minimum_fare_day"))
                    cabType.setMinFareDay(BigDecimal.valueOf(object.getDouble("minimum_fare_day")));
                if (object.has("minimum_fare_night"))
                    cabType.setMinFareNight(BigDecimal.valueOf(object.getDouble("minimum_fare_night")));
                if (object.has("default_selected"))
                    cabType.setDefaultSelected(object.getInt("default_selected"));
                if (object.has("wt_inital_fare"))
                    cabType.setWaitTimeInitialFare(BigDecimal.valueOf(object.getDouble("wt_inital_fare")));
                if (object.has("wt_inital_duration"))
                    cabType.setWaitTimeInitialMinutes(object.getInt("wt_inital_duration"));
                if (object.has("wt_initial_unit"))
                    cabType.setWaitTimeInitialUnit(object.getString("wt_initial_unit"));
                if (object.has("fee_incl_initial_fee"))
                    cabType.setFeeInclInitialFee(object.getInt("fee_incl_initial_fee"));
                if (object.has("fee"))
                    cabType.setFee(BigDecimal.valueOf(object.getDouble("fee")));
            }
        } catch (JSONException e) {
            Log.e("ApproximatedFareForTypeParser", e.getMessage());
            e.printStackTrace();
            // Rethrown so that a missing or mistyped required key reaches the caller as a checked
            // failure.
            throw e;
        } catch (Exception e) {
            Log.e("ApproximatedFareForTypeParser", e.getMessage());
            e.printStackTrace();
            // Reached, for example, when object is non-null but cabType is null. The first setter
            // call throws NullPointerException, and the caller then receives null instead of an
            // exception.
            return null;
        }
        return cabType;
    }


}
