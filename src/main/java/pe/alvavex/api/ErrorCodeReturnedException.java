package pe.alvavex.api;

import java.io.IOException;

/**
 * Thrown for any reply outside 2xx. Carries the HTTP status, the application error code the server
 * put in its JSON body (-1 when the body was not recognised) and the server's message (may be
 * null).
 */
public class ErrorCodeReturnedException extends IOException {

	/**
	 * Needed because IOException is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public static final int UNKNOWN_ERROR_CODE = -1;

	private final int httpStatusCode;
	private final int errorCode;
	private final String serverMessage;

	public ErrorCodeReturnedException(int httpStatusCode, int errorCode, String serverMessage) {
		// All three parts go in the message, e.g. "HTTP 400, error code 1408: ..."; a null server
		// message shows as "null".
		super("HTTP " + httpStatusCode + ", error code " + errorCode + ": " + serverMessage);
		this.httpStatusCode = httpStatusCode;
		this.errorCode = errorCode;
		this.serverMessage = serverMessage;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getServerMessage() {
		return serverMessage;
	}

}
