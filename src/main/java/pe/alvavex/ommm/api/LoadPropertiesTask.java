/*
 * Loads the app's configuration in the background and then either forces an update prompt or
 * stores the configuration and reports success. RoboAsyncTask runs onPreExecute, then call on a
 * worker thread, then onSuccess or onException, and finally onFinally, which closes the optional
 * progress dialog. In the update branch the success callback is not called. Cancelling that dialog
 * starts a new task with the same callbacks, so the version check repeats until the user picks a
 * button. An observer of OnDestroyEvent cancels the task.
 */
package pe.alvavex.ommm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;

import org.json.JSONObject;

import pe.alvavex.entity.LoadProperties;
import pe.alvavex.entity.Payment;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.util.UUtil;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.RoboAsyncTask;

public class LoadPropertiesTask  extends RoboAsyncTask<JSONObject> {

	private Activity activity;
	@Inject
	private LoginPreferences prefs;
	private OnLoadPropertiesSuccess onLoadPropertiesSuccess;
	private OnLoadPropertiesError onLoadPropertiesError;
	@Inject private ApiConnector.CustomerRegistrar registrar;
	@Inject private MyPreferences myPreferences;
	@Inject private PushRegistrar push;
	/**
	 * This flag decides both whether onPreExecute creates the progress dialog and whether
	 * onFinally tries to close it.
	 */
	boolean isProgressBar;
	AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	
	public LoadPropertiesTask(Activity activity, OnLoadPropertiesSuccess onLoadPropertiesSuccess, OnLoadPropertiesError onLoadPropertiesError, boolean isProgressBar){
		super(activity);
		this.activity = activity;
		this.onLoadPropertiesError = onLoadPropertiesError;
		this.onLoadPropertiesSuccess = onLoadPropertiesSuccess;
		this.isProgressBar = isProgressBar;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		if(isProgressBar){
			// The dialog is made non-cancelable, so the user cannot dismiss the spinner while the
			// request runs; only onFinally closes it.
			progressDialog = ProgressDialogFactory.show(getContext(), null, null);
			progressDialog.setContentView(new ProgressBar(getContext()));
			progressDialog.setCancelable(false);
		}
	}

	@Override
	public JSONObject call() throws Exception {
		
		JSONObject obj = registrar.loadProperties();
			return obj;
	}

	@Override
	protected void onSuccess(JSONObject response) throws Exception {
		final LoadProperties load = myPreferences.getLoadProperties(response);
		Log.i("OnSucces ", "" +  load.getDefaultCabTypes());
		Log.i("OnSucces ", "" +  load.getPayment());
		Log.i("OnSucces ", "" +  load.getAppVersionAndroid());
		Log.i("OnSucces ", "" +  load.getStoreUrlAndroid());
		// The payment list can be null, so it is checked before the loop.
		if(load.getPayment() != null){
			for (Payment pay : load.getPayment()) {
				Log.i("OnSucces ", "" +  pay.getName());
			}
		}
		// When UUtil.loadVersion returns true for the server's Android version, an update dialog
		// is shown instead, and the response is neither saved nor reported as success.
		if(UUtil.loadVersion(load.getAppVersionAndroid())){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.title_alert_update);
			builder.setMessage(R.string.message_alert_update);
			builder.setPositiveButton(R.string.option_cancel_alert_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(load.getStoreUrlAndroid()));
					
					// REQUEST_PLAY_STORE lets the activity recognise the return from the store page.
					activity.startActivityForResult(browserIntent, NavigationRequest.REQUEST_PLAY_STORE);
					
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setNegativeButton(R.string.logout_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
						// Sends a broadcast with the app's exit action rather than finishing the
						// activity directly.
						Intent broadcastIntent = new Intent("pe.alvavex.ommm.EXIT_APP");
						activity.sendBroadcast(broadcastIntent);
				}
			});
			// Si el usuario cancela el dialogo, vuelvo a cargar las propiedades
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// A new task is built with the same activity, callbacks and progress flag, so
					// the properties load again and the version check runs afresh.
					new LoadPropertiesTask(activity,onLoadPropertiesSuccess,onLoadPropertiesError,isProgressBar).execute();
				}
			});
			AlertDialog dialog = builder.show();
			TextView titleText = (TextView) dialog.findViewById(android.R.id.title);
			// The title view may not exist in the dialog's layout, so it is centred only when it
			// is found.
			if (titleText!=null) {
				titleText.setGravity(Gravity.CENTER);
			}
	 		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
	 		messageText.setGravity(Gravity.CENTER);
			
		}else if(onLoadPropertiesSuccess != null){
			// The response JSON is saved only when a success callback was supplied; with a null
			// callback nothing is stored.
			myPreferences.setLoadPropertiesJson(response.toString());
			onLoadPropertiesSuccess.onSuccess();
		}	
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		e.printStackTrace();
		// The error callback receives the exception after its stack trace is printed.
		onLoadPropertiesError.onError(e);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if(isProgressBar){
			// The dialog may be null if onPreExecute did not reach show, or it may already be
			// hidden, so both cases are checked before dismissing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	protected void onActivityDestroy(@Observes OnDestroyEvent ignored) {
		// cancel(true) also asks for the worker thread to be interrupted if the request is still
		// running.
		this.cancel(true);
	}

	public interface OnLoadPropertiesSuccess {
		void onSuccess();
	}

	public interface OnLoadPropertiesError {
		void onError(Exception error);
	}

}
