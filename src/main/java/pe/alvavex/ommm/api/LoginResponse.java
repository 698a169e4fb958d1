/*
 * Holds a sign-in reply as plain fields: the customer id and token, an info text, a success flag,
 * and the name, email and phone. No field is checked or derived here.
 */
package pe.alvavex.ommm.api;

/**
 * Reply to a sign-in: the customer's id and session token, and the profile the server holds.
 */
public class LoginResponse {

	private String id;
	private String info;
	private String token;
	/**
	 * Primitive, so a reply that leaves it unset reads as false.
	 */
	private boolean success;
	private String name;
	private String email;
	private String phone;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

}
