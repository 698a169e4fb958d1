/*
 * Runs the login request off the UI thread through DialogApiAsyncTask. On success it stores the
 * returned token and customer id in LoginPreferences. The constructor only captures the arguments,
 * and call passes them unchanged to LoginManager.login.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.ommm.LoginPreferences;

public class LoginTask extends DialogApiAsyncTask<LoginResponse> {

	@Inject
	private LoginManager loginManager;
	@Inject
	private LoginPreferences prefs;
	private String token;
	private String provider;
	private String email;
	private String password;
	private String locale;
	private String deviceName;
	private String androidId;
	private String language;
	private String myVersion;

	public LoginTask(Context context, String token,
			String provider, String email, String password, String locale, String deviceName, String androidId,
			String language, String myVersion) {
		super(context);
		this.token = token;
		this.provider = provider;
		this.email = email;
		this.password = password;
		this.locale = locale;
		this.deviceName = deviceName;
		this.androidId = androidId;
		this.language = language;
		this.myVersion = myVersion;
	}

	@Override
	public LoginResponse call() throws Exception {
		LoginResponse response = loginManager.login(token, provider,
				email, password, locale, deviceName, androidId, language, myVersion);
		return response;
	}

	@Override
	protected void onSuccess(LoginResponse response) throws Exception {
		// The superclass handles the response first; the account is stored only after that call
		// returns without throwing.
		super.onSuccess(response);

		// intento de persistir los datos si es que vamos OK
		prefs.setAccount(response.getToken(), response.getId());
	}
	
	/**
	 * Runs the superclass's onFinally on demand, outside the task's own lifecycle, for callers
	 * that close the dialog themselves.
	 */
	public void onCloseDialog(){
		super.onFinally();
	}

}
