/*
 * Runs PasswordManager.reset in the background through DialogApiAsyncTask for the email given at
 * construction, and yields the server's message as the task result.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;

public class PasswordResetTask extends DialogApiAsyncTask<String> {

	@Inject
	private PasswordManager passwordManager;
	private String email;

	public PasswordResetTask(Context context, String email) {
		super(context);
		this.email = email;
	}

	@Override
	public String call() throws Exception {
		String response = passwordManager.reset(email);
		return response;
	}

}
