/*
 * Turns a trip-estimate JSON response into an ApproximatedFareInfo. parse reads the required
 * distance and duration and the optional display strings. It then builds the regular list from
 * estimated_cost and the corporate list from estimated_cost_corporate, both through get with the
 * same optional fares object. get creates one ApproximatedFareForType per key from
 * getStringsOfAllTypes, in that order. Each entry combines trip costs from the cost object with
 * per-km rates and fee data from fares.
 */
package pe.alvavex.fare;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.JsonParser;

public class ApproximatedFareInfoJsonParser implements JsonParser<ApproximatedFareInfo> {

    public static final String ESTIMATED_DISTANCE = "estimated_distance";
    public static final String ESTIMATED_DURATION = "estimated_duration";
    public static final String ESTIMATED_COST = "estimated_cost";
    public static final String ESTIMATED_COST_CORPORATE = "estimated_cost_corporate";
    public static final String TIME_FROM_ME_TAG = "duration";

    public ApproximatedFareInfoJsonParser() {
    }

    @Override
    public ApproximatedFareInfo parse(JSONObject object) throws JSONException {
        ApproximatedFareInfo fareInfo = new ApproximatedFareInfo();
        JSONObject jsonObject;
        // Logs the whole input object at debug level before any key is read.
        Log.d("Booking Summary JSON", object.toString());
        fareInfo.setDistanceInMeters(object.getInt(ESTIMATED_DISTANCE));
        fareInfo.setDurationInSeconds(object.getInt(ESTIMATED_DURATION));
        if (object.has("economy_non_ac_cost"))
            fareInfo.setEconomyNonACFare(object.getString("economy_non_ac_cost"));

        if (object.has("booking_fees"))
            fareInfo.setBookingFees(object.getString("booking_fees"));
        else
            Log.d("ApproximatedFareInfoJsonParser: parse", "Booking Fees not found");

        if (object.has("disclaimer"))
            fareInfo.setDisclaimer(object.getString("disclaimer"));
        else
            Log.d("ApproximatedFareInfoJsonParser: parse", "disclaimer not found");

        if (object.has("night_charges"))
            fareInfo.setNightCharges(object.getString("night_charges"));
        else
            Log.d("ApproximatedFareInfoJsonParser: parse", "night_charges not found");

        // Only these four keys are read from each cost object. Any other type present in the JSON
        // is ignored.
        String[] types = ApproximatedFareForType.getStringsOfAllTypes();
        JSONObject fare = null;
        // fares is read once and shared by both the regular and the corporate lists.
        if (object.has("fares")) fare = object.getJSONObject("fares");

        // When this key is absent, the types list stays empty and getFareInfoForType returns null
        // for every key.
        if (object.has(ESTIMATED_COST)) {
            jsonObject = object.getJSONObject(ESTIMATED_COST);
            List<ApproximatedFareForType> typesToPass = get(types, jsonObject, fare);
            fareInfo.setTypes(typesToPass);
        }

        if (object.has(ESTIMATED_COST_CORPORATE)) {
            jsonObject = object.getJSONObject(ESTIMATED_COST_CORPORATE);
            List<ApproximatedFareForType> typesToPass = get(types, jsonObject, fare);
            fareInfo.setTypesCorporate(typesToPass);
        }
        return fareInfo;
    }

    private List<ApproximatedFareForType> get(String[] types, JSONObject jsonObject, JSONObject fare) throws JSONException {
        List<ApproximatedFareForType> typesToPass = new ArrayList<>();
        JSONObject object;
        for (String type : types) {
            // All four type keys must exist in the cost object. getJSONObject throws JSONException
            // otherwise, which aborts the whole parse.
            object = jsonObject.getJSONObject(type);
            if (object != null) {
                ApproximatedFareForType typeToPass = new ApproximatedFareForType();
                typeToPass.setType(type);
                typeToPass.setApproxCostDay(BigDecimal.valueOf(object.getDouble("day")));
                typeToPass.setApproxCostNight(BigDecimal.valueOf(object.getDouble("night")));
                if (object.has("fee"))
                    typeToPass.setFee(BigDecimal.valueOf(object.getDouble("fee")));
                else {
                    Log.d("ApproximatedFareInfoJsonParser: parse", "Fee not found");
                    // -1 marks a missing fee, which keeps it distinct from a fee that was never
                    // set (null).
                    typeToPass.setFee(BigDecimal.valueOf(-1));
                }
                // per_km is applied first, and the fares "day" rate then overwrites it. For
                // example, per_km 10 with a fares economy day rate of 12 leaves perKmCostDay at
                // 12.
                if (object.has("per_km"))
                    typeToPass.setPerKmCostDay(BigDecimal.valueOf(object.getDouble("per_km")));
                if (fare != null) {
                    JSONObject fareData = fare.getJSONObject(type);
                    if (fareData != null) {
                        typeToPass.setPerKmCostDay(BigDecimal.valueOf(fareData.getDouble("day")));
                        typeToPass.setPerKmCostNight(BigDecimal.valueOf(fareData.getDouble("night")));
                        if (fareData.has("availability"))
                            typeToPass.setAvailability(fareData.getInt("availability"));
                        else {
                            Log.d("ApproximatedFareInfoJsonParser: parse", "Availability not found");
                            typeToPass.setAvailability(0);
                        }
                        if (fareData.has("initial_fee_day"))
                            typeToPass.setInitialFeeDay(BigDecimal.valueOf(fareData.getDouble("initial_fee_day")));
                        if (fareData.has("initial_fee_night"))
                            typeToPass.setInitialFeeNight(BigDecimal.valueOf(fareData.getDouble("initial_fee_night")));
                        if (fareData.has("minimum"))
                            typeToPass.setMinimum(fareData.getInt("minimum"));
                    }
                }
                // The isNull check keeps a JSON null from reaching getInt. Without a usable
                // duration, the sentinel stays and isArrivalTimeAvailable returns false.
                if (object.has(TIME_FROM_ME_TAG) && !object.isNull(TIME_FROM_ME_TAG))
                    typeToPass.setApproxTimeInSeconds(object.getInt(TIME_FROM_ME_TAG));
                typesToPass.add(typeToPass);
            }
        }
        return typesToPass;
    }
}
