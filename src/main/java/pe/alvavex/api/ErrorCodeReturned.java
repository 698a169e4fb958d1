package pe.alvavex.api;

/**
 * Gson shape of the server's error body, read from Retrofit errors.
 */
public class ErrorCodeReturned {

	/**
	 * Named as the JSON key, since Gson maps fields by name.
	 */
	private String error_message;

	public String getError_message() {
		return error_message;
	}

}
