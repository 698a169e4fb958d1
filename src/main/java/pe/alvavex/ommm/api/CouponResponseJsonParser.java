/*
 * Converts one coupon JSON object into a CouponResponse. AccountCouponResponseJsonParser uses it
 * for each coupon in a list, and CouponManager.getCoupon uses it for a single coupon. Every key is
 * optional, and an absent key leaves the field at CouponResponse's own default. A present JSON
 * null becomes a default chosen by type: 0.0 for amounts, "" for text, false for valid.
 */
package pe.alvavex.ommm.api;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.JsonParser;

public class CouponResponseJsonParser implements JsonParser<CouponResponse> {

	public static final String ID = "id";
	public static final String AMOUNT = "amount";
	public static final String BALANCE = "balance";
	public static final String COUPON_CODE = "coupon_code";
	public static final String DESCRIPTION = "description";
	public static final String PAYMENT_INSTRUCTIONS = "payment_instructions";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String TYPE_BENEFIT = "type_benefit";
	public static final String USER_ID = "user_id";
	public static final String VALID = "valid";
	public static final String END_ON= "end_on";


	@Override
	public CouponResponse parse(JSONObject json) throws JSONException {
		CouponResponse couponResponse = new CouponResponse();

		// Id is the only key with no null default; it is copied with getString as is.
		if (json.has(ID)) {
			couponResponse.setId(json.getString(ID));
		}
		if (json.has(AMOUNT)) {
			// The value goes through its string form into BigDecimal, so "10" and 10 both give 10
			// with the server's exact digits. A non-numeric value throws NumberFormatException,
			// which is not a JSONException.
			couponResponse.setAmount(json.isNull(AMOUNT) ? new BigDecimal("0.0") : new BigDecimal(json.getString(AMOUNT)));
		}

		if (json.has(COUPON_CODE)) {
			couponResponse.setCouponCode(json.isNull(COUPON_CODE) ? "" : json.getString(COUPON_CODE));
		}

		if (json.has(DESCRIPTION)) {
			couponResponse.setDescription(json.isNull(DESCRIPTION) ? "" : json.getString(DESCRIPTION));
		}

		if (json.has(PAYMENT_INSTRUCTIONS)) {
			couponResponse.setPaymentInstructions(json.isNull(PAYMENT_INSTRUCTIONS) ? "" : json.getString(PAYMENT_INSTRUCTIONS));
		}

		if (json.has(TITLE)) {
			couponResponse.setTitle(json.isNull(TITLE) ? "" : json.getString(TITLE));
		}

		if (json.has(TYPE)) {
			couponResponse.setType(json.isNull(TYPE) ? "" : json.getString(TYPE));
		}

		if (json.has(TYPE_BENEFIT)) {
			couponResponse.setTypeBenefit(json.isNull(TYPE_BENEFIT) ? "" : json.getString(TYPE_BENEFIT));
		}
		if (json.has(USER_ID)) {
			couponResponse.setUserId(json.isNull(USER_ID) ? "" : json.getString(USER_ID));
		}
		if (json.has(VALID)) {
			// getBoolean throws JSONException when the value is neither a boolean nor a
			// "true"/"false" string.
			couponResponse.setValid(json.isNull(VALID) ? false : json.getBoolean(VALID));
		}
		if (json.has(BALANCE)) {
			// Balance follows the same null and parsing rules as amount.
			couponResponse.setBalance(json.isNull(BALANCE) ? new BigDecimal("0.0") : new BigDecimal(json.getString(BALANCE)));
		}
		if (json.has(END_ON)) {
			// end_on is kept as the server's raw text; nothing here parses it as a date.
			couponResponse.setEndOn(json.isNull(END_ON) ? "" : json.getString(END_ON));
		}
		return couponResponse;
	}

}
