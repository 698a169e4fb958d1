package pe.alvavex.ommm.bean;

/**
 * One attitude record sent to the server with an order: its name, type and amount.
 */
public class Attitude {

	private String orderId;
	private String name;
	private String type;
	/**
	 * A double, so sums can carry binary rounding, unlike the BigDecimal coupon amounts.
	 */
	private double amount;

	public String getOrderId() {
		return orderId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public double getAmount() {
		return amount;
	}

}
