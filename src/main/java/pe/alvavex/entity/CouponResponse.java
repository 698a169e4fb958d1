package pe.alvavex.entity;

import java.util.List;

/**
 * Gson body of the account's coupon list; coupons stays null when the key is absent.
 */
public class CouponResponse {
    /**
     * Gson fills it from the coupons key, in the order of the JSON array.
     */
    private List<Coupon> coupons;

    public List<Coupon> getCoupons() {
        return coupons;
    }
}
