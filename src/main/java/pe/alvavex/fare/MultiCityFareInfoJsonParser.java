/*
 * Turns a fare-estimate JSON object into an ApproximatedFareInfo. Trip-wide values such as
 * distance, duration, booking fees, disclaimer and night charges are copied when present. The
 * "fares" array is then indexed by category. Each entry of "estimated_cost" becomes an
 * ApproximatedFareForType, as does each entry of "estimated_cost_corporate" when that key is
 * present and non-null. get enriches each entry with the fare details of the matching category,
 * the city and the estimated distance.
 */
package pe.alvavex.fare;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.JsonParser;

public class MultiCityFareInfoJsonParser implements JsonParser<ApproximatedFareInfo> {
	
	
	/**
	 * This key is read from each estimated-cost entry, not from the top-level object.
	 */
	public static final String TIME_FROM_ME_TAG= "duration";
	public static final String ESTIMATED_DISTANCE = "estimated_distance";
	public static final String ESTIMATED_DURATION = "estimated_duration";
	public static final String ESTIMATED_COST= "estimated_cost";
	public static final String ESTIMATED_COST_CORPORATE= "estimated_cost_corporate";
	public static final String CURRENCY= "currency";
	
	@Override
	public ApproximatedFareInfo parse(JSONObject json) throws JSONException {
		// Passes a null city, so every entry that has matching fare details gets null through
		// setDays.
		return parse(json,null);
	}
	
	
	public ApproximatedFareInfo parse(JSONObject json,String city) throws JSONException {
		ApproximatedFareInfo info= new ApproximatedFareInfo();
		Log.d("Booking Summary JSON",json.toString());
		if (json.has(ESTIMATED_DISTANCE)) {
			info.setDistanceInMeters(json.getInt(ESTIMATED_DISTANCE));
		}
		
		if (json.has(ESTIMATED_DURATION)) {
			info.setDurationInSeconds(json.getInt(ESTIMATED_DURATION));
		}
		
		if (json.has("economy_non_ac_cost")) {
			info.setEconomyNonACFare(json.getString("economy_non_ac_cost"));
		}
		
		if (json.has("booking_fees")) {
			info.setBookingFees(json.getString("booking_fees"));
		}else{
			Log.d("ApproximatedFareInfoJsonParser: parse","Booking Fees not found");
		}
		
		if (json.has("disclaimer")) {
			info.setDisclaimer(json.getString("disclaimer"));
		}else{
			Log.d("ApproximatedFareInfoJsonParser: parse","disclaimer not found");
		}
		
		if (json.has("night_charges")) {
			info.setNightCharges(json.getString("night_charges"));
		}else{
			Log.d("ApproximatedFareInfoJsonParser: parse","night_charges not found");
		}
		
		 // Like the guarded read above, estimated_distance is optional; it reads as 0 when
		 // absent.
		 int distance = json.optInt(ESTIMATED_DISTANCE);
		
		// Maps category to fare details; a later fare with the same category replaces an earlier
		// one.
		HashMap<String, JSONObject> fareMap= new HashMap<>();
		if ( json.has("fares")) {
			JSONArray faresList = json.getJSONArray("fares");
			for(int i =0;i<faresList.length(); i++){
				JSONObject fare = faresList.getJSONObject(i);
				String category = fare.getString("category");
				fareMap.put(category, fare);
				// The country phone code is taken from the first fare only, so an empty or missing
				// fares array leaves it unset.
				if(i == 0){
					info.setCountryCode(fare.getString("country_phone_code"));
				}
			}
		}
		
		if ( json.has(ESTIMATED_COST)) {
			JSONArray types = json.getJSONArray(ESTIMATED_COST);
			// Regular and corporate lists are built by the same method from the same fare map, so
			// entries of one category in both lists share their fare details.
			List<ApproximatedFareForType> typesToPass= get(types, fareMap, city, distance);
			info.setTypes(typesToPass);
		}
		if ( json.has(ESTIMATED_COST_CORPORATE) && (!json.isNull(ESTIMATED_COST_CORPORATE))) {
			JSONArray types = json.getJSONArray(ESTIMATED_COST_CORPORATE);
			List<ApproximatedFareForType> typesToPass= get(types, fareMap, city, distance);
			info.setTypesCorporate(typesToPass);
		}
		return info;
	}



	/**
	 * Builds one entry per element of types, in array order. "category", "day" and "night" must be
	 * present on each element, or JSONException aborts the whole parse; the other keys are
	 * optional.
	 */
	private List<ApproximatedFareForType> get(	JSONArray types, HashMap fareMap,String city, int distance) throws JSONException {
		List<ApproximatedFareForType> typesToPass= new ArrayList<ApproximatedFareForType>();
		for (int j =0; j< types.length(); j++) {
			JSONObject fareJson= types.getJSONObject(j);
			ApproximatedFareForType apType= new ApproximatedFareForType();
			String type=fareJson.getString("category");
			apType.setType(type);
			apType.setApproxCostDay(BigDecimal.valueOf(fareJson.getDouble("day")));
			apType.setApproxCostNight(BigDecimal.valueOf(fareJson.getDouble("night")));
			if(fareJson.has("fee")){
				apType.setFee(BigDecimal.valueOf(fareJson.getDouble("fee")));
			}else{
				Log.d("ApproximatedFareInfoJsonParser: parse","Fee not found");
				// -1 marks a fee absent from the payload, not an amount to charge.
				apType.setFee(BigDecimal.valueOf(-1));
			}
			if(fareJson.has("per_km")){
				// This per-km value is provisional: when fare details match the category, their
				// "day" rate overwrites it below.
				apType.setPerKmCostDay(BigDecimal.valueOf(fareJson.getDouble("per_km")));
			}
			// Without matching fare details, an entry keeps only its type, costs, fee, optional
			// per-km rate and time; display name, currency, hours, city and distance stay unset.
			JSONObject fareInfo = (JSONObject) fareMap.get(type);
			if(null != fareInfo ){
				// Once details match, display name, day, night, currency, show_total_fare,
				// start_day_hr and start_night_hr are all required; the keys after them are
				// optional.
				apType.setDisplayCategoryName(fareInfo.getString("display_category_name"));
				apType.setPerKmCostDay(BigDecimal.valueOf(fareInfo.getDouble("day")));
				apType.setPerKmCostNight(BigDecimal.valueOf(fareInfo.getDouble("night")));
				apType.setCurrency(fareInfo.getString(CURRENCY));
				apType.setShowTotalFare(fareInfo.getInt("show_total_fare"));
				apType.setDayStartHr(fareInfo.getInt("start_day_hr"));
				apType.setNightStartHr(fareInfo.getInt("start_night_hr"));
				if(fareInfo.has("availability")){
					apType.setAvailability(fareInfo.getInt("availability"));
				}else{
					Log.d("MultiCityFareInfoJsonParser: parse","Availability not found");
					// A missing availability defaults to 0.
					apType.setAvailability(0);
				}
				
				if(fareInfo.has("initial_fee_day")){
					apType.setInitialFeeDay(BigDecimal.valueOf(fareInfo.getDouble("initial_fee_day")));
				}
				if(fareInfo.has("initial_fee_night")){
					apType.setInitialFeeNight(BigDecimal.valueOf(fareInfo.getDouble("initial_fee_night")));
				}
				if(fareInfo.has("minimum")){
					apType.setMinimum(fareInfo.getInt("minimum"));
				}
				if(fareInfo.has("wait_time_fare")){
					apType.setWaitTimeFare(BigDecimal.valueOf(fareInfo.getDouble("wait_time_fare")));
				}
				if(fareInfo.has("wait_time_duration")){
					apType.setWaitTimeMinutes(fareInfo.getInt("wait_time_duration"));
				}
				if(fareInfo.has("wait_time_unit")){
					apType.setWaitTimeUnit(fareInfo.getString("wait_time_unit"));
				}
				if(fareInfo.has("cab_model")){
					apType.setCabModel(fareInfo.getString("cab_model"));
				}
				if(fareInfo.has("image_id")){
					apType.setImageID(fareInfo.getInt("image_id"));
				}
				if(fareInfo.has("driver_charges")){
					apType.setDriverCharges(BigDecimal.valueOf(fareInfo.getDouble("driver_charges")));
				}
				if(fareInfo.has("car_capacity")){
					apType.setCarCapacity(fareInfo.getString("car_capacity"));
				}
				if(fareInfo.has("distance_unit")){
					apType.setDistanceUnit(fareInfo.getString("distance_unit"));
				}
				if(fareInfo.has("subsequent_dis_unit")){
					apType.setSubsequentDistUnit(fareInfo.getString("subsequent_dis_unit"));
				}
				if(fareInfo.has("minimum_fare_day")){
					apType.setMinFareDay(BigDecimal.valueOf(fareInfo.getDouble("minimum_fare_day")));
				}
				if(fareInfo.has("minimum_fare_night")){
					apType.setMinFareNight(BigDecimal.valueOf(fareInfo.getDouble("minimum_fare_night")));
				}
				if(fareInfo.has("default_selected")){
					apType.setDefaultSelected(fareInfo.getInt("default_selected"));
				}
				
				
				if(fareInfo.has("wt_inital_fare")){
					apType.setWaitTimeInitialFare(BigDecimal.valueOf(fareInfo.getDouble("wt_inital_fare")));
				}
				if(fareInfo.has("wt_inital_duration")){
					apType.setWaitTimeInitialMinutes(fareInfo.getInt("wt_inital_duration"));
				}
				if(fareInfo.has("wt_initial_unit")){
					apType.setWaitTimeInitialUnit(fareInfo.getString("wt_initial_unit"));
				}
				if(fareInfo.has("fee_incl_initial_fee")){
					apType.setFeeInclInitialFee(fareInfo.getInt("fee_incl_initial_fee"));
				}
				
				
				
				// Stores the city argument through setDays and copies the trip distance, which is
				// 0 when the top-level value is absent, onto each matched entry.
				apType.setDays(city);
				apType.setEstimatedDistance(distance);
				
			}
			
			// A null or missing duration leaves the time unset instead of throwing.
			if(null != fareJson && fareJson.has(TIME_FROM_ME_TAG) && (!fareJson.isNull(TIME_FROM_ME_TAG))){
				apType.setApproxTimeInSeconds(fareJson.getInt(TIME_FROM_ME_TAG));
			}
			typesToPass.add(apType);
		}
		return typesToPass;
	}

}
