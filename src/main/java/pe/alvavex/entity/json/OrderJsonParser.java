/*
 * Converts between Order objects and order JSON. parse reads an order sent by the server, and
 * asJson builds the request body for a new order. Parsing of places, drivers, receipts, arrays and
 * fares is passed to helper parsers held in fields, which are reused across calls. parse chooses
 * which location and fare fields to read from the booking type and api_version it finds; asJson
 * chooses which fields to write from the same booking type. asJson also changes the passed order's
 * pickup time for ASAP orders.
 */
package pe.alvavex.entity.json;

import android.util.Log;

import java.util.Date;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.fare.ApproximatedFareInfoJsonParser;
import pe.alvavex.fare.MultiCityFareInfoJsonParser;

public class OrderJsonParser implements JsonParser<Order> {

    /**
     * JSON key names; START_GPS_LOCATION is public so other code can use the same key.
     */
    private static final String APP_VERSION = "app_version";
    private static final String DISTANCE = "distance";
    private static final String PICKUP_TIME = "pickup_time";
    private static final String PICKUP_TIME_ESTIMATED = "estimated_pickup_time";
    private static final String PICKUP_TIME_REQUESTED = "requested_pickup_time";
    private static final String DURATION_ESTIMATED = "estimated_duration";
    private static final String DISTANCE_ESTIMATED = "estimated_distance";
    private static final String ARRIVAL_TIME = "arrival_time";
    private static final String ARRIVAL_TIME_ESTIMATED = "estimated_arrival_time";
    private static final String COST_ESTIMATED = "estimated_cost";
    private static final String FAKE_JOB = "fake_job";
    private static final String CAB = "cab";
    private static final String TAXIPIXI_MESSAGE = "taxipixi_message";
    private static final String ORDER_RECEIPT = "order_receipt";
    public static final String START_GPS_LOCATION = "start_gps_location";
    private static final String SUBVENTION = "subvention";

    /**
     * Helper parsers created once per OrderJsonParser and reused by every parse and asJson call.
     */
    private PlaceJsonParser placeJsonParser = new PlaceJsonParser();
    private DriverJsonParser driverJsonParser = new DriverJsonParser();
    private JsonArrayParser jsonArrayParser = new JsonArrayParser();
    private ApproximatedFareInfoJsonParser approximatedFareInfoJsonParser = new ApproximatedFareInfoJsonParser();
    private MultiCityFareInfoJsonParser multiCityFareInfoJsonParser = new MultiCityFareInfoJsonParser();
    private OrderReceiptJsonParser orderReceiptJsonParser = new OrderReceiptJsonParser();

    @Override
    public Order parse(JSONObject json) throws JSONException {
        Log.d("OrderJsonParser: ", json.toString());
        Order order = new Order();
        order.setOrderId(json.getString("id"));
        order.setStartLocation(placeJsonParser.parse(json.getJSONObject("start_location")));
        // Holds the day count as text for the multi-city fare parser; it stays null for
        // point-to-point orders.
        String days = null;

        if (json.has("order_type")) {
            order.setBookingType(json.getString("order_type"));
        }

        // Any non-null booking type other than "p2p" is treated as a package booking: package_type
        // and days are then required and no end location is read. A null type or "p2p" reads
        // end_location instead.
        if (order.getBookingType() != null && !order.getBookingType().equals("p2p")) {
            order.setPackageType(json.getString("package_type"));
            order.setDays(json.getInt("days"));
            // For example, days 3 gives the string "3".
            days = "" + json.getInt("days");
        } else {
            // end_location must exist here, but PlaceJsonParser returns null when the latitude is
            // null, and in that case the end location is left unset.
            Place destination = placeJsonParser.parse(json.getJSONObject("end_location"));
            if (destination != null) {
                order.setEndLocation(destination);
            }
        }

        order.setPhone(json.getString("phone"));
        order.setStatus(json.getString("status"));
        // created_at is in seconds and Date expects milliseconds; for example 1500000000 becomes
        // 1500000000000.
        order.setDate(new Date(json.getLong("created_at") * 1000L));

        if (json.has("payment")) {
            order.setPayment(json.getString("payment"));
        }

        // A missing api_version counts as version 0.
        if (json.has("api_version")) {
            order.setApi_version(json.getInt("api_version"));
        } else {
            order.setApi_version(0);
        }

        // Version 0 orders use the approximated fare parser on the whole order object. Later
        // versions use the multi-city parser, which also receives the days string (null for p2p).
        if (order.getApi_version() == 0) {
            order.setApproximatedFareInfo(approximatedFareInfoJsonParser.parse(json));
        } else {
            order.setApproximatedFareInfo(multiCityFareInfoJsonParser.parse(json, days));
            Log.d("FARE", "JSON " + json.toString());

        }


        // isNull is true both for a JSON null and for an absent key, so these optional fields are
        // read only when a value was actually sent.
        if (!json.isNull(DURATION_ESTIMATED)) {
            order.setDurationEstimated(json.getInt(DURATION_ESTIMATED));
        }

        if (!json.isNull(DISTANCE_ESTIMATED)) {
            order.setDistanceEstimated(json.getInt(DISTANCE_ESTIMATED));
        }

        // The requested pickup time comes either as a digit-only string, stored as is, or as an
        // ISO-8601 date-time without milliseconds. In the second case the epoch milliseconds are
        // divided by 1000 and stored as whole seconds; for example 1234567000 ms becomes 1234567.
        if (!json.isNull(PICKUP_TIME_REQUESTED)) {
            if (isNumeric(json.getString(PICKUP_TIME_REQUESTED))) {
                order.setPickupTimeRequested(json.getLong(PICKUP_TIME_REQUESTED));
            } else {
                try {
                    String pickupTime = json.getString(PICKUP_TIME_REQUESTED);
                    DateTimeFormatter parser2 = ISODateTimeFormat.dateTimeNoMillis();
                    DateTime datetime = parser2.parseDateTime(pickupTime);
                    Log.d("OrderJSONParse: Date ", datetime.toString());
                    Log.d("OrderJSONParse: Date in milliseconds", datetime.getMillis() + "");
                    order.setPickupTimeRequested(datetime.getMillis() / 1000);
                    Log.d("OrderJSONParse: Order pickuptime", order.getRequestedPickupTime() + "");
                } catch (Exception e) {
                    Log.e("OrderJsonParser: Error parsing date: ", json.getString(PICKUP_TIME_REQUESTED));
                }
            }
        }

        if (!json.isNull(CAB)) {
            order.setDriver(driverJsonParser.parse(json.getJSONObject(CAB)));
        }

        if (!json.isNull(TAXIPIXI_MESSAGE)) {
            order.setTaxipixiMessage(json.getString(TAXIPIXI_MESSAGE));
        }

        // Cab type codes and their descriptions arrive as two separate arrays and are parsed
        // independently of each other.
        if (json.has("requested_cab_types")) {
            order.setCabTypes(jsonArrayParser.getParsedArray(json.getJSONArray("requested_cab_types")));
        }

        if (json.has("requested_cab_desc")) {
            order.setCab_types_desc(jsonArrayParser.getParsedArray(json.getJSONArray("requested_cab_desc")));
        }

        // When present, rating must be a JSON object. The two scores are read with getString and
        // converted with Float.parseFloat, which throws NumberFormatException, not JSONException,
        // on non-numeric text.
        if (json.has("rating")) {
            JSONObject jsonRating = json.getJSONObject("rating");
            if (jsonRating.has("comment")) {
                order.setRatingComment(jsonRating.isNull("comment") ? "" : jsonRating.getString("comment"));
            }

            if (jsonRating.has("driver_rating")) {
                if (!(jsonRating.isNull("driver_rating")))
                    order.setRatioDriver(Float.parseFloat(jsonRating.getString("driver_rating")));
            }

            if (jsonRating.has("car_rating")) {
                if (!(jsonRating.isNull("car_rating")))
                    order.setRatioCar(Float.parseFloat(jsonRating.getString("car_rating")));
            }

            // The rating flag is true only when both driver_rating and car_rating are null or
            // absent, and false as soon as either one has a value.
            if (jsonRating.isNull("driver_rating") && jsonRating.isNull("car_rating")) {
                order.setRating(true);
            } else {
                order.setRating(false);
            }
        }

        // The receipt is attached only when it is present and non-null; its fields are read by
        // OrderReceiptJsonParser.
        if (json.has(ORDER_RECEIPT)) {
            if (!(json.isNull(ORDER_RECEIPT))) {
                order.setReceipt(orderReceiptJsonParser.parse(json.getJSONObject(ORDER_RECEIPT)));
            }
        }


        if (json.has(SUBVENTION)) {
            if (!(json.isNull(SUBVENTION))) {
                order.setSubvention(json.getBoolean(SUBVENTION));
            }
        }

        return order;
    }

    /**
     * Builds the request body for an order. The booking type must be non-null because it is
     * compared with equals. Payment, cost center id, cost center comment and coupon are written
     * only when non-empty, and a coupon made only of spaces counts as empty.
     */
    public JSONObject asJson(Order order) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("order_type", order.getBookingType());
        jsonObject.put("phone", order.getPhone());
        jsonObject.put("email", order.getEmailId());
        jsonObject.put("name", order.getName());
        if (order.getPayment() != null && order.getPayment().length() > 0) {
            jsonObject.put("payment", order.getPayment());
        }
        if (order.getCostCenterId() != null && order.getCostCenterId().length() > 0) {
            jsonObject.put("cost_center_id", order.getCostCenterId());
        }

        if (order.getCostCenterComment() != null && order.getCostCenterComment().length() > 0) {
            jsonObject.put("cost_center_message", order.getCostCenterComment());
        }

        if (order.getCoupon() != null && order.getCoupon().trim().length() > 0) {
            jsonObject.put("coupon_code", order.getCoupon());
        }

        // For ASAP orders the pickup time is moved to three minutes (180000 ms) after now, and the
        // order itself is changed. For example, if now is 1000000 ms and the stored time is
        // 2000000 ms, the new value is 1180000 ms.
        if (order.getIsAsap() == 1 && order.getRequestedPickupTime() != null) {
            long timeCurrent = new Date().getTime();
            order.setPickupTimeRequested(timeCurrent + 180000);
        }

        // booking_asap and requested_pickup_time are written after the ASAP adjustment above, so
        // the JSON carries the shifted time.
        jsonObject.put("booking_asap", order.getIsAsap());
        jsonObject.put("requested_pickup_time", order.getRequestedPickupTime());
        jsonObject.put("start_location", placeJsonParser.asJson(order.getStartLocation()));

        // The end location is sent only for "p2p" orders that have one.
        if (order.getBookingType().equals("p2p") && order.getEndLocation() != null) {
            jsonObject.put("end_location", placeJsonParser.asJson(order.getEndLocation()));
        }

        if (order.getStartGpsLocation() != null) {
            jsonObject.put(START_GPS_LOCATION, placeJsonParser.asJson(order.getStartGpsLocation()));
        }

        // Package details are sent only for "hourly" bookings; any other non-p2p type sends
        // neither package details nor an end location.
        if (order.getBookingType().equals("hourly")) {
            jsonObject.put("package_type", order.getPackageType());
            jsonObject.put("days", order.getDays());
        }

        if (order.getCabTypes() != null) {
            // The cab type list is wrapped in a JSONArray so it is written out as a JSON array.
            jsonObject.put("requested_cab_types", new JSONArray(order.getCabTypes()));
        }

        jsonObject.put(APP_VERSION, "v1.7.4");
        Log.i("OrderJsonParser: Order: ", jsonObject.toString());
        return jsonObject;
    }

    /**
     * True only for one or more ASCII digits with nothing else, so an empty string, "-5" or "12.5"
     * all return false.
     */
    public boolean isNumeric(String s) {
        return Pattern.matches("\\d+", s);
    }
}
