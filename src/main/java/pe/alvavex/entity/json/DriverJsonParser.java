/*
 * Builds a Driver from one driver JSON object. A fixed set of top-level string fields is required
 * and makes parse throw when absent. The optional flags, company name and image links are set only
 * when present and non-null. Country and currency settings come from a nested cab_category_type
 * object.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Driver;

public class DriverJsonParser implements JsonParser<Driver> {

    public static final String IMAGE_LINK = "driver_img_link";
    public static final String CAR_IMAGE_LINK = "car_img_link";
    public static final String NAME = "name";
    private static final String ID = "id";
    private static final String PHONE = "phone";
    private static final String CAB_TYPE = "cab_type";
    private static final String CAR = "car";
    /**
     * Both constants hold the same key, so the plate and the registration number are read from one
     * JSON field.
     */
    private static final String CAR_PLACA = "registration_number";
    private static final String REGISTRATION_NUMBER = "registration_number";
    private static final String CAR_REFERENCE = "car_reference";
    private static final String CAR_COLOR = "car_color";
    private static final String CAR_YEAR = "car_year";
    public static final String SMS_BASED = "sms_based";
    public static final String INACTIVE = "inactive";
    public static final String CURRENCY = "currency";
    public static final String COUNTRY_PHONE_CODE = "country_phone_code";
    public static final String START_DAY_HR = "start_day_hr";
    public static final String START_NIGHT_HR = "start_night_hr";
    public static final String DISPLAY_CATEGORY_NAME = "display_category_name";
    public static final String COMPANY_NAME = "company_name";
    public static final String CAB_CATEGORY_TYPE = "cab_category_type";


    @Override
    public Driver parse(JSONObject json) throws JSONException {
        Driver driver = new Driver();
        // The nine getString reads below are required: name, id, phone, cab_type, car,
        // car_reference, registration_number and car_year, with registration_number read twice.
        // Any one missing throws before the driver is returned.
        driver.setName(json.getString(NAME));
        driver.setCabId(json.getString(ID));
        driver.setPhone(json.getString(PHONE));
        driver.setCabType(json.getString(CAB_TYPE));
        driver.setCar(json.getString(CAR));
        driver.setCarRerence(json.getString(CAR_REFERENCE));
        // Plate and registration get the same value, for example both "ABC-123".
        driver.setCarPlate(json.getString(CAR_PLACA));
        driver.setCarYear(json.getString(CAR_YEAR));
        driver.setRegistration(json.getString(REGISTRATION_NUMBER));

        // A missing or null color becomes the empty string, so the getter never returns null for a
        // parsed driver.
        if (json.has(CAR_COLOR) && !json.isNull(CAR_COLOR))
            driver.setCarColor(json.getString(CAR_COLOR));
        else
            driver.setCarColor("");

        // isNull is true for an absent key as well as for JSON null, so these fields are skipped
        // in both cases.
        if (!json.isNull(SMS_BASED))
            driver.setSmsBased(json.getInt(SMS_BASED));
        if (!json.isNull(INACTIVE))
            driver.setInactive(json.getInt(INACTIVE));

        // The nested object carries the display name, day and night start hours, phone code and
        // currency; each is copied only when non-null there.
        if (!json.isNull(CAB_CATEGORY_TYPE)) {
            JSONObject country = json.getJSONObject(CAB_CATEGORY_TYPE);
            if (!country.isNull(DISPLAY_CATEGORY_NAME))
                driver.setDisplayCategoryName(country.getString(DISPLAY_CATEGORY_NAME));
            // Hours are read with getInt, which truncates decimals such as 6.5 to 6.
            if (!country.isNull(START_DAY_HR))
                driver.setStartDayHr(country.getInt(START_DAY_HR));
            if (!country.isNull(START_NIGHT_HR))
                driver.setStartNightHr(country.getInt(START_NIGHT_HR));
            if (!country.isNull(COUNTRY_PHONE_CODE))
                driver.setCountryPhoneCode(country.getString(COUNTRY_PHONE_CODE));
            if (!country.isNull(CURRENCY))
                driver.setCurrency(country.getString(CURRENCY));
        }

        if (!json.isNull(COMPANY_NAME))
            driver.setCompanyName(json.getString(COMPANY_NAME));

        // The driver image link is optional; without it the Driver keeps its default.
        if (!json.isNull(IMAGE_LINK))
            driver.setDriverImageLink(json.getString(IMAGE_LINK));

        if (json.has(CAR_IMAGE_LINK) && !json.isNull(CAR_IMAGE_LINK))
            driver.setCarImageLink(json.getString(CAR_IMAGE_LINK));

        return driver;
    }

}
