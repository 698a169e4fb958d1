/*
 * Turns an account-coupon JSON object into an AccountCouponResponse. Each of the three keys is
 * copied only when present, so an absent key leaves its field null. The coupons array goes, with a
 * CouponResponseJsonParser, to the generic JsonArrayParser; both are created once per instance and
 * reused on every parse call.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.json.JsonArrayParser;

public class AccountCouponResponseJsonParser {

	public static final String MY_COUPON = "my_coupon";
	public static final String OMMM_CREDIT = "ommm_credit";
	public static final String COUPONS = "coupons";

	private CouponResponseJsonParser couponResponseJsonParser;

	private JsonArrayParser<CouponResponse> jsonArrayParser;

	public AccountCouponResponseJsonParser() {
		couponResponseJsonParser = new CouponResponseJsonParser();
		jsonArrayParser = new JsonArrayParser<CouponResponse>();
	}

	public AccountCouponResponse parse(JSONObject json) throws JSONException {
		AccountCouponResponse myCouponResponse = new AccountCouponResponse();

		if (json.has(MY_COUPON)) {
			myCouponResponse.setMyCoupon(json.getString(MY_COUPON));
		}

		if (json.has(OMMM_CREDIT)) {
			// A JSON null credit becomes 0.0. Any other value is read in string form and parsed,
			// so 12.5 becomes 12.5, while a non-numeric string throws NumberFormatException.
			myCouponResponse.setOmmmCredit(json.isNull(OMMM_CREDIT) ? new BigDecimal("0.0") : new BigDecimal(json.getString(OMMM_CREDIT)));
		}

		// Unlike the other keys, a null coupons value is skipped outright, so the list stays null
		// instead of getJSONArray failing on it.
		if (json.has(COUPONS) && !json.isNull(COUPONS)) {
			Log.i("PArse array ", json.getJSONArray(COUPONS).toString()
					+ "   " + couponResponseJsonParser);
			myCouponResponse.setCoupons(jsonArrayParser.getParsedArray(
					json.getJSONArray(COUPONS), couponResponseJsonParser));

		}
		return myCouponResponse;
	}

}
