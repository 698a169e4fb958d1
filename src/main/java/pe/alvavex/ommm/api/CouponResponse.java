/*
 * Carries one coupon of the signed-in account as plain fields with getters and setters, and has no
 * logic of its own. Money values are BigDecimal, so amounts keep their exact decimal digits, while
 * the end date stays as text. Because the class is Serializable, the whole object, BigDecimal
 * fields included, can be written out as one extra.
 */
package pe.alvavex.ommm.api;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One coupon of the account; travels to the coupon detail screen as a Serializable extra.
 */
public class CouponResponse implements Serializable {

	/**
	 * Fixed at 1, and the serialized form carries this number, so reading checks it against the
	 * class rather than against the fields as they now stand.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Amount and balance are separate values, and nothing here keeps one tied to the other.
	 */
	private BigDecimal amount;
	private BigDecimal balance;
	private String couponCode;
	private String description;
	private String paymentInstructions;
	private String title;
	private String type;
	private String typeBenefit;
	private String userId;
	/**
	 * Primitive, so a coupon built without setValid reads as not valid.
	 */
	private boolean valid;
	private String endOn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPaymentInstructions() {
		return paymentInstructions;
	}

	public void setPaymentInstructions(String paymentInstructions) {
		this.paymentInstructions = paymentInstructions;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeBenefit() {
		return typeBenefit;
	}

	public void setTypeBenefit(String typeBenefit) {
		this.typeBenefit = typeBenefit;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getEndOn() {
		return endOn;
	}

	public void setEndOn(String endOn) {
		this.endOn = endOn;
	}

}
