/*
 * Models the fare card for one cab type. It holds per-km rates, initial fees, minimum fares,
 * waiting charges, day and night start hours and display settings, plus an estimated day and night
 * cost and an arrival time for one trip. Instances start with defaults: no arrival time, "4
 * person" capacity, minute and kilometre units, day hour 5, night hour 11 and feeInclInitialFee 1.
 * Setters fill the rest, and the JSON parsers in this package call them. Callers use
 * isCostAvailable and isArrivalTimeAvailable to check whether the trip estimate was filled before
 * they read it. The static helpers give the fixed list of type keys and blank instances keyed by
 * them.
 */
package pe.alvavex.fare;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/*
 *
 * Class to represent information about approximate average cost and feasibility for a
 * type of cab.
 * Approx arrival time in seconds will be -1 in case no cab available right now.
 *
 */
public class ApproximatedFareForType implements Serializable {

    private String displayCategoryName;

    /**
     * Key that ApproximatedFareInfo lookups compare with equals. The parsers set it to one of the
     * key constants below or to the JSON "category" value.
     */
    private String type;

    /**
     * Sentinel for approxTimeInSeconds. isArrivalTimeAvailable compares only against this exact
     * value, so 0 or any other number counts as a known arrival time.
     */
    public static final int NO_TAXI_AVAILABLE_NOW = -1;

    /**
     * Type keys. ApproximatedFareInfoJsonParser also uses them as the JSON keys it looks up under
     * estimated_cost and fares.
     */
    public static final String ECONOMY = "economy";

    public static final String ECONOMY_PLUS = "economy_plus";

    public static final String REGULAR = "regular";

    /**
     * REGULAR_PLUS and ANY are not returned by getStringsOfAllTypes, so neither the helpers below
     * nor the fare info parser create instances for them.
     */
    public static final String REGULAR_PLUS = "regular_plus";

    public static final String PREMIUM = "premium";

    public static final String ANY = "any";

    /**
     * Starts at the sentinel, so an instance whose arrival time was never set reports
     * isArrivalTimeAvailable as false.
     */
    private int approxTimeInSeconds = NO_TAXI_AVAILABLE_NOW;
    /**
     * Whole-trip estimates that ApproximatedFareInfoJsonParser fills from "day" and "night".
     * ApproximatedFareForTypeParser sends those same keys to the per-km fields instead, so these
     * stay null there.
     */
    private BigDecimal approxCostDay;
    private BigDecimal approxCostNight;
    /**
     * Null means never set. ApproximatedFareInfoJsonParser stores -1 when the "fee" key is
     * missing, so a negative value marks an absent fee from that path.
     */
    private BigDecimal fee;
    /**
     * Both parsers write an explicit 0 when the "availability" key is absent.
     */
    private int availability;
    private int showTotalFare;
    /**
     * These defaults stay in effect unless the JSON carries start_day_hr or start_night_hr, which
     * ApproximatedFareForTypeParser reads only when present.
     */
    private int dayStartHr = 5;
    private int nightStartHr = 11;
    private BigDecimal initialFeeDay;
    private BigDecimal initialFeeNight;
    private int minimum;
    private int imageID;
    private String currency;
    private BigDecimal waitTimeFare;
    private int waitTimeMinutes;
    /**
     * Unit defaults are replaced only when the matching unit keys appear in the parsed JSON.
     */
    private String waitTimeUnit = "MINS";
    private BigDecimal perKmCostDay;
    private BigDecimal perKmCostNight;
    private BigDecimal minFareDay;
    private BigDecimal minFareNight;
    private String cabModel;
    private BigDecimal driverCharges;
    private String carCapacity;
    private int defaultSelected = 0;
    private String distanceUnit = "KM";
    private String subsequentDistUnit = "KM";
    private BigDecimal waitTimeInitialFare;
    private int waitTimeInitialMinutes;
    private String waitTimeInitialUnit = "MINS";
    /**
     * Defaults to 1 rather than 0. Only the fee_incl_initial_fee key changes it.
     */
    private int feeInclInitialFee = 1;
    private int estimatedDistance;
    private String country;
    private String city;
    private String days;
    private boolean selected;
    private boolean visible;

    /**
     * Only carCapacity is set here. Every other field takes its field initialiser or the Java
     * default.
     */
    public ApproximatedFareForType() {
        carCapacity = "4 person";
    }

    /**
     * Returns a new array on each call, so a caller may change it freely. Its order (economy,
     * economy_plus, regular, premium) fixes the order of every list built from it.
     */
    public static String[] getStringsOfAllTypes() {
        return new String[]{ECONOMY, ECONOMY_PLUS, REGULAR, PREMIUM};
    }

    /**
     * Builds one blank instance per key with only its type set. Costs are null and the arrival
     * time is the sentinel, so isCostAvailable and isArrivalTimeAvailable both return false for
     * each entry.
     */
    public static List<ApproximatedFareForType> getAllAvailableCabTypes() {
        List<ApproximatedFareForType> approximatedFareForTypes = new ArrayList<>();
        for (String typeString : getStringsOfAllTypes()) {
            ApproximatedFareForType type = new ApproximatedFareForType();
            type.setType(typeString);
            approximatedFareForTypes.add(type);
        }
        return approximatedFareForTypes;
    }

    public BigDecimal getPerKmCostDay() {
        return perKmCostDay;
    }

    public void setPerKmCostDay(BigDecimal perKmCostDay) {
        this.perKmCostDay = perKmCostDay;
    }

    public BigDecimal getPerKmCostNight() {
        return perKmCostNight;
    }

    public void setPerKmCostNight(BigDecimal perKmCostNight) {
        this.perKmCostNight = perKmCostNight;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getApproxCostNight() {
        return approxCostNight;
    }

    public void setApproxCostNight(BigDecimal approxCostNight) {
        this.approxCostNight = approxCostNight;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getApproxCostDay() {
        return approxCostDay;
    }

    public void setApproxCostDay(BigDecimal approxCostDay) {
        this.approxCostDay = approxCostDay;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getApproxTimeInSeconds() {
        return approxTimeInSeconds;
    }

    public void setApproxTimeInSeconds(int approxTimeInSeconds) {
        this.approxTimeInSeconds = approxTimeInSeconds;
    }

    /**
     * Both sides must be present. For example, day 120 with night null gives false.
     */
    public boolean isCostAvailable() {
        return approxCostDay != null && approxCostNight != null;
    }

    public boolean isArrivalTimeAvailable() {
        return approxTimeInSeconds != NO_TAXI_AVAILABLE_NOW;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public String getDisplayCategoryName() {
        return displayCategoryName;
    }

    public void setDisplayCategoryName(String displayCategoryName) {
        this.displayCategoryName = displayCategoryName;
    }

    public int getShowTotalFare() {
        return showTotalFare;
    }

    public void setShowTotalFare(int showTotalFare) {
        this.showTotalFare = showTotalFare;
    }

    public int getImageID() {
        return imageID;
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    /**
     * Maps "Rs" or "Rs." in any letter case, such as "RS.", to the rupee sign and returns other
     * values unchanged. currency is dereferenced, so setCurrency must have been called first.
     * ApproximatedFareForTypeParser always sets it from a required key.
     */
    public String getCurrency() {
        if (currency.equalsIgnoreCase("Rs") || currency.equalsIgnoreCase("Rs.")) return "₹";
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getNightStartHr() {
        return nightStartHr;
    }

    public void setNightStartHr(int nightStartHr) {
        this.nightStartHr = nightStartHr;
    }

    public int getDayStartHr() {
        return dayStartHr;
    }

    public void setDayStartHr(int dayStartHr) {
        this.dayStartHr = dayStartHr;
    }

    public BigDecimal getInitialFeeDay() {
        return initialFeeDay;
    }

    public void setInitialFeeDay(BigDecimal initialFee) {
        this.initialFeeDay = initialFee;
    }

    public BigDecimal getInitialFeeNight() {
        return initialFeeNight;
    }

    public void setInitialFeeNight(BigDecimal initialFeeNight) {
        this.initialFeeNight = initialFeeNight;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public String getCabModel() {
        return cabModel;
    }

    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public BigDecimal getWaitTimeFare() {
        return waitTimeFare;
    }

    public void setWaitTimeFare(BigDecimal waitTimeFare) {
        this.waitTimeFare = waitTimeFare;
    }

    public int getWaitTimeMinutes() {
        return waitTimeMinutes;
    }

    public void setWaitTimeMinutes(int waitTimeMinutes) {
        this.waitTimeMinutes = waitTimeMinutes;
    }

    public BigDecimal getDriverCharges() {
        return driverCharges;
    }

    public void setDriverCharges(BigDecimal driverCharges) {
        this.driverCharges = driverCharges;
    }

    public String getCarCapacity() {
        return carCapacity;
    }

    public void setCarCapacity(String carCapacity) {
        this.carCapacity = carCapacity;
    }

    public String getWaitTimeUnit() {
        return waitTimeUnit;
    }

    public void setWaitTimeUnit(String waitTimeUnit) {
        this.waitTimeUnit = waitTimeUnit;
    }

    public BigDecimal getMinFareDay() {
        return minFareDay;
    }

    public void setMinFareDay(BigDecimal minFareDay) {
        this.minFareDay = minFareDay;
    }

    public BigDecimal getMinFareNight() {
        return minFareNight;
    }

    public void setMinFareNight(BigDecimal minFareNight) {
        this.minFareNight = minFareNight;
    }

    /**
     * An int flag taken from the default_selected key. It is separate from the boolean selected
     * field below, and neither one updates the other.
     */
    public int getDefaultSelected() {
        return this.defaultSelected;
    }

    public void setDefaultSelected(int defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public String getDistanceUnit() {
        return this.distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public String getSubsequentDistUnit() {
        return this.subsequentDistUnit;
    }

    public void setSubsequentDistUnit(String subsequentDistUnit) {
        this.subsequentDistUnit = subsequentDistUnit;
    }

    public BigDecimal getWaitTimeInitialFare() {
        return waitTimeInitialFare;
    }

    public void setWaitTimeInitialFare(BigDecimal waitTimeInitialFare) {
        this.waitTimeInitialFare = waitTimeInitialFare;
    }

    public int getWaitTimeInitialMinutes() {
        return waitTimeInitialMinutes;
    }

    public void setWaitTimeInitialMinutes(int waitTimeInitialMinutes) {
        this.waitTimeInitialMinutes = waitTimeInitialMinutes;
    }

    public String getWaitTimeInitialUnit() {
        return this.waitTimeInitialUnit;
    }

    public void setWaitTimeInitialUnit(String waitTimeIntialUnit) {
        this.waitTimeInitialUnit = waitTimeIntialUnit;
    }

    public int getFeeInclInitialFee() {
        return this.feeInclInitialFee;
    }

    public void setFeeInclInitialFee(int feeInclInitialFee) {
        this.feeInclInitialFee = feeInclInitialFee;
    }

    public int getEstimatedDistance() {
        return this.estimatedDistance;
    }

    public void setEstimatedDistance(int estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDays() {
        return this.days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    /**
     * Neither parser in this package sets selected or visible, so both start false until a caller
     * sets them.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
