/*
 * Holds one account-coupon reply: the customer's own coupon code, a BigDecimal credit amount and a
 * list of coupons. AccountCouponResponseJsonParser fills it, and any key missing from the reply
 * leaves its field null.
 */
package pe.alvavex.ommm.api;

import java.math.BigDecimal;
import java.util.List;

public class AccountCouponResponse {

	private String myCoupon;
	private BigDecimal ommmCredit;
	private List<CouponResponse> coupons;

	public String getMyCoupon() {
		return myCoupon;
	}

	public void setMyCoupon(String myCoupon) {
		this.myCoupon = myCoupon;
	}

	public BigDecimal getOmmmCredit() {
		return ommmCredit;
	}

	public void setOmmmCredit(BigDecimal ommmCredit) {
		this.ommmCredit = ommmCredit;
	}

	public List<CouponResponse> getCoupons() {
		return coupons;
	}

	public void setCoupons(List<CouponResponse> coupons) {
		this.coupons = coupons;
	}

}
