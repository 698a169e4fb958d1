/*
 * Background task that submits one coupon code to the customer's account through CouponManager.add
 * and yields the server's raw reply text, unparsed.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;

public class CouponAddTask extends DialogApiAsyncTask<String> {

	@Inject
	private CouponManager couponManager;
	private String couponCode;

	public CouponAddTask(Context ctx, String code) {
		super(ctx);
		this.couponCode = code;
	}

	@Override
	public String call() throws Exception {
		String response = couponManager.add(couponCode);
		return response;
	}

}
