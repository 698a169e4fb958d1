package pe.alvavex.api;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the exception for an error reply from its status line and the server's JSON error body
 * {"error_code": 1408, "error_message": "..."}. A body that is missing, not JSON or without
 * error_code gives error code -1. Never returns null.
 */
public class ErrorCodeReturnedExceptionExtractor {

	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_MESSAGE = "error_message";

	public ErrorCodeReturnedException parse(HttpResponse httpResponse) {
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		int errorCode = ErrorCodeReturnedException.UNKNOWN_ERROR_CODE;
		String serverMessage = null;

		HttpEntity entity = httpResponse.getEntity();
		if (entity != null) {
			try {
				// UTF-8 is used only when the entity names no charset of its own. Reading consumes
				// the entity, so it cannot be read a second time.
				String body = EntityUtils.toString(entity, "UTF-8");
				JSONObject json = new JSONObject(body);
				// A JSON null is left as null rather than becoming the text "null".
				if (json.has(ERROR_MESSAGE) && !json.isNull(ERROR_MESSAGE)) {
					serverMessage = json.getString(ERROR_MESSAGE);
				}
				if (json.has(ERROR_CODE)) {
					// getInt throws JSONException for a non-number. The code then stays -1, while
					// a message read just before is kept.
					errorCode = json.getInt(ERROR_CODE);
				}
			} catch (IOException e) {
				// An unreadable body still gives an exception with the status and code -1.
				Log.e(ErrorCodeReturnedExceptionExtractor.class.getName(), "Error body not readable", e);
			} catch (JSONException e) {
				Log.e(ErrorCodeReturnedExceptionExtractor.class.getName(), "Error body not recognised", e);
			}
		}
		return new ErrorCodeReturnedException(statusCode, errorCode, serverMessage);
	}

}
