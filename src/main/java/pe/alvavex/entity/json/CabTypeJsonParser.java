/*
 * Builds a CabType from one category JSON object for the JsonParser contract. country, city,
 * category and display_category_name are read with getString and are required: if any is absent,
 * parse throws and nothing is returned. Every other field is set only when its key exists, so
 * absent keys leave the CabType defaults. A key that is present with a JSON null value still
 * passes has(), and the typed getter then throws.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.CabType;

public class CabTypeJsonParser implements JsonParser<CabType> {

    @Override
    public CabType parse(JSONObject json) throws JSONException {
        CabType type = new CabType();
        type.setCountry(json.getString("country"));
        type.setCity(json.getString("city"));
        // id is optional and read as text, so a numeric id such as 42 is stored as "42".
        if (json.has("id")) type.setId(json.getString("id"));
        type.setCategory(json.getString("category"));
        type.setDisplayCategoryName(json.getString("display_category_name"));

        if (json.has("language")) type.setLanguage(json.getString("language"));

        if (json.has("alarm")) type.setAlarm(json.getInt("alarm"));

        // Both costs are read as doubles and keep decimals, while the other numeric fields use
        // getInt, which truncates 3.7 to 3.
        if (json.has("cancel_cost")) type.setCancelCost(json.getDouble("cancel_cost"));

        if (json.has("no_show_cost")) type.setNoShowCost(json.getDouble("no_show_cost"));

        if (json.has("currency")) type.setCurrency(json.getString("currency"));

        if (json.has("min_hrs_to_accept")) type.setMinHrsToAcceptJob(json.getInt("min_hrs_to_accept"));

        // The day and night fares and minimum are integers; a value sent as a numeric string such
        // as "12" is still accepted by getInt.
        if (json.has("day")) type.setDayFare(json.getInt("day"));

        if (json.has("night")) type.setNightFare(json.getInt("night"));

        if (json.has("minimum")) type.setMinDistance(json.getInt("minimum"));

        if (json.has("image_id")) type.setImageID(json.getInt("image_id"));

        if (json.has("cab_model")) type.setCabModels(json.getString("cab_model"));

        if (json.has("initial_fee_day")) type.setInitialFeeDay(json.getInt("initial_fee_day"));

        if (json.has("initial_fee_night")) type.setInitialFeeNight(json.getInt("initial_fee_night"));

        if (json.has("wait_time_fare")) type.setWaitingFare(json.getInt("wait_time_fare"));

        if (json.has("wait_time_duration")) type.setWaitingTime(json.getInt("wait_time_duration"));

        return type;
    }
}
