/*
 * Collects a star rating, a chosen factor and a free-text suggestion, and sends them to the server
 * through a FeedbackSaveToServerTaskApi created on each send. The factor comes back from
 * PopupChooseActivity through onActivityResult, and the bar listener keeps ratingNum current,
 * which must be nonzero before sending. When onFeedbackChanged receives the saved feedback, its id
 * goes into shared preferences, a positive or negative popup opens depending on the rating, and
 * the form is reset. A 401 opens the login screen; on return the same task is re-executed or
 * dismissed, and httpStatus holds back the task's pre-execute and finally steps until then.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Feedback;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.FeedbackChangedListener;
import pe.alvavex.ommm.api.FeedbackSaveToServerTaskApi;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.RegistrationResponseJsonParser;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.NavigationRequest;

import roboguice.RoboGuice;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_feedback_new)
public class FeedbackActivityNew extends BaseCustomerRoboActivity implements
		FeedbackChangedListener {

	/**
	 * Request code for the factor picker, checked first in onActivityResult.
	 */
	private int CHOOSE_FACTOR = 0;
	/**
	 * Ratings of 4 or more get the positive popup, so 4.0 or 5.0 is positive and 3.5 is negative.
	 */
	private final float GOOD_MARK = 4;
	/**
	 * Name of the preferences file in which onFeedbackChanged stores the last saved feedback id
	 * under FEEDBACK_ID.
	 */
	public static final String FEEDBACK = "feed";
	public static final String FEEDBACK_ID = "feed_id";
	public static final String FEEDBACK_PHONE = "feed_phone";

	@InjectView(R.id.selectFactorBlockLayout)
	private RelativeLayout btn_selectFactor;
	@InjectView(R.id.tv_select_factor)
	private TextView tv_selectedFactor;
	@InjectView(R.id.infoEnterLayout)
	private RelativeLayout editFieldLayout;
	@InjectView(R.id.et_enter_improvment)
	private EditText et_enter;
	@InjectView(R.id.btn_send)
	private RelativeLayout btn_send;
	@InjectView(R.id.ratingBar)
	private RatingBar ratingBar;
	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	/**
	 * Task from the latest send, kept so the login result can re-execute or dismiss that same
	 * object.
	 */
	private FeedbackSaveToServerTaskApi feedbackSaveToServerTaskApi;

	/**
	 * Stays empty until a factor is picked, and is sent as it stands if none was chosen.
	 */
	private String factor = "";
	private ArrayList<String> factors = new ArrayList<String>();

	private SharedPreferences sp;
	/**
	 * Mirrors the bar; 0 means no stars and blocks sending.
	 */
	private float ratingNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RoboGuice.getInjector(this);

		super.onCreate(savedInstanceState);

		// These localized labels go to the picker as the "items" extra, and the label that is
		// picked comes back as the factor text.
		factors.add(getString(R.string.ease_of_booking));
		factors.add(getString(R.string.multiple_fare_options));
		factors.add(getString(R.string.tracking_of_drivers));
		factors.add(getString(R.string.quality_of_car_drivers));
		factors.add(getString(R.string.others));

		btn_selectFactor.setOnClickListener(openFactorSelectClick);
		editFieldLayout.setOnClickListener(onEditFieldClick);
		btn_send.setOnClickListener(sendClick);

		ratingNum = 0;
		ratingBar.setOnRatingBarChangeListener(ratingChanged);

		headerWidget.initialize(this, "single_mode", true,
				new ArrayList<String>(Arrays.asList(getResources().getString(
						R.string.notif_list_feedback))),
				new int[] { R.drawable.iv_header_feed }, null);
	}

	/**
	 * Tapping the area around the text field asks the input method to show the keyboard for
	 * et_enter; SHOW_IMPLICIT makes this a hint rather than a forced show.
	 */
	private View.OnClickListener onEditFieldClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Show keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(et_enter, InputMethodManager.SHOW_IMPLICIT);
		}
	};
	/**
	 * RatingBar fires this for programmatic changes too, so clearScreen's setRating(0) also sets
	 * ratingNum back to 0 and blocks the next send until the user rates again.
	 */
	private RatingBar.OnRatingBarChangeListener ratingChanged = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			ratingNum = rating;
		}
	};

	private View.OnClickListener openFactorSelectClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// navigate to factor select
			Intent i = new Intent(FeedbackActivityNew.this,
					PopupChooseActivity.class);
			// The list is an ArrayList, so it can go into the intent as a serializable extra.
			i.putExtra("items", factors);
			startActivityForResult(i, CHOOSE_FACTOR);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_FACTOR) {
			if (resultCode == Activity.RESULT_OK) {
				// set factor
				factor = data.getExtras().getString("item");
				tv_selectedFactor.setText(factor);
			}
		} else if (requestCode == NavigationRequest.REQUEST_LOGIN) {
			// REQUEST_LOGIN marks the return from the re-login screen that onException opens
			// after a 401; the same task object is then re-executed, or dismissed if login was
			// cancelled.
			if (resultCode == Activity.RESULT_OK) {
				// logged in again, retry sending
				feedbackSaveToServerTaskApi.execute();
			} else {
				// login canceled
				feedbackSaveToServerTaskApi.dismiss();
			}
		}
	}

	private View.OnClickListener sendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("FEED", java.lang.Float.toString(ratingNum));
			// Exact comparison with zero works because an untouched or cleared bar reports exactly
			// 0.
			if (ratingNum == 0) {
				Toast.makeText(getApplicationContext(), R.string.please_rate_us,
						Toast.LENGTH_SHORT).show();
			} else {
				// An empty suggestion is still sent; only the rating is required.
				String suggestion = et_enter.getText().toString();
				saveFeedbackToServer(suggestion);
			}
		}
	};

	@Override
	public void onFeedbackChanged(Feedback feedback) {
		String id = feedback.getId();
		Log.d("FEED", "Id: " + id);
		// Mode 0 is private to the app, and commit writes synchronously before the popup opens.
		sp = getSharedPreferences(FEEDBACK, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(FEEDBACK_ID, id);
		editor.commit();

		// A rating of 4.5 takes the first branch, whose popup has two extra buttons; a rating of 2
		// takes the second, which has a single confirm button.
		if (ratingNum >= GOOD_MARK) {
			PopupScreenActivity.summonPopUp(
					this,
					PopupFeedbackActivity.class,
					true,
					getResources().getString(R.string.popup_feed_rait_pos_title),
					getResources()
							.getString(R.string.popup_feed_rait_pos_mess),
					true,
					R.drawable.iv_positive,
					"green",
					"green",
					"",
					0,
					0,
					0,
					getResources().getString(
							R.string.popup_feed_rait_btn_facebook),
					getResources()
							.getString(R.string.popup_feed_rait_btn_play),
					"", R.drawable.btn_detail_facebook,
					R.drawable.btn_detail_play, 0);
		} else {
			PopupScreenActivity.summonPopUp(
					this,
					PopupFeedbackActivity.class,
					false,
					getResources().getString(R.string.popup_feed_rait_neg_title),
					getResources()
							.getString(R.string.popup_feed_rait_neg_mess),
					true, R.drawable.iv_bad, "", "", "green", 0, 0,
					R.drawable.btn_detail_grey_check, "", "",
					getResources().getString(R.string.popup_dialog_btn_yes), 0,
					0, R.drawable.btn_detail_arrow_right);
		}

		// Runs after the popup is launched, so the next feedback starts with an empty form and a
		// zero rating.
		clearScreen();
	}

	private void clearScreen() {
		factor = "";
		tv_selectedFactor.setText(getResources().getString(R.string.feed_reason));
		et_enter.setText("");
		ratingBar.setRating(0);
	}

	private void saveFeedbackToServer(String suggestion) {
		// A new task is built on every send, so httpStatus starts at 0 for each submission.
		feedbackSaveToServerTaskApi = new FeedbackSaveToServerTaskApi(this,
				ratingNum, factor, suggestion, "", "", this) {
			// Holds 401 while the login screen is open and 0 otherwise; the hooks below use it to
			// defer the parent's steps.
			int httpStatus = 0;

			@Override
			protected void onPreExecute() throws Exception {
				// skip while waiting for re-login
				if (httpStatus == 401)
					;
				else
					super.onPreExecute();
			}

			@Override
			protected void onSuccess(Feedback result) throws Exception {
				super.onSuccess(result);
				// Clearing the status before onFinally runs lets the parent's finally step take
				// place after a successful retry.
				httpStatus = 0;
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
					httpStatus = ex.getHttpStatusCode();
					// On 401 the logout broadcast goes out and login opens for a result; the
					// parent's error handling is skipped so that onActivityResult can retry.
					if (ex.getHttpStatusCode() == 401) {
						Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
						sendBroadcast(broadcastIntent);
						LoginActivity.navigateForResult(
								FeedbackActivityNew.this, true);
					} else {
						super.onException(e);
					}
				} else {
					// Any other exception clears the status, so the parent's finally step still
					// runs.
					httpStatus = 0;
					super.onException(e);
				}
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// While the task waits for login, the parent's finally step is held back; it runs
				// after the retry completes, or through dismiss.
				if (httpStatus == 401)
					;
				else
					super.onFinally();
			}

			// Clearing the status before calling onFinally makes the deferred parent finally step
			// run when login is cancelled.
			@Override
			public void dismiss() {
				super.dismiss();
				httpStatus = 0;
				onFinally();
			}
		};

		feedbackSaveToServerTaskApi.execute();
	}

	/**
	 * POST DEVICE ID, and login automatically
	 */
	private class RegistrationTask extends RoboAsyncTask<JSONObject> {
		@Inject
		private LoginPreferences prefs;

		@Inject
		private ApiConnector.CustomerRegistrar registrar;

		public RegistrationTask(Context context) {
			super(context);
		}

		/**
		 * Registers the device with its Android id, OS release, language, country and manufacturer
		 * plus model, and returns the server's JSON reply.
		 */
		@Override
		public JSONObject call() throws Exception {
			System.out.println("CALL +++++++++++++++++++ ");

			String android_id = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			String myVersion = android.os.Build.VERSION.RELEASE;

			String language = context.getResources().getConfiguration().locale
					.getLanguage();
			String locale = context.getResources().getConfiguration().locale
					.getCountry();

			String deviceName = android.os.Build.MANUFACTURER + ' '
					+ android.os.Build.MODEL;

			System.out.println("DEVICE ID ****************** " + android_id);
			System.out.println("VERSION ID ****************** " + myVersion);
			System.out.println("LANGUAGE ****************** " + language);
			System.out.println("COUNTRY ****************** " + locale);
			System.out.println("DEVICE NAME ****************** " + deviceName);

			return registrar.register(android_id, myVersion, language, locale,
					deviceName);
		}

		/**
		 * Parses the reply, stores its token and id as the account, then re-runs the current
		 * feedback task with those credentials.
		 */
		@Override
		protected void onSuccess(JSONObject response) throws Exception {
			RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
			RegistrationResponse resgister = parserObj.parse(response);
			prefs.setAccount(resgister.getToken(), resgister.getId());
			feedbackSaveToServerTaskApi.execute();
		}
	}
}
