package pe.alvavex.ommm.api;

/**
 * The customer's account as the server returns it; the balance is kept as the text it came in.
 */
public class AccountResponse {

	private String id;
	private String email;
	private String name;
	private String phone;
	/**
	 * Kept as the server's text, so parsing it into a number or formatting it is left to whoever
	 * displays it.
	 */
	private String currentBalance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(String currentBalance) {
		this.currentBalance = currentBalance;
	}

}
