/*
 * Collects a phone number on an on-screen keypad and registers a customer account with it, using
 * the provider and OAuth token passed in the launching intent. Tapping Finish builds a
 * RegistrationTask, which shows a progress dialog and sends the phone number plus device details
 * to the registrar in the background. On success it stores the profile and account, registers for
 * push, shows a success popup and starts a properties load that later closes the dialog. Server
 * errors open an error popup instead. onActivityResult closes this screen when either popup
 * returns.
 */
package pe.alvavex.ommm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.RegistrationResponseJsonParser;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.ProgressDialogFactory;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_add_phone_number)
public class AddPhoneNumberActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";

	/**
	 * Intent extra keys read in onCreate; a missing extra reads as false.
	 */
	public static final String EXTRA_IS_BACK = "is_back";
	public static final String EXTRA_IS_TOKEN_MISSING = "is_token_missing";
	/**
	 * RESULT_TOKEN_IS_WRONG (1407) is also matched against the server error code in
	 * RegistrationTask.onException and used as that error popup's request code, so
	 * onActivityResult closes this screen when the popup returns.
	 */
	public static final int RESULT_CUSTOMER_UPDATED = 922;
	public static final int RESULT_CUSTOMER_CREATED = 923;
	public static final int RESULT_TOKEN_IS_WRONG= 1407;

	private boolean isBack;
	private boolean isTokenMising;
	
	@InjectView(R.id.txt_phone)
	private EditText txtPhone;
	
	@InjectView(R.id.btn_zero)
	private Button btnZero;
	
	@InjectView(R.id.btn_one)
	private Button btnOne;
	
	@InjectView(R.id.btn_two)
	private Button btnTwo;
	
	@InjectView(R.id.btn_three)
	private Button btnThree;
	
	@InjectView(R.id.btn_four)
	private Button btnFour;
	
	@InjectView(R.id.btn_five)
	private Button btnFive;
	
	@InjectView(R.id.btn_six)
	private Button btnSix;
	
	@InjectView(R.id.btn_seven)
	private Button btnSeven;
	
	@InjectView(R.id.btn_eight)
	private Button btnEight;
	
	@InjectView(R.id.btn_nine)
	private Button btnNine;
	
	@InjectView(R.id.btn_back)
	private Button btnBack;

	/**
	 * Only its background is changed here, by keyNumericClick, to show whether the typed number
	 * has reached nine characters.
	 */
	@InjectView(R.id.btn_validate_phone)
	private View btnValidatePhone;
	
	@InjectView(R.id.btn_finish)
	private Button btnFinish;
	
	/**
	 * Set from intent extras in onCreate; only start() supplies them, so after any
	 * navigateForResult overload both are null when sent to the registrar.
	 */
	private String provider;
	
	private String oauthToken;
	
	@InjectView(R.id.header)
	private HeaderWidget headerWidget;
	
	@Inject
	private LoginPreferences pref;

	@Inject
	private PreferencesStorage preferencesStorage;

	@Inject
	private PushRegistrar pushRegistrar;
	
	@Inject
	private MyPreferences myPreferences;
	
	/**
	 * Holds the most recent task so the properties-load success handler can dismiss its progress
	 * dialog; each Finish tap replaces it.
	 */
	private RegistrationTask profileCreate;
	
	public static final String PROVIDER = "provider";
	public static final String FROM = "from";
	public static final String OAUTH_TOKEN = "oauth_token";
	private static final int CONFIRM_SMS_SENDING = 78;
	public static final int WAIT_FOR_SMS_ACTIVITY = 12;
	/**
	 * Request code for the success popup; when that popup returns, onActivityResult sets this as
	 * the result and finishes.
	 */
	public static final int LOGIN_POPUP_CLOSE = 923;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both flags default to false when the extra is absent; isBack is passed to the header
		// below.
		isBack = getIntent().getBooleanExtra(EXTRA_IS_BACK, false);
		isTokenMising = getIntent().getBooleanExtra(EXTRA_IS_TOKEN_MISSING, false);
		
		provider = getIntent().getStringExtra(PROVIDER);
		oauthToken = getIntent().getStringExtra(OAUTH_TOKEN);
		
		// The header receives the push registrar and both preference objects before initialize,
		// with a single title entry in "single_mode".
		headerWidget.setPushRegister(pushRegistrar);
		
		headerWidget.setPreference(pref);
		headerWidget.setMyPreferences(myPreferences);
		headerWidget.initialize(this, "single_mode", isBack, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.add_phone_number_title))), null, null);
		
		
		// All ten digit keys and the back key share one listener that rebuilds the whole text;
		// only Finish starts registration.
		btnOne.setOnClickListener(keyNumericClick);
		btnTwo.setOnClickListener(keyNumericClick);
		btnThree.setOnClickListener(keyNumericClick);
		btnFour.setOnClickListener(keyNumericClick);
		btnFive.setOnClickListener(keyNumericClick);
		btnSix.setOnClickListener(keyNumericClick);
		btnSeven.setOnClickListener(keyNumericClick);
		btnEight.setOnClickListener(keyNumericClick);
		btnNine.setOnClickListener(keyNumericClick);
		btnZero.setOnClickListener(keyNumericClick);
		btnBack.setOnClickListener(keyNumericClick);
		btnFinish.setOnClickListener(registrationClick);
		
	}
	
	//opcional para clickear en el teclado numerico
	View.OnClickListener keyNumericClick = new View.OnClickListener() {
		
		// Reads the current text, appends the tapped digit or drops the last character, writes the
		// string back and updates the indicator, for example "98765432" plus a tap on 1 gives
		// "987654321".
		@Override
		public void onClick(View v) {
			String number = txtPhone.getText().toString();
			
			if(v.getId() == btnOne.getId())
				number = number.concat("1");
			
			else if (v.getId() == btnTwo.getId())
				number = number.concat("2");
			else if (v.getId() == btnThree.getId())
				number = number.concat("3");
			else if (v.getId() == btnFour.getId())
				number = number.concat("4");
			else if (v.getId() == btnFive.getId())
				number = number.concat("5");
			else if (v.getId() == btnSix.getId())
				number = number.concat("6");
			else if (v.getId() == btnSeven.getId())
				number = number.concat("7");
			else if (v.getId() == btnEight.getId())
				number = number.concat("8");
			else if (v.getId() == btnNine.getId())
				number = number.concat("9");
			else if (v.getId() == btnZero.getId())
				number = number.concat("0");
			else if (v.getId() == btnBack.getId())
			{
				// Backspace on empty text leaves it unchanged rather than calling substring(0,
				// -1), which would throw.
				if(number != null && number.length() > 0)
					number = number.substring(0, number.length() - 1);
			}
			Log.i(AddPhoneNumberActivity.class.getName(), "number "+number);
			txtPhone.setText(number);
			
			// The indicator switches at nine characters: with eight it shows popup_btn_right, and
			// the ninth digit switches it to select_cab_right_en. Length is never capped.
			if(number != null && number.length() >= 9)
			{
				btnValidatePhone.setBackgroundResource(R.drawable.select_cab_right_en);
			}
			else
			{
				btnValidatePhone.setBackgroundResource(R.drawable.popup_btn_right);
			}
			
		}
	};
	
	/**
	 * Only the phone number comes from the screen; name, email, password and coupon code are sent
	 * as empty strings.
	 */
	View.OnClickListener registrationClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String name = "";
			String phone = txtPhone.getText().toString();
			String email = "";
			String password = "";
			String couponCode = "";
			// The task gets the application context for its background work, while its progress
			// dialog is built on this activity.
			profileCreate = new RegistrationTask(getApplicationContext(), provider, oauthToken, name, phone, email, password, couponCode);
			profileCreate.execute();
		}
	};
	
	/**
	 * Starts without expecting a result, always with the back option on, and is the only entry
	 * point that passes provider and token.
	 */
	public static void start(Context context, String provider, String oauthToken) {
		Intent intent = new Intent(context, AddPhoneNumberActivity.class);
		intent.putExtra(EXTRA_IS_BACK, true);
		intent.putExtra(PROVIDER, provider);
		intent.putExtra(OAUTH_TOKEN, oauthToken);
		context.startActivity(intent);
	}
	
	/**
	 * Uses the fixed request code 100; the other overloads differ only in the request code and the
	 * token-missing flag.
	 */
	public static void navigateForResult(Activity activity, boolean isBack) {
		Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(intent, 100);
	}
	
	public static void navigateForResult(Activity activity, boolean isBack, int requestCode) {
		Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void navigateForResult(Activity activity, boolean isBack, boolean isTokenMissing) {
		Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		intent.putExtra(EXTRA_IS_TOKEN_MISSING, isTokenMissing);
		activity.startActivityForResult(intent, 100);
	}
	
	public static void navigateForResult(Activity activity, boolean isBack, boolean isTokenMissing, int requestCode) {
		Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
		intent.putExtra(EXTRA_IS_BACK, isBack);
		intent.putExtra(EXTRA_IS_TOKEN_MISSING, isTokenMissing);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Finishes directly without calling super and plays a slide-out transition.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Branches on the request code only, ignoring resultCode: the success popup (923) sets
	 * LOGIN_POPUP_CLOSE as the result and finishes, and the token error popup (1407) finishes
	 * without setting one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == LOGIN_POPUP_CLOSE)
		{
			setResult(LOGIN_POPUP_CLOSE);
			finish();
		}else if (requestCode == RESULT_TOKEN_IS_WRONG) {
			finish();
		}
	}

	private class RegistrationTask extends RoboAsyncTask<JSONObject> {
		
		private ProgressDialog progressDialog;
		private String provider, oauthToken, name, phone, email, password, couponCode;
		
		@Inject
		private ApiConnector.CustomerRegistrar registrar;
		
		@Inject
		private LoginPreferences prefs;
		
		@Inject 
		private PushRegistrar pushRegistrar;

		/**
		 * The progress dialog is shown as soon as the task is constructed, before execute, so it
		 * appears the moment Finish is tapped.
		 */
		public RegistrationTask(Context context, String provider, String oauthToken, String name, String phone, String email, String password,String couponCode) {
			super(context);
			
			this.provider = provider;
			this.oauthToken = oauthToken;
			this.name = name;
			this.phone = phone;
			this.email = email;
			this.password = password;
			this.couponCode = couponCode;
			
			progressDialog = ProgressDialogFactory.show(AddPhoneNumberActivity.this,  null,  null);
			progressDialog.setContentView(new ProgressBar(AddPhoneNumberActivity.this));
		}

		@Override
		public JSONObject call() throws Exception {
			// Gathers the ANDROID_ID, OS release, locale language and country, and manufacturer
			// plus model to send with the registration.
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String myVersion = Build.VERSION.RELEASE;
			String language = context.getResources().getConfiguration().locale.getLanguage();
			String locale = context.getResources().getConfiguration().locale.getCountry();
			String deviceName = Build.MANUFACTURER + ' ' + Build.MODEL;
			
			// Upper-cases the coupon code; the empty code sent from registrationClick stays empty.
			if(couponCode != null)
				couponCode = couponCode.toUpperCase();
			
			// Any exception thrown by the registrar reaches onException instead of onSuccess.
			return registrar.register(provider, oauthToken, android_id, myVersion,
					language, locale, deviceName, name, phone, email, password, couponCode);
		}

		@Override
		protected void onSuccess(JSONObject response) throws Exception {
			
			// The parsed response supplies the token and id used for the account below.
			RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
            RegistrationResponse resgister = parserObj.parse(response);
            
			preferencesStorage.setMenuRefresh(true);
			// Email and name are the empty strings from registrationClick, and the phone is read
			// again from the text field at this point.
			preferencesStorage.storeEmailID(email);
			preferencesStorage.storeName(name);
			preferencesStorage.storePhoneNumber(txtPhone.getText().toString());
			preferencesStorage.setFirstLoginInApp(false);
			
			prefs.setAccount(resgister.getToken(), resgister.getId());
			
			pushRegistrar.register();
			
			Intent i = new Intent(getApplicationContext(), GenericPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
			i.putExtra("btn_no", false);
			i.putExtra("title", getBaseContext().getString(R.string.profile_success));
			i.putExtra("mess", getBaseContext().getString(R.string.profile_create));
			i.putExtra("is_cancel", false);
			// The dialog is still showing here; it is dismissed only when the properties load
			// succeeds.
			startActivityForResult(i, LOGIN_POPUP_CLOSE);
			overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			
			// A later setResult in onActivityResult overwrites this when the success popup
			// returns.
			setResult(RESULT_CUSTOMER_CREATED);
			
			// After this broadcast, the stored email goes to Mixpanel as both of the first two
			// arguments, and loadProperties(false) runs without its own progress bar.
			Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
			sendBroadcast(broadcastIntent);
			
			/*** Mixpanel ***/
			MixPanel.register(AddPhoneNumberActivity.this, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());
			/*** MixPanel ***/
			
			loadProperties(false);
		}

		/**
		 * Server errors become a popup whose message is the server text followed by the code in
		 * parentheses, such as "msg (1407)"; any other exception goes to the base handler.
		 */
		@Override
		protected void onException(Exception e) throws RuntimeException {
			if (e instanceof ErrorCodeReturnedException) {
				
				ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

				Intent i = new Intent(getApplicationContext(), GenericPopup.class);
				i.putExtra("btn_yes", true);
				i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
				i.putExtra("btn_no", false);
				i.putExtra("title", getBaseContext().getString(R.string.register_error_title));
				i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
				i.putExtra("is_cancel", false);
				// Only code 1407 opens the popup for a result, so this screen also closes when it
				// returns.
				if (ex.getErrorCode() == RESULT_TOKEN_IS_WRONG) {
					startActivityForResult(i, RESULT_TOKEN_IS_WRONG);
				}
				else {
					startActivity(i);
				}
			} else {
				super.onException(e);
			}
			// Runs for both branches, so the dialog is closed on every exception.
			onCloseDialog();
		}

		/**
		 * Does not dismiss the dialog, so after success it stays up until the properties load
		 * closes it.
		 */
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			
		}
		/**
		 * Dismisses only while the dialog is still showing, so calling it again has no effect.
		 */
		public void onCloseDialog() {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}

		/**
		 * The flag is passed on to LoadPropertiesTask; a successful load broadcasts a payment-type
		 * reload, and a failure shows a long toast.
		 */
		public void loadProperties(boolean isProgressBar) {
			new LoadPropertiesTask(AddPhoneNumberActivity.this, new LoadPropertiesTask.OnLoadPropertiesSuccess() {

				@Override
				public void onSuccess() {
					
					Intent broadcastIntent = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
					sendBroadcast(broadcastIntent);
				}
			}, new LoadPropertiesTask.OnLoadPropertiesError() {

						public void onError(Exception e) {
							String errorMessage;

							// UnknownHostException gives the network error text; a server error
							// gives its message plus the code, such as "msg [500]"; anything else
							// gives the retry text.
							if (e instanceof UnknownHostException) {
								errorMessage = getString(R.string.error_network);
							} else if (e instanceof ErrorCodeReturnedException) {
								ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

								String error = ex.getServerMessage();
								int code = ex.getErrorCode();

								// A blank server message falls back to the retry text, which still
								// gets the code suffix, for example "<retry text> [500]".
								if (error == null || error.trim().length() == 0)
									error = getString(R.string.loading_retry);

								error += " [" + code + "]";

								errorMessage = error;
							} else {
								errorMessage = getString(R.string.loading_retry);
							}

							Toast.makeText(getApplicationContext(), errorMessage,
									Toast.LENGTH_LONG).show();
						}
					}, isProgressBar) {
				

				// Runs the base success handler first, then dismisses the progress dialog of the
				// task held in profileCreate.
				protected void onSuccess(JSONObject response) throws Exception {

					super.onSuccess(response);
					
					if(profileCreate != null)
					{
						profileCreate.onCloseDialog();
					}
				}
			}.execute();
		}

	}

}
