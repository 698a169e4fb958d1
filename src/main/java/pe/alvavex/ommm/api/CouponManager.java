/*
 * Wraps the coupon endpoints: validating a code, adding one to the account, listing the account's
 * coupons, and fetching a single coupon or the customer's own coupon. Requests go through the
 * injected HttpHandler, while the three response parsers are built in the constructor, so
 * httpHandler is the only field that depends on injection. Every method except add returns a
 * parsed result.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.MyCoupon;
import pe.alvavex.entity.json.MyCouponResponseJsonParser;
import pe.alvavex.http.HttpHandler;

public class CouponManager {

	public static final String STATUS_VALID = "valid";

	@Inject
	private HttpHandler httpHandler;

	private AccountCouponResponseJsonParser accountCouponResponseJsonParser;

	private MyCouponResponseJsonParser myCouponResponseJsonParser;

	private CouponResponseJsonParser couponResponseJsonParser;

	public CouponManager() {
		accountCouponResponseJsonParser = new AccountCouponResponseJsonParser();
		couponResponseJsonParser = new CouponResponseJsonParser();
		myCouponResponseJsonParser = new MyCouponResponseJsonParser();
	}

	/**
	 * Returns only the coupon_status string, which callers can compare with STATUS_VALID. A reply
	 * without that key throws JSONException.
	 */
	public String validateCoupon(String codigo) throws IOException,
			JSONException {

		JSONObject params = new JSONObject();
		params.put("coupon_code", codigo);
		params.put("user_type", "customer");

		Log.i(CouponManager.class.getName(), params.toString());

		String jsonResult = httpHandler.executePost(
				"https://backend.example/validate_coupon", params.toString());

		Log.i(CouponManager.class.getName(), jsonResult);

		JSONObject jsonObject = new JSONObject(jsonResult);
		String status = jsonObject.getString("coupon_status");
		return status;
	}

	public String add(String couponCode) throws IOException, JSONException {

		// POST Params
		JSONObject params = new JSONObject();
		params.put("coupon_code", couponCode);

		Log.i(CouponManager.class.getName(), params.toString());

		String jsonResult = httpHandler.executePost("https://backend.example/customers/account/coupons",
				params.toString());

		Log.i(CouponManager.class.getName(), jsonResult);

		// The reply text is returned unchecked; interpreting it is left to the caller.
		return jsonResult;
	}

	/**
	 * The whole reply is logged before parsing, so it still appears in the log when the parse
	 * throws.
	 */
	public AccountCouponResponse getCoupons() throws IOException,
			JSONException {

		JSONObject jsonResponse = httpHandler
				.getJSONFromWebservice("https://backend.example/customers/account/coupons");

		Log.i(CouponManager.class.getName(), jsonResponse.toString());

		AccountCouponResponse response = accountCouponResponseJsonParser
				.parse(jsonResponse);

		return response;
	}

	/**
	 * The code is appended to the coupon path without encoding, and the reply object is parsed by
	 * CouponResponseJsonParser.
	 */
	public CouponResponse getCoupon(String coupon) throws IOException,
			JSONException {

		JSONObject jsonResponse = httpHandler
				.getJSONFromWebservice("https://backend.example/coupons/" + coupon);

		CouponResponse response = couponResponseJsonParser.parse(jsonResponse);

		return response;
	}

	/**
	 * Fetches the customer's own coupon from the fixed account endpoint and parses it with
	 * MyCouponResponseJsonParser.
	 */
	public MyCoupon getMyCoupon(String coupon) throws IOException,
			JSONException {

		JSONObject jsonResponse = httpHandler
				.getJSONFromWebservice("https://backend.example/customers/account/my_coupon/");

		MyCoupon response = myCouponResponseJsonParser.parse(jsonResponse);

		return response;
	}

}
