package pe.alvavex.api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.IOException;

import pe.alvavex.R;

/**
 * Tells the user about a failed background call with a toast. May be called from any thread (the
 * loaders call it from loadInBackground); the toast is posted to the main thread.
 */
public class StandardActionsErrorHandler {

	@Inject
	private Application application;

	/**
	 * Bound to the main looper, so posting works even from threads that have no looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Text for an application error code the server returned; 0 means no text of its own, so the
	 * server's message is shown when it sent one. Subclasses override it to word codes their own
	 * way.
	 */
	protected int getStringResForErrorCode(int errorCode) {
		// For -1 the generic text is shown even when the server sent a message.
		if (errorCode == ErrorCodeReturnedException.UNKNOWN_ERROR_CODE) {
			return R.string.unknown_api_error;
		}
		return 0;
	}

	public void handleException(Exception e) {
		Log.e(getClass().getName(), "Api call failed", e);
		final String message;
		if (e instanceof ErrorCodeReturnedException) {
			ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
			int stringRes = getStringResForErrorCode(ex.getErrorCode());
			String serverMessage = ex.getServerMessage();
			// A code's own text wins over the server's message, and a blank message counts as
			// none.
			if (stringRes != 0) {
				message = application.getString(stringRes);
			} else if (serverMessage != null && serverMessage.trim().length() > 0) {
				message = serverMessage;
			} else {
				message = application.getString(R.string.unknown_api_error);
			}
		} else if (e instanceof IOException) {
			// Reached only for other IOExceptions, since ErrorCodeReturnedException is also an
			// IOException and is caught first.
			message = application.getString(R.string.error_network);
		} else {
			message = application.getString(R.string.unknown_api_error);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast still shows after the calling screen
				// is gone.
				Toast.makeText(application, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
