package pe.alvavex.ommm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The signed-in customer's session (SSO token and customer id) and the "first start of a new app
 * version" flag, kept in private preferences.
 */
@Singleton
public class LoginPreferences {
	private static final String NAME = "LoginPreferences";
	private static final String SSO_TOKEN = "sso_token";
	private static final String CUSTOMER_ID = "customer_id";
	private static final String VERSION_CODE = "version_code";
	private static final String NEW_VERSION = "new_version";

	private Context context;
	private SharedPreferences preferences;

	@Inject
	protected void setSharedPreferences(Context context) {
		// Keeps the application context, so this singleton holds no activity.
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void setAccount(String token, String id) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SSO_TOKEN, token);
		editor.putString(CUSTOMER_ID, id);
		// commit writes synchronously, so the session is stored before this returns.
		editor.commit();
	}

	/**
	 * A missing or empty token counts as logged out.
	 */
	public boolean isLoggedIn() {
		String token = getSsoToken();
		return token != null && token.length() > 0;
	}

	public String getSsoToken() {
		return preferences.getString(SSO_TOKEN, "");
	}

	public void clearToken() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(SSO_TOKEN);
		// The customer id is removed with the token, so no id outlives the session.
		editor.remove(CUSTOMER_ID);
		editor.commit();
	}

	/**
	 * True from the first call after the installed version code changed (or on the first start)
	 * until setNewVersion(false).
	 */
	public boolean isNewVersion() {
		int installedVersion = getInstalledVersionCode();
		// Reads -1 when nothing is stored yet, so the first start also counts as a new version.
		if (preferences.getInt(VERSION_CODE, -1) != installedVersion) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(VERSION_CODE, installedVersion);
			editor.putBoolean(NEW_VERSION, true);
			editor.commit();
		}
		return preferences.getBoolean(NEW_VERSION, false);
	}

	public void setNewVersion(boolean newVersion) {
		preferences.edit().putBoolean(NEW_VERSION, newVersion).commit();
	}

	private int getInstalledVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LoginPreferences.class.getName(), "Own package not found", e);
			// Falls back to 0, which is then compared like any other version code.
			return 0;
		}
	}

}
