/*
 * Reads a ride receipt from JSON into an OrderReceipt, copying each amount only when its key is
 * present; fields whose key is absent keep the receipt's defaults.
 */
package pe.alvavex.entity.json;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.OrderReceipt;

public class OrderReceiptJsonParser implements JsonParser<OrderReceipt> {


    private static final String ID = "id";
    private static final String CHARGE_AMOUNT = "charge_amount";
    private static final String COUPON_AMOUNT = "coupon_amount";
    private static final String FARE = "fare";
    private static final String WAITING_COST = "waiting_cost";
    private static final String WAITING_TIME = "waiting_time";
    private static final String CORPORATE_CREDIT = "corporate_credit";

    @Override
    public OrderReceipt parse(JSONObject json) throws JSONException {
        OrderReceipt receipt = new OrderReceipt();
        if (json.has(ID)) {
            receipt.setId(json.getString(ID));
        }

        if (json.has(CHARGE_AMOUNT)) {
            receipt.setChargeAmount(json.isNull(CHARGE_AMOUNT) ? 0f : json.getDouble(CHARGE_AMOUNT));
        }

        if (json.has(COUPON_AMOUNT)) {
            receipt.setCouponAmount(json.isNull(COUPON_AMOUNT) ? 0f : json.getDouble(COUPON_AMOUNT));
        }

        if (json.has(FARE)) {
            // Keeping null here lets a caller tell an unknown fare from a fare of zero, which is
            // not possible for the charge and coupon amounts; the setter therefore takes a boxed
            // Double.
            receipt.setFare(json.isNull(FARE) ? null : json.getDouble(FARE));
        }

        if (json.has(WAITING_COST)) {
            // Waiting cost and waiting time are read as ints, while the money amounts above are
            // read as doubles.
            if (!(json.isNull(WAITING_COST)))
                receipt.setWaitingCost(json.getInt(WAITING_COST));
        }

        if (json.has(WAITING_TIME)) {
            if (!(json.isNull(WAITING_TIME)))
                receipt.setWaitingTime(json.getInt(WAITING_TIME));
        }

        if (json.has(CORPORATE_CREDIT)) {
            if (!(json.isNull(CORPORATE_CREDIT)))
                receipt.setCorporateCredit(json.getDouble(CORPORATE_CREDIT));
        }

        return receipt;
    }
}
