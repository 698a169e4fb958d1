/*
 * Retrofit interface for four JSON calls on the coupons backend: fetching one coupon by its code,
 * listing the account's coupons, fetching the account's own coupon, and posting a new coupon. Each
 * method returns void and takes a Callback, so Retrofit runs the request asynchronously and hands
 * the parsed body or the error to that callback. The paths are relative to the base URL of the
 * RestAdapter that builds the implementation.
 */
package pe.alvavex.service;

import com.google.gson.JsonObject;

import pe.alvavex.entity.Coupon;
import pe.alvavex.entity.CouponResponse;
import pe.alvavex.entity.MyCoupon;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public interface CouponService {

	/**
	 * The {coupon_code} segment is replaced by the couponCode argument, which Retrofit
	 * URL-encodes.
	 */
	@Headers( { "Accept: application/json", "Content-Type: application/json" })
	@GET("/coupons/{coupon_code}")
	void getCoupon(@Path("coupon_code") String couponCode, Callback<Coupon> jsonCallback);

	@Headers( { "Accept: application/json", "Content-Type: application/json" })
	@GET("/customers/account/get_coupons")
	void getCoupons(Callback<CouponResponse> jsonCallback);

	@Headers( { "Accept: application/json", "Content-Type: application/json" })
	@GET("/customers/account/my_coupon")
	void getMyCoupon(Callback<MyCoupon> jsonCallback);

	@Headers( { "Accept: application/json", "Content-Type: application/json" })
	@POST("/customers/account/coupons/")
	void addCoupon(@Body JsonObject coupon, Callback<JsonObject> jsonCallback);

}
