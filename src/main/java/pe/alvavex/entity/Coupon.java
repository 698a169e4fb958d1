package pe.alvavex.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One coupon as Gson reads it from the coupon endpoints; field names are the JSON keys. Travels
 * between screens as a Serializable extra.
 */
public class Coupon implements Serializable {
    /**
     * Change it when the fields change, or extras written with the older shape fail to read.
     */
    private static final long serialVersionUID = 1L;

    private String coupon_code;
    /**
     * BigDecimal keeps the amount exact, with no floating-point rounding.
     */
    private BigDecimal amount;
    private String title;
    private String description;
    private String end_on;

    public String getCoupon_code() {
        return coupon_code;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getEnd_on() {
        return end_on;
    }
}
