/*
 * Background task that asks CouponManager to validate one code and yields the server's status
 * string, such as the STATUS_VALID value, for the caller to compare.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;

public class CouponVerifyTask extends DialogApiAsyncTask<String> {

	@Inject
	private CouponManager couponManager;
	private String coupon;

	public CouponVerifyTask(Context ctx, String coupon) {
		super(ctx);
		this.coupon = coupon;
	}

	@Override
	public String call() throws Exception {
		String response = couponManager.validateCoupon(coupon);
		return response;
	}

	public void dismiss() {
	}

}
