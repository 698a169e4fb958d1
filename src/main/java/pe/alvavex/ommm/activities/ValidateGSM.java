/*
 * Shows a launch screen that checks for Google Play services, loads app properties with
 * LoadPropertiesTask, then opens DestinationActivity and finishes. Before checking, it drops the
 * stored token when the install is flagged as a new version, and for a logged-in user it
 * identifies them to Mixpanel by email and records a Session event. The loading and retry layouts
 * are swapped as the load starts or fails, and the retry button repeats the check and load.
 * Results from the Play services recovery dialog or the store return through onActivityResult,
 * which resumes loading.
 */
package pe.alvavex.ommm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.fabric.sdk.android.Fabric;

import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.utils.NavigationRequest;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class ValidateGSM extends RoboActivity {

	/**
	 * Request code given to the Play services error dialog; onActivityResult matches on it to
	 * recheck availability and then retry the load.
	 */
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	@InjectView(R.id.lyt_loading)
	private LinearLayout lytLoading;

	@InjectView(R.id.lyt_retry)
	private LinearLayout lytRetry;

	@InjectView(R.id.txt_message_error)
	private TextView txtMessageError;

	@InjectView(R.id.btn_retry)
	private RelativeLayout btnRetry;

	@Inject
	private LoginPreferences loginPrefs;

	@Inject
	private PreferencesStorage userPrefs;

	/**
	 * Given to the Play services error dialog; cancelling that dialog closes this screen instead
	 * of leaving it on the loading layout with nothing running.
	 */
	DialogInterface.OnCancelListener canceListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};
	MixpanelAPI mixpanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.activity_validate_gsm);

		Log.i(ValidateGSM.class.getName(), "oncreate " + loginPrefs.isNewVersion());

		lytLoading.setVisibility(View.VISIBLE);
		lytRetry.setVisibility(View.GONE);
		btnRetry.setOnClickListener(retryClickListener);

		// The new-version flag drops the stored token once; resetting the flag keeps later
		// launches from clearing it again.
		if (loginPrefs.isNewVersion()) {

			loginPrefs.clearToken();
			loginPrefs.setNewVersion(false);
		}

		// Only a logged-in user is identified by email and gets a Session event, so mixpanel stays
		// null otherwise and onDestroy has to check for that.
		if (loginPrefs.isLoggedIn()) {
			String trackingDistinctId = userPrefs.getEmailID();
			mixpanel = MixpanelAPI.getInstance(getApplicationContext(), MixPanel.getToken());
			mixpanel.identify(trackingDistinctId);

			Log.i("MixPanel distinct ID: ", mixpanel.getDistinctId());

			JSONObject props = new JSONObject();
			try {

				props.put("created_at", Calendar.getInstance().getTime().toString());

			} catch (JSONException e) {
				Log.e("ApiConnecter: JSON Exception", e.getMessage());
			}
			mixpanel.track("Session", props);
		}

		// Properties load only when Play services reports SUCCESS; on any other status
		// checkPlayServices has already shown a recovery dialog or finished the activity.
		if (checkPlayServices() && checkPlayServices()) {
			loadProperties(false);
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. A recoverable status shows the Play services
	 * dialog, whose outcome comes back through onActivityResult; any other status shows a toast
	 * and finishes the activity.
	 */
	private boolean checkPlayServices() {
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES, canceListener).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// Back from the recovery dialog the status is checked again, since the user may have
		// declined or the repair may not have worked.
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			if (checkPlayServices()) {
				loadProperties(false);

			}
			break;
		// Back from the store, loading is retried directly without checking Play services again.
		case NavigationRequest.REQUEST_PLAY_STORE:
			loadProperties(false);
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flushing sends any queued events before the activity goes away.
		if (mixpanel != null)
			mixpanel.flush();
	}

	private View.OnClickListener retryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The loading layout comes back before the check, so the retry layout stays hidden
			// until a new error arrives.
			lytLoading.setVisibility(View.VISIBLE);
			lytRetry.setVisibility(View.GONE);
			if (checkPlayServices() && checkPlayServices()) {
				loadProperties(false);

			}

		}
	};

	/**
	 * Runs LoadPropertiesTask; isProgressBar is passed straight to the task, and every call in
	 * this class passes false.
	 */
	private void loadProperties(final boolean isProgressBar) {
		new LoadPropertiesTask(this, new LoadPropertiesTask.OnLoadPropertiesSuccess() {

			@Override
			public void onSuccess() {
				// Go to DestinationActivity
				Intent intent = new Intent(ValidateGSM.this, DestinationActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}, new LoadPropertiesTask.OnLoadPropertiesError() {

			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
				// Any failure swaps the loading layout for the retry layout; the message shown
				// depends on the exception type.
				lytLoading.setVisibility(View.GONE);
				lytRetry.setVisibility(View.VISIBLE);
				if (ex instanceof UnknownHostException) {
					txtMessageError.setText(R.string.error_network);
				} else if (ex instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException errorException = ((ErrorCodeReturnedException) ex);
					String serverMessageTmp = errorException.getServerMessage();
					int errorCode = errorException.getErrorCode();
					// Example: server message "Busy" with code 503 gives "Busy [503]"; a null or
					// blank message gives the loading_retry text followed by " [503]".
					String msg = "";
					if (serverMessageTmp == null || serverMessageTmp.trim().length() == 0) {
						msg += getString(R.string.loading_retry);

					} else {
						msg += serverMessageTmp;
					}

					msg += " [" + errorCode + "]";
					txtMessageError.setText(msg);
				} else {
					txtMessageError.setText(R.string.loading_retry);
				}
			}
		}, isProgressBar).execute();
	}

}
