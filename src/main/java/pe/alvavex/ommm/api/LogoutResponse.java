/*
 * Holds a sign-out reply's info text and success flag, and success reads false until it is set.
 */
package pe.alvavex.ommm.api;

/**
 * Reply to a sign-out.
 */
public class LogoutResponse {

	private String info;
	private boolean success;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
