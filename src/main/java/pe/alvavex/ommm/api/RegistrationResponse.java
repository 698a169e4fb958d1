package pe.alvavex.ommm.api;

/**
 * Reply to a registration or profile update: the customer's id and session token.
 */
public class RegistrationResponse {

	private String id;
	/**
	 * Unlike the sign-in and sign-out replies, there is no success flag here.
	 */
	private String token;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
