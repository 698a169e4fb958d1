/*
 * Signs a user in, either with the email and password typed here or through a Facebook session,
 * then loads the app's properties and saves the account. Edits to either field run
 * afterTextChanged, which enables the two submit halves; a click goes through submitDetails to
 * submitSignUp, whose LoginTask keeps its response and calls loadProperties. The properties task's
 * success callback then stores the account, sends two broadcasts and opens a success popup whose
 * return makes onActivityResult finish with RESULT_OK. A 401 with error code 1408 keeps the token,
 * name and email in fields and offers registration. An EXIT_APP broadcast finishes the screen; its
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package pe.alvavex.ommm.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.inject.Inject;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Customer;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.LoginResponse;
import pe.alvavex.ommm.api.LoginTask;
import pe.alvavex.ommm.api.PasswordResetTask;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.ommm.preferences.MyPreferences;
import pe.alvavex.ommm.util.UUtil;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.widget.ToastFactory;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;

/**
 * The layout comes from this annotation, and the injected fields below are used only after
 * super.onCreate has run in onCreate.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		TextWatcher {

	/**
	 * Request code for the PopupSms screen started by launchWaitingScreen; onActivityResult passes
	 * on RESULT_CUSTOMER_UPDATED from it.
	 */
	public static final int WAIT_FOR_SMS_ACTIVITY = 12;
	/**
	 * Used both as a result code expected from the SMS screen and as the result set after a
	 * successful properties load.
	 */
	public static final int RESULT_CUSTOMER_UPDATED = 922;
	
	/**
	 * Request code of the new-user popup; only result 1 on it opens RegisterActivity, and any
	 * other result falls through to the superclass.
	 */
	public static final int FACEBOOK_NEW_USER = 924;

	/**
	 * Checked in onActivityResult, where result 1 starts launchWaitingScreen.
	 */
	private static final int CONFIRM_SMS_SENDING = 78;

	private static final String TAG = "LoginActivity";

	/**
	 * Read in onCreate and handed to the header widget when it is initialized.
	 */
	public static final String EXTRA_IS_BACK = "is_back";

	public static final String EXTRA_IS_TOKEN_MISSING = "is_token_missing";

	/**
	 * Request code of the login-success popup; onActivityResult finishes with RESULT_OK on any
	 * result for it, and RegisterActivity's answer is also compared with this value as a result
	 * code.
	 */
	public static final int LOGIN_POPUP_CLOSE = 923;

	@InjectView(R.id.header)
	private HeaderWidget headerWidget;

	/**
	 * The two halves of the submit button; afterTextChanged sets both to clickable or both to not
	 * clickable, and submitDetails acts only when both are clickable.
	 */
	RelativeLayout btnSignUpRight;

	RelativeLayout btnSignUpLeft;

	TextView signUp;

	TextView txtNewAccount;

	TextView txtForgotPassword;

	EditText txtUser;

	EditText txtPassword;

	/**
	 * Sent as the "validate" extra to RegisterActivity; afterTextChanged works on a local variable
	 * of the same name, not on this field.
	 */
	private boolean validate;

	@Inject
	private PushRegistrar pushRegistrar;

	@Inject
	private LoginPreferences pref;

	@Inject
	private PreferencesStorage preferencesStorage;

	@Inject
	private MyPreferences myPreferences;

	private boolean isBack;

	private boolean isTokenMising;

	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
	 * paired.
	 */
	private ExitReceiver exitReceiver;

	/**
	 * Kept after submitSignUp so the properties callbacks can close its dialog once loading ends.
	 */
	LoginTask loginTask;

	/**
	 * Set by the login task's success callback just before loadProperties runs; the properties
	 * success callback reads the token, id, name and phone from it.
	 */
	private LoginResponse response;
	
	/**
	 * These three are set in the same callback that starts the FACEBOOK_NEW_USER popup, so they
	 * hold values by the time that popup's result arrives.
	 */
	String tokenParameter;
	String nameParameter;
	String emailParameter;

	/**
	 * Stays empty in this class; launchWaitingScreen passes it as the country code of the phone
	 * number.
	 */
	String phoneCountryCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Closes and clears any active Facebook session before the screen is built, so a later tap
		// on the custom button starts from a new session.
		closeFacebook();
		
		isBack = getIntent().getBooleanExtra(EXTRA_IS_BACK, false);
		isTokenMising = getIntent().getBooleanExtra(EXTRA_IS_TOKEN_MISSING,
				false);
		headerWidget.setPushRegister(pushRegistrar);
		headerWidget.setPreference(pref);
		headerWidget.setMyPreferences(myPreferences);
		// The header is set up in "single_mode" with a one-item title list and a back control that
		// follows EXTRA_IS_BACK.
		headerWidget.initialize(
				this,
				"single_mode",
				isBack,
				new ArrayList<String>(Arrays.asList(new String[] { getResources()
						.getString(R.string.login_title) })), null, null);

		btnSignUpRight = (RelativeLayout) findViewById(R.id.btnSignUpRightLogin);
		btnSignUpLeft = (RelativeLayout) findViewById(R.id.btnSignUpLeftLogin);
		signUp = (TextView) findViewById(R.id.btn_sign_up);
		txtNewAccount = (TextView) findViewById(R.id.txt_new_account);
		txtForgotPassword = (TextView) findViewById(R.id.txt_forgot_password);

		txtUser = (EditText) findViewById(R.id.txt_user);
		txtPassword = (EditText) findViewById(R.id.txt_password);
		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		
		Button authButton2 = (Button) findViewById(R.id.authButton2);
		
		// Both fields share one watcher, so a change in either re-checks both of them together in
		// afterTextChanged.
		txtUser.addTextChangedListener(this);
		txtPassword.addTextChangedListener(this);

		signUp.setText(signUp.getText().toString().toUpperCase());

		txtNewAccount.setOnClickListener(newAccountListener);
		txtForgotPassword.setOnClickListener(forgotPasswordListener);
		btnSignUpRight.setOnClickListener(this);
		btnSignUpLeft.setOnClickListener(this);

		// Both halves start not clickable; only afterTextChanged turns them on once the email and
		// the password both pass.
		btnSignUpRight.setClickable(false);
		btnSignUpLeft.setClickable(false);

		exitReceiver = new ExitReceiver();
		// Any broadcast with this action finishes this screen through ExitReceiver.
		registerReceiver(exitReceiver, new IntentFilter("pe.alvavex.ommm.EXIT_APP"));
		
		/* facebook button custom */
		  
		  {
				  // A plain Button is given the SDK login button's colour, size, background, icon
				  // and padding, and its click runs openFacebookSession rather than any flow of
				  // the SDK's own button.
				  authButton2.setGravity(Gravity.CENTER_VERTICAL |
				  Gravity.CENTER_HORIZONTAL);
				  authButton2.setTextColor(getResources().getColor(com.facebook.android.R.color.com_facebook_loginview_text_color));
				  authButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.facebook.android.R.dimen.com_facebook_loginview_text_size));
				  authButton2.setTypeface(Typeface.DEFAULT_BOLD);
				  authButton2.setBackgroundResource(com.facebook.android.R.drawable.com_facebook_button_blue);
				  authButton2.setCompoundDrawablesWithIntrinsicBounds(com.facebook.android.R.drawable.com_facebook_inverse_icon, 0, 0, 0);
				  authButton2.setCompoundDrawablePadding(getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_compound_drawable_padding));
				  authButton2.setPadding(
				  getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_left),
				  getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_top),
				  getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_right),
				  getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_bottom));
				  
				  authButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.i(LoginActivity.class.getName(), " onclick facebook custom");
							
							openFacebookSession();
						}
					});
		 }
			/* fin facebook button custom */
		  
		  	if(preferencesStorage.getEmailID()!=null && preferencesStorage.getEmailID().trim().length()>0){
			 	// The watchers are already attached, so this setText runs afterTextChanged: a
			 	// stored email turns its mark on at once, while the submit halves stay off until a
			 	// password is typed.
			 	txtUser.setText(preferencesStorage.getEmailID());
		 	}else {
			 // With no stored email, a device account is used to pre-fill the field.
			 setEmail();
		 	}
		
			txtUser.setOnFocusChangeListener(onFocusChangeListener);
	}
	
	/**
	 * Looks through all accounts on the device and writes into the user field the name of the last
	 * one that matches Patterns.EMAIL_ADDRESS; any exception from the lookup is only printed and
	 * leaves the field as it was.
	 */
	private void setEmail() {
	    try {
	        String possibleEmail = null;
	        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
	        for (Account account : accounts) {
	            if (emailPattern.matcher(account.name).matches()) {
	                possibleEmail = account.name;
	               
	            }
	        }
	       
	        txtUser.setText(possibleEmail);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// On focus, the cursor moves to the end of the text, such as a pre-filled email,
			// instead of its start.
			if (hasFocus) {
				((EditText) v).setSelection(((EditText) v).getText().length());
			}

		}

	};

	/**
	 * Starts login with request code REQUEST_LOGIN. The overloads differ only in which extras they
	 * set and in the request code.
	 */
	public static void navigateForResult(Activity activity, boolean isBack) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(i, NavigationRequest.REQUEST_LOGIN);

	}

	public static void navigateForResult(Activity activity, boolean isBack,
			int requestCode) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(EXTRA_IS_BACK, isBack);
		activity.startActivityForResult(i, requestCode);

	}

	public static void navigateForResult(Activity activity, boolean isBack,
			boolean isTokenMissing) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(EXTRA_IS_BACK, isBack);
		i.putExtra(EXTRA_IS_TOKEN_MISSING, isTokenMissing);
		activity.startActivityForResult(i, NavigationRequest.REQUEST_LOGIN);

	}

	public static void navigateForResult(Activity activity, boolean isBack,
			boolean isTokenMissing, int requestCode) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(EXTRA_IS_BACK, isBack);
		i.putExtra(EXTRA_IS_TOKEN_MISSING, isTokenMissing);
		activity.startActivityForResult(i, requestCode);

	}

	/**
	 * Opens registration with REQUEST_PROFILE_CREATED; onActivityResult finishes this screen with
	 * RESULT_OK when registration returns RESULT_OK or LOGIN_POPUP_CLOSE.
	 */
	View.OnClickListener newAccountListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
			i.putExtra("from_navigate", "from_login");
			i.putExtra("validate", validate);
			startActivityForResult(i, NavigationRequest.REQUEST_PROFILE_CREATED);

		}

	};

	/**
	 * Opens the reset popup pre-filled with the current field text; a result of 1 carrying an
	 * "email" extra leads to reset(email).
	 */
	View.OnClickListener forgotPasswordListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent popup = new Intent(LoginActivity.this,
					ResetPasswordPopup.class);
			popup.putExtra("text", txtUser.getText().toString());
			popup.putExtra("btn_yes", true);
			popup.putExtra("yes_btn_txt", getBaseContext().getString(
					R.string.send_btn));
			popup.putExtra("btn_no", true);
			popup.putExtra("title", getBaseContext().getString(
					R.string.reset_password_popup_title));
			popup.putExtra("is_cancel", false);
			popup.putExtra("mess", getBaseContext().getString(
					R.string.reset_password_popup_message));
			startActivityForResult(popup, NavigationRequest.REQUEST_RESET_PASSWORD);
		}

	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		boolean validate = true;

		if (UUtil.isValidEmailId(txtUser.getText().toString())) {
			findViewById(R.id.isUserComplete).setBackgroundResource(
					R.drawable.select_cab_right_en);
		} else {
			validate = false;
			findViewById(R.id.isUserComplete).setBackgroundResource(
					R.drawable.popup_btn_right);
		}

		if (txtPassword.getText().length() > 0) {
			findViewById(R.id.isPasswordComplete).setBackgroundResource(
					R.drawable.select_cab_right_en);
		} else {
			validate = false;
			findViewById(R.id.isPasswordComplete).setBackgroundResource(
					R.drawable.popup_btn_right);
		}

         // The clickable state set here is the gate that submitDetails checks before any login is
         // sent.
         if (validate) {
			btnSignUpLeft.setClickable(true);
			btnSignUpRight.setClickable(true);
			btnSignUpLeft.setBackgroundResource(R.drawable.select_cab_left_en);
			btnSignUpRight
					.setBackgroundResource(R.drawable.select_cab_right_en);
		} else {
			btnSignUpLeft.setClickable(false);
			btnSignUpRight.setClickable(false);
			btnSignUpLeft
					.setBackgroundResource(R.drawable.select_cab_disable_left_en);
			btnSignUpRight.setBackgroundResource(R.drawable.popup_btn_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Finishes without setting a result, so the caller gets whatever result was set earlier, or
	 * the default cancelled result.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Both submit halves share this listener, so a tap on either one runs the same submit path.
	 */
	public void onClick(View v) {

		submitDetails(v);

	}

	/**
	 * Checks the email and password again even though the buttons are gated, showing a toast and
	 * focusing the first field that fails.
	 */
	public void submitDetails(View v) {
		Log.i(TAG, "Its working " + btnSignUpLeft.isClickable() + "   "
				+ btnSignUpRight.isClickable());

		if (btnSignUpLeft.isClickable() && btnSignUpRight.isClickable()) {
			if (!UUtil.isValidEmailId(txtUser.getText().toString())) {
				ToastFactory.generateStatic(getApplicationContext(),
						getString(R.string.email_invalidate), Toast.LENGTH_SHORT)
						.show();
				txtUser.requestFocusFromTouch();
			} else if (TextUtils.isEmpty(txtPassword.getText())) {
				ToastFactory.generateStatic(getApplicationContext(),
						getString(R.string.password_empty), Toast.LENGTH_SHORT)
						.show();
				txtPassword.requestFocusFromTouch();
			} else {
				
				// Empty token, provider and name mean a plain email/password login; the email is
				// only named in the new-user popup.
				submitSignUp("","","",txtUser.getText().toString().trim());
				
			}
		}
	}
	

	/**
	 * Sends a login with the trimmed email and password from the fields, whatever the email
	 * parameter is, plus the token and provider given, the ANDROID_ID, the OS release, the
	 * locale's language and country, and "manufacturer model" as the device name.
	 */
	private void submitSignUp(String tokenParam,String providerParam,String nameParam,String emailParam) {
		final String email = txtUser.getText().toString().trim();
		final String password = txtPassword.getText().toString().trim();

		String android_id = Settings.Secure.getString(LoginActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
		String myVersion = Build.VERSION.RELEASE; 
		String language = getResources().getConfiguration().locale.getLanguage();
		String locale = getResources().getConfiguration().locale.getCountry();
		String deviceName = android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL;
		
		loginTask = new LoginTask(this,tokenParam,providerParam,email, password,locale,deviceName,android_id,language,myVersion) {

			@Override
			protected void onSuccess(LoginResponse response) throws Exception {
				super.onSuccess(response);
				LoginActivity.this.response = response;
				// Properties load without a progress bar here; the login task's dialog is closed
				// by the properties callbacks instead.
				loadProperties(false);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				Log.i(LoginTask.class.getName(), " " + e.getMessage());
				e.printStackTrace();
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;
					Log.i(LoginTask.class.getName(), ""
							+ ec.getHttpStatusCode());
					if (ec.getHttpStatusCode() == 401) {
						
						// Error 1408 means the account is unknown. The token, name and email are
						// saved so that a "register" answer (result 1 on FACEBOOK_NEW_USER) can
						// open RegisterActivity with them, in Facebook mode only with a token.
						if(ec.getErrorCode() == 1408){
							
							Intent popup = new Intent(getApplicationContext(),
									GenericPopup.class);
							popup.putExtra("btn_yes", true);
							popup.putExtra("yes_btn_txt", getBaseContext()
									.getString(R.string.register));
							popup.putExtra("btn_no", true);
							popup.putExtra("title", getBaseContext().getString(
									R.string.login_user_new));
							
							// The email parameter is formatted into the message through
							// String.valueOf, so a null value shows as "null"; for an email login
							// it is the trimmed field text.
							String message = MessageFormat.format(
									context.getResources().getString(
											R.string.login_user_new_message),
									String.valueOf(emailParam));
							popup.putExtra("mess", message);
							popup.putExtra("is_cancel", true);
							popup.putExtra("img", R.drawable.iv_popup_received);

							startActivityForResult(popup,FACEBOOK_NEW_USER);
							
							tokenParameter = tokenParam;
							nameParameter = nameParam;
							emailParameter = emailParam;
							
							
						}else{
							// Any other 401 code shows the server message followed by the code in
							// brackets, so message M with code C reads "M (C)".
							Intent popup = new Intent(LoginActivity.this,
									GenericPopup.class);
							popup.putExtra("btn_yes", true);
							popup.putExtra("yes_btn_txt", getBaseContext()
									.getString(R.string.refer_ok));
							popup.putExtra("btn_no", false);
							popup.putExtra("title", getBaseContext().getString(
									R.string.login_error));
							popup.putExtra("mess", ec.getServerMessage() + " ("
									+ ec.getErrorCode() + ")");
							popup.putExtra("is_cancel", false);
							startActivity(popup);
						}
					} else {
						super.onException(e);
					}
				} else {
					super.onException(e);
				}
				super.onFinally();
			}

			// Empty, so the base onFinally does not run after a success; it runs only through the
			// explicit call in onException.
			@Override
			protected void onFinally() throws RuntimeException {
			}

		};
		loginTask.execute();
	}
	

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Results are handled by request code; for LOGIN_POPUP_CLOSE the result code is ignored,
		// and unmatched cases, including FACEBOOK_NEW_USER or REQUEST_RESET_PASSWORD with a result
		// other than 1, go to the superclass.
		Log.d("RegisterActivity: onActivityResult: ", "Request Code: "
				+ requestCode + ", Result Code: " + resultCode);

		if (requestCode == CONFIRM_SMS_SENDING) {// 78

			if (resultCode == 1) {
				launchWaitingScreen();
			}

		} else if (requestCode == WAIT_FOR_SMS_ACTIVITY) {// 12
			// The result is passed on to the caller, but this screen stays open.
			if (resultCode == RESULT_CUSTOMER_UPDATED) {
				setResult(RESULT_CUSTOMER_UPDATED);
			}

		} else if (requestCode == LOGIN_POPUP_CLOSE) {

			setResult(RESULT_OK);
			finish();

		}else if(requestCode == NavigationRequest.REQUEST_PROFILE_CREATED){
            
			if(resultCode==LOGIN_POPUP_CLOSE){
				setResult(RESULT_OK);
				finish();
			}else if(resultCode==RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
		
		}else if(requestCode == 102){
			
		}else if(requestCode == NavigationRequest.REQUEST_RESET_PASSWORD && resultCode == 1){
			
			// resetPasswordPopup
			String email = data.getStringExtra("email");
			// Starts a password reset for the email the popup sends back.
			reset(email);
			
		}else if (requestCode == NavigationRequest.REQUEST_PLAY_STORE) {
			// REQUEST_PLAY_STORE reloads the properties with a progress bar shown.
			loadProperties(true);
		}else if(requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE){
			
			// Hands the Facebook login result to the active session so it can finish opening and
			// run its status callback.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			
		}else if ((requestCode == FACEBOOK_NEW_USER) && (resultCode == 1)) { // 924

              // An empty token selects "" as the mode, so an email login that hit error 1408
              // registers without the Facebook mode.
              RegisterActivity.start(this,tokenParameter.length()>0?"facebook":"",tokenParameter,nameParameter,emailParameter,"from_login_with_facebook");
              
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Loads properties and, on success, saves the login response's account data, notifies other
	 * screens and shows the success popup; errors turn into a toast.
	 */
	public void loadProperties(boolean showProgressBar) {
		new LoadPropertiesTask(this, new LoadPropertiesTask.OnLoadPropertiesSuccess() {

			public void onSuccess() {
				Intent popup = new Intent(LoginActivity.this,
						GenericPopup.class);
				popup.putExtra("btn_yes", true);
				popup.putExtra("yes_btn_txt", getBaseContext().getString(
						R.string.refer_ok));
				popup.putExtra("btn_no", false);
				popup.putExtra("title", getBaseContext().getString(
						R.string.profile_success));
				popup.putExtra("is_cancel", false);
				popup.putExtra("mess",
						getBaseContext().getString(
								R.string.login_successfull));

				// Reads the token and id captured from the login response in submitSignUp's
				// success callback.
				pref.setAccount(response.getToken(), response.getId());
				pushRegistrar.register();
				preferencesStorage.setMenuRefresh(true);
				preferencesStorage
						.storeEmailID(txtUser.getText().toString());
				preferencesStorage.storeName(response.getName());
				preferencesStorage
						.storePhoneNumber(response.getPhone());

				overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

				// The LOGIN_POPUP_CLOSE branch later calls setResult(RESULT_OK) before finishing,
				// which replaces this value.
				setResult(RESULT_CUSTOMER_UPDATED);
				
			    preferencesStorage.setFirstLoginInApp(false);
	
				// Broadcasts that ask other screens to reorder the menu and reload payment types
				// for the logged-in account.
				Intent iReorderCurrentMenuBroadcast = new Intent("pe.alvavex.ommm.REORDER_MENU");
				sendBroadcast(iReorderCurrentMenuBroadcast);

				Intent broadcastIntentReloadPaymentType = new Intent(
						"pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
				sendBroadcast(broadcastIntentReloadPaymentType);

				// Closing this popup comes back with LOGIN_POPUP_CLOSE, which finishes the screen
				// with RESULT_OK.
				startActivityForResult(popup, LOGIN_POPUP_CLOSE);
				
				// The stored email is passed as both of the first two values, next to the stored
				// name and phone.
				MixPanel.login(LoginActivity.this, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());

			}

		}, new LoadPropertiesTask.OnLoadPropertiesError() {

			@Override
			public void onError(Exception e) {

				// A host lookup failure gives the network text; a server error gives its message,
				// or the retry text when blank, plus " [code]", so a blank message with code 5
				// reads "<retry text> [5]"; anything else gives the retry text.
				String errorMessage;
				if (e instanceof UnknownHostException) {
					errorMessage = getString(R.string.error_network);
				} else if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
					String error = ex.getServerMessage();
					int code = ex.getErrorCode();
					if (error == null || error.trim().length() == 0) {
						error = getString(R.string.loading_retry);
					}
					error += " [" + code + "]";
					errorMessage = error;
				} else {
					errorMessage = getString(R.string.loading_retry);
				}

				// The null check covers a properties load that runs before any login task was
				// created.
				if (loginTask != null) {
					loginTask.onCloseDialog();
				}
				Toast.makeText(LoginActivity.this, errorMessage,
						Toast.LENGTH_LONG).show();
			}
		}, showProgressBar) {

			@Override
			protected void onSuccess(JSONObject response) throws Exception {
				super.onSuccess(response);
				// After the base success handling, this closes the login task's dialog that stayed
				// open from submitSignUp.
				loginTask.onCloseDialog();
			}

		}.execute();

	}

	/**
	 * Treats the user field's text as the mobile number and sends it both with and without the
	 * international prefix built from phoneCountryCode, together with a Customer built from the
	 * same text.
	 */
	public void launchWaitingScreen() {
		initiateSmsSendingProcess(txtUser.getText().toString());

		Intent i = new Intent(this, PopupSms.class);
		i.putExtra("mobile_number", pe.alvavex.verification.SmsProcessor.getInternationalPhoneNumber(txtUser.getText().toString(), phoneCountryCode));
		i.putExtra("mobile_number_wo_cc", txtUser.getText().toString());
		Customer customer = createCustomer();
		i.putExtra("customer_signup", customer);
		i.putExtra("country_code", phoneCountryCode);
		i.putExtra("parent_source", "PROFILE");
		startActivityForResult(i, WAIT_FOR_SMS_ACTIVITY);
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

	}

	private void initiateSmsSendingProcess(String mobileNumber) {

	}

	/**
	 * The field text is used as both the email and the name and is also saved under both keys in
	 * preferencesStorage, while the city comes from the saved user location.
	 */
	public Customer createCustomer() {
		Customer c = new Customer();
		c.setEmail(txtUser.getText().toString());
		c.setName(txtUser.getText().toString());
		c.setCity(UserLocationAndHourlyPackages
				.getNonModifiedUserCity(getApplicationContext()));

		preferencesStorage.storeEmailID(txtUser.getText().toString());
		preferencesStorage.storeName(txtUser.getText().toString());
		return c;
	}

	/**
	 * Runs a password reset; the success popup shows the server's response text, server errors of
	 * any HTTP status show "message (code)", and other exceptions go to the base handler.
	 */
	public void reset(String email) {

		new PasswordResetTask(this,email) {
			protected void onSuccess(String response) throws Exception {
				super.onSuccess(response);
				Intent popup = new Intent(LoginActivity.this, GenericPopup.class);
				popup.putExtra("btn_yes", true);
				popup.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
				popup.putExtra("btn_no", false);
				popup.putExtra("title",	getBaseContext().getString(R.string.reset_password_popup_title_success));
				popup.putExtra("is_cancel", false);
				popup.putExtra("mess", response);
				startActivity(popup);
				overridePendingTransition(R.anim.bottom_in,R.anim.top_out);
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				Log.i(LoginTask.class.getName(), " " + e.getMessage());
				e.printStackTrace();
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;
					Log.i(LoginTask.class.getName(), ""	+ ec.getHttpStatusCode());
					
					Intent popup = new Intent(LoginActivity.this,GenericPopup.class);
					popup.putExtra("btn_yes", true);
					popup.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
					popup.putExtra("btn_no", false);
					popup.putExtra("title", getBaseContext().getString(R.string.register_error_title));
					popup.putExtra("mess", ec.getServerMessage() + " (" + ec.getErrorCode() + ")");
					popup.putExtra("is_cancel", false);
					startActivity(popup);
				} else {
					super.onException(e);
				}
			}
		}.execute();
		
	}

	private class ExitReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			// Finishing on the broadcast lets another screen close this one when the app exits.
			Log.i(ExitReceiver.class.getName(), " handleReceiver");
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
	}
	
	/**
	 * Opens a new session asking for the email permission; each time the status callback runs it
	 * requests /me, and a returned user leads to submitSignUp with the access token, "facebook",
	 * the user's name and the email, or "" when the email is absent.
	 */
	private void openFacebookSession(){
		
		openActiveSession(this, true, Arrays.asList("email"),
		        new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {  
		    	
		    	if (exception !=null) {
		    		Log.d("Facebook", " " + exception.getMessage());
		     
		    	}
		        Log.d("Facebook", "Session State: " + session.getState());
		        
		        
		        Request.newMeRequest(session, new Request.GraphUserCallback() {

                    // callback after Graph API response with user object


                    @Override
					public void onCompleted(GraphUser user,Response response) {
                    	
                    	
                    	Log.i(LoginActivity.class.getName()," oncompleted " + user);
                
                    	
                    	Log.i(LoginActivity.class.getName()," oncompleted " + response);
                    	
                        if (user != null) {
	                                  
                        	    String token = session.getAccessToken();
                            	Log.i("facebook id    ",user.getId());
	                            Log.i("LoginActivity"," username " + user.getUsername());
	                            Log.i("LoginActivity"," name " + user.getName());
	                            Log.i("LoginActivity"," fullnmae " + user.getFirstName() + " " + user.getMiddleName() + " " + user.getLastName());
	                            Log.i("LoginActivity"," Email " + user.asMap().get("email"));
	                            Log.i("LoginActivity"," friends " + user.asMap().get("user_friends"));
	                            Log.i("LoginActivity"," birthday " + user.getBirthday());
	                            Log.i("LoginActivity"," birthday " + user.asMap().get("user_birthday"));
	                            
                            	Object emailObject = user.asMap().get("email");
	                            String email = (emailObject!=null)?emailObject.toString():"";
	                            
	                            submitSignUp(token, "facebook", user.getName(), email);
                     }
                 }                  
	            }).executeAsync();
		    }
		});
		
	}
	
	/**
	 * Always builds a new session; with allowLoginUI true, as in the only call here, it is always
	 * made active and opened for read, while with false it opens only when a cached token was
	 * loaded and otherwise returns null.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, Session.StatusCallback callback) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
	
	/**
	 * Opens the active session through the SDK's static helper and, once it is open, asks for
	 * email, friends and birthday read permissions and fetches /me.
	 */
	private void performFacebookLogin() {
		Log.d("FACEBOOK", "performFacebookLogin");
		
		final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("email", "user_friends", "user_birthday"));
		
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("FACEBOOK", "call");
				if (session.isOpened()) {
					Log.d("FACEBOOK", "if (session.isOpened() && !isFetching)");
					session.requestNewReadPermissions(newPermissionsRequest);
					
					Request getMe = Request.newMeRequest(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							Log.d("FACEBOOK", "onCompleted");
							if (user != null) {
								Log.d("FACEBOOK", "user != null");
								JSONObject object = response.getGraphObject().getInnerJSONObject();
								String email = object.optString("email");
								object.optString("id");
								user.getUsername();
								if (email == null || email.length() < 0) {
									Log.i("Email ",email);
								}
							}
						}
					});

					getMe.executeAsync();
					
				} else if (!session.isOpened()) {
					Log.d("FACEBOOK", "!session.isOpened()");
				} else {
					Log.d("FACEBOOK", "isFetching");
				}
			}
		});
	}
	
	
	/**
	 * When no session is active, the exception from closing it is caught and printed, so onCreate
	 * carries on.
	 */
	private void closeFacebook(){
		try{
			
			Session session = Session.getActiveSession();
			 
			session.closeAndClearTokenInformation();
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
}
