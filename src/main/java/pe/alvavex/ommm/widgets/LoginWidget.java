/*
 * Shows a login form with email and password fields, a sign-up button split into left and right
 * halves, and a Facebook login button, and runs the login in a background task. Each text change
 * checks both fields again and turns the button halves' clickability on or off; submitDetails
 * checks that before calling submitSignUp. Email/password and Facebook logins both end in
 * submitSignUp, whose LoginTask keeps the response and then calls loadProperties. On success it
 * saves the account, registers for push, sends broadcasts and opens a success popup. initialize
 * must run after construction, because most handlers use parentActivity, preferencesStorage, pref
 * and pushRegistrar.
 */
package pe.alvavex.ommm.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Customer;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.AddPhoneNumberActivity;
import pe.alvavex.ommm.activities.GenericPopup;
import pe.alvavex.ommm.activities.PopupPhoneValidation;
import pe.alvavex.ommm.activities.PopupSms;
import pe.alvavex.ommm.activities.PreferencesStorage;
import pe.alvavex.ommm.activities.ProfileActivity;
import pe.alvavex.ommm.activities.ResetPasswordPopup;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.LoginResponse;
import pe.alvavex.ommm.api.LoginTask;
import pe.alvavex.ommm.api.PasswordResetTask;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.ommm.util.UUtil;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.widget.ToastFactory;
import pe.alvavex.verification.SmsProcessor;

public class LoginWidget extends LinearLayout implements View.OnClickListener, TextWatcher {
	private static final String TAG = "LoginWidget";

	/**
	 * Request code for the phone-validation popup opened by confirmBeforeSendingSMS; the result
	 * comes back to the host activity.
	 */
	private static final int CONFIRM_SMS_SENDING = 78;
	/**
	 * Result code set on parentActivity after a successful login and properties load.
	 */
	public static final int RESULT_CUSTOMER_UPDATED = 922;
    /**
     * Request code for the login-success popup, so the host activity can tell when it closes.
     */
    public static final int LOGIN_POPUP_CLOSE = 923;
    /**
     * Request code for the SMS waiting screen opened by launchWaitingScreen.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;
	
	/**
	 * Set in LoginTask.onSuccess and read later by the properties-success callback for the token,
	 * id, name and phone; it stays null until a login succeeds.
	 */
	private LoginResponse response;

	/**
	 * Copied from preferencesStorage.validate() in initialize and passed on to ProfileActivity by
	 * newAccountListener.
	 */
	private boolean validate;

	private LoginPreferences pref;
	private PushRegistrar pushRegistrar;
	
	/**
	 * Passed to SmsProcessor and the SMS screen; no method shown here changes it from its empty
	 * starting value.
	 */
	String phoneCountryCode = "";
	
	TextView txtNewAccount, txtForgotPassword, signUp;
	EditText txtUser, txtPassword;
	RelativeLayout btnSignUpRight, btnSignUpLeft;
	
	private MixpanelAPI mixpanel;
	
	private Activity parentActivity;
	private PreferencesStorage preferencesStorage;
	
	/**
	 * Stored by initialize; a token-missing popup appears only when this is true and validate is
	 * false.
	 */
	private boolean tokenMissing;
	
	/**
	 * Set in submitSignUp and kept so the loadProperties callbacks can call onCloseDialog on it,
	 * so those callbacks expect a login task to exist already.
	 */
	LoginTask loginTask;
	
	public LoginWidget(Context context) {
		super(context);
		init();
	}

	public LoginWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from every constructor. Both button halves start out non-clickable, so submitDetails
	 * does nothing until afterTextChanged sees a valid email and a non-empty password.
	 */
	private void init() {
		Log.i("LoginWidget "	, "init()");
		LayoutInflater.from(getContext()).inflate(R.layout.widget_login, this);
		btnSignUpRight = (RelativeLayout) findViewById(R.id.btnSignUpRightLogin);
		btnSignUpLeft = (RelativeLayout) findViewById(R.id.btnSignUpLeftLogin);
		signUp = (TextView)findViewById(R.id.btn_sign_up);
		txtNewAccount = (TextView)findViewById(R.id.txt_new_account);
		txtForgotPassword = (TextView)findViewById(R.id.txt_forgot_password);
		txtUser = (EditText)findViewById(R.id.txt_user);
		txtPassword = (EditText)findViewById(R.id.txt_password);
		txtUser.addTextChangedListener(this);
		txtPassword.addTextChangedListener(this);
		// Uppercases the label at runtime with the default locale, whatever case the layout text
		// uses.
		signUp.setText(signUp.getText().toString().toUpperCase());
		txtNewAccount.setOnClickListener(newAccountListener);
		txtForgotPassword.setOnClickListener(forgotPasswordListener);
		btnSignUpRight.setOnClickListener(this);
		btnSignUpLeft.setOnClickListener(this);
		
		btnSignUpRight.setClickable(false);
		btnSignUpLeft.setClickable(false);
		
	}
	
	/**
	 * Both halves of the sign-up button share this listener.
	 */
	@Override
	public void onClick(View v) {

		submitDetails(v);
		
	}
	
	/**
	 * Stores the collaborators the rest of the class depends on and wires up the Facebook button;
	 * call it before the user can interact with the form.
	 */
	public void initialize(Activity parentActivity, PreferencesStorage preferencesStorage, LoginPreferences pref, PushRegistrar pushRegistrar, boolean tokenMissing) {
		this.parentActivity = parentActivity;
		this.preferencesStorage = preferencesStorage;
		this.pref = pref;
		this.pushRegistrar = pushRegistrar;
		this.tokenMissing = tokenMissing;
		
		//Facebook Button and Connect
		LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
		
		// Only picks which toast to show; the actual Facebook login goes through the status
		// callback below.
		Session session = Session.getActiveSession();
    	if (session != null && session.isOpened()) {
    		
    		Log.i( LoginWidget.class.getName()	, " Bienvenido");
    		Toast.makeText(getContext(), "Bienvenido name",Toast.LENGTH_LONG).show();
    	} else {
    		Log.i( LoginWidget.class.getName()	, " Usuario nuevo");
    		Toast.makeText(getContext(), "usuario nuevo",Toast.LENGTH_LONG).show();
    	}
		
    	authButton.setOnErrorListener(new LoginButton.OnErrorListener() {
			
			@Override
			public void onError(FacebookException error) {
				
			}
		});
		
		// Permissions requested during Facebook login; the user fields read in the callback depend
		// on what is granted.
		authButton.setReadPermissions(Arrays.asList("email","user_friends", "user_birthday"));
		
    	
    	// When the session opens, a "me" graph request fetches the user. For a non-null user, the
    	// session's access token goes to submitSignUp with via "facebook". submitSignUp still
    	// reads whatever the email and password fields hold at that moment.
    	authButton.setSessionStatusCallback( new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.i( LoginWidget.class.getName()	, " call");
				if (session.isOpened()) {
					Log.i( LoginWidget.class.getName()	, " open");
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback () {

		                @Override
		                public void onCompleted(GraphUser user, Response response) {
		                    if (user != null) {
    		                    String facebookId = user.getId();
    		                    String facebookToken = session.getAccessToken();
    		                    
    		                    Log.i( "facebook id    ", facebookId);
    		                    
    		                    Log.i( TAG	, " username " + user.getUsername());
    		                    Log.i( TAG	, " name " + user.getName() );
    		                    Log.i( TAG	, " fullnmae " +user.getFirstName() + " "+ user.getMiddleName() + " "+ user.getLastName());
    		                    Log.i( TAG	, " Email " +user.asMap().get("email"));
    		                    Log.i( TAG	, " friends " +user.asMap().get("user_friends"));
    		                    Log.i( TAG	, " birthday "+user.getBirthday());
    		                    Log.i( TAG	, " birthday "+user.asMap().get("user_birthday"));
    		                    
    		                    submitSignUp(facebookToken, "facebook");
    		                    
    		                    Toast.makeText(getContext(), "Bienvenido " + user.getName(),Toast.LENGTH_LONG).show();
		                    }
		                }
		              });
				}else if (session.isClosed()) {
					Log.i( LoginWidget.class.getName()	, " closed");
                	
                }
			}
		});
		
    	

		// If the view references are missing, init runs again, which inflates the layout into this
		// widget a second time.
		if(txtUser == null) {
			init();
		}
		// Fills the email field from stored preferences; setText fires afterTextChanged, which
		// updates the indicators and the button state.
		txtUser.setText(preferencesStorage.getEmailID());
		
		validate = preferencesStorage.validate();
		// The first-login popup comes first and clears its flag, so it shows only once; the
		// token-missing popup appears only when this is not a first login.
		if(validate) {
			Intent i = new Intent(parentActivity, GenericPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
			i.putExtra("btn_no", false);
			i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.first_login_in_app_title));
			i.putExtra("is_cancel", false);
			i.putExtra("mess",  parentActivity.getBaseContext().getString(R.string.first_login_in_app_message));
			parentActivity.startActivity(i);
			parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			preferencesStorage.setFirstLoginInApp(false);
		} else if(tokenMissing) {
			Intent i = new Intent(parentActivity, GenericPopup.class);
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
			i.putExtra("btn_no", false);
			i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.login_token_missing));
			i.putExtra("is_cancel", false);
			i.putExtra("mess",  parentActivity.getBaseContext().getString(R.string.login_token_missing_message));
			parentActivity.startActivity(i);
			parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Despite its name, error ends up true only when both fields are valid: it starts true and
	 * either failed check clears it. Example: a valid email with an empty password clears it in
	 * the second check, so both halves become non-clickable and get the disabled drawables.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		

		boolean error = true;
		
		// Each field's indicator changes its drawable based only on its own check, independent of
		// the other field.
		if (UUtil.isValidEmailId(txtUser.getText().toString())) {
			findViewById(R.id.isUserComplete)
					.setBackgroundResource(R.drawable.select_cab_right_en);
		} else {
			error = false;
			findViewById(R.id.isUserComplete).setBackgroundResource(
					R.drawable.popup_btn_right);
		}
		
		if (txtPassword.getText().length() > 0) {
			findViewById(R.id.isPasswordComplete)
					.setBackgroundResource(R.drawable.select_cab_right_en);
		} else {
			error = false;
			findViewById(R.id.isPasswordComplete).setBackgroundResource(
					R.drawable.popup_btn_right);
		}
		
		if(error) {
			btnSignUpLeft.setClickable(true);
			btnSignUpRight.setClickable(true);
			
			btnSignUpLeft.setBackgroundResource(R.drawable.select_cab_left_en);
			btnSignUpRight.setBackgroundResource(R.drawable.select_cab_right_en);
		} else {
			btnSignUpLeft.setClickable(false);
			btnSignUpRight.setClickable(false);
			
			btnSignUpLeft.setBackgroundResource(R.drawable.select_cab_disable_left_en);
			btnSignUpRight.setBackgroundResource(R.drawable.popup_btn_right);
		}
		
	}

	/**
	 * Checks the email format and empty password again even though clickability already required
	 * them; the first failed check shows a toast and puts focus on that field.
	 */
	public void submitDetails(View v) {
		Log.i("LoginWidget"	, "Its working " + btnSignUpLeft.isClickable() + "   " + btnSignUpRight.isClickable());
		if (btnSignUpLeft.isClickable() && btnSignUpRight.isClickable()) {
			if (!(UUtil.isValidEmailId(txtUser.getText().toString()))) {

				ToastFactory.generateStatic(getContext(), parentActivity.getString(R.string.email_invalidate), Toast.LENGTH_SHORT).show();
				txtUser.requestFocusFromTouch();

			} else if (TextUtils.isEmpty(txtPassword.getText())) {

				ToastFactory.generateStatic(getContext(), parentActivity.getString(R.string.password_empty), Toast.LENGTH_SHORT).show();
				txtPassword.requestFocusFromTouch();

			} else {
				// An empty token and an empty via mark a plain email/password login, unlike the
				// Facebook path.
				submitSignUp("", "");
			}
		}
	}

	
	
	
	/**
	 * The mobileNumber argument is not used; the call only opens the confirmation popup.
	 */
	private void verifyUserIdentity(String mobileNumber) {
		confirmBeforeSendingSMS();
	}
	

	private void initiateSmsSendingProcess(String mobileNumber) {
		
	}
	
	/**
	 * The popup starts for a result under CONFIRM_SMS_SENDING, so the answer goes to
	 * parentActivity, not to this widget.
	 */
	private void confirmBeforeSendingSMS() {
		Intent askForConfirmation = new Intent(parentActivity, PopupPhoneValidation.class);
		parentActivity.startActivityForResult(askForConfirmation, CONFIRM_SMS_SENDING);
		parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}
	
	
	/**
	 * Uses the email field's text as the phone number, passing it both raw and in international
	 * form built with phoneCountryCode. createCustomer also writes that text to preferences as
	 * email and name before the screen opens.
	 */
	public void launchWaitingScreen() {
		initiateSmsSendingProcess(txtUser.getText().toString());
		Intent waitScreenIntent = new Intent(parentActivity, PopupSms.class);
		
		waitScreenIntent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(txtUser.getText().toString(), phoneCountryCode));
		waitScreenIntent.putExtra("mobile_number_wo_cc", txtUser.getText().toString());
		
		// Creating Customer Object and passing it along
		Customer customer = createCustomer();
		
		waitScreenIntent.putExtra("customer_signup", customer);
		waitScreenIntent.putExtra("country_code", phoneCountryCode);
		
		// parent_source tells the SMS screen whether the host is ProfileActivity or any other
		// activity.
		if( parentActivity instanceof ProfileActivity) {
			waitScreenIntent.putExtra("parent_source", "PROFILE");
		} else {
			waitScreenIntent.putExtra("parent_source", "DRIVER");
		}
		
		parentActivity.startActivityForResult(waitScreenIntent, WAIT_FOR_SMS_ACTIVITY);
		parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}
	
	private void submitSignUp(String facebookToken, String via) {

		String email = txtUser.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();

		String android_id = Settings.Secure.getString(parentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String myVersion = Build.VERSION.RELEASE;

		String language = parentActivity.getResources().getConfiguration().locale.getLanguage();
		String locale = parentActivity.getResources().getConfiguration().locale.getCountry();
		String deviceName = Build.MANUFACTURER+" "+ Build.MODEL;
					
		// On success, the response is stored and loadProperties runs without a progress bar;
		// closing the task's dialog is left to the properties callbacks.
		loginTask = new LoginTask(parentActivity, facebookToken, via, email, password, locale, deviceName,android_id, language, myVersion) {

			@Override
			protected void onSuccess(LoginResponse response) throws Exception {
				super.onSuccess(response);
				
				LoginWidget.this.response = response;
				loadProperties(false);

			}
			
			@Override 
			protected void onException(Exception e) throws RuntimeException { 
				Log.i(LoginTask.class.getName()	, " " + e.getMessage());
				e.printStackTrace();
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;
					Log.i(LoginTask.class.getName()	, "" + ec.getHttpStatusCode());
					
					// A 401 with error code 1408 sends the user to AddPhoneNumberActivity with the
					// Facebook token. Any other 401 shows a popup with the server message and
					// code, as "message (code)". Other statuses and non-API exceptions go to the
					// base handler.
					if (ec.getHttpStatusCode() == 401) {
						if(ec.getErrorCode() == 1408) {
							AddPhoneNumberActivity.start(getContext(),"facebook",facebookToken);
						} else {
							Intent i = new Intent(parentActivity, GenericPopup.class);
							i.putExtra("btn_yes", true);
							i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
							i.putExtra("btn_no", false);
							i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.login_error));
							i.putExtra("mess",  ec.getServerMessage() + " (" + ec.getErrorCode() + ")");
							i.putExtra("is_cancel", false);
							parentActivity.startActivity(i);
						}
					} else {
						super.onException(e);
					}
				} else {
					super.onException(e);
				}
				// Calls the base class's onFinally directly, because this class overrides it with
				// an empty method; so the base finishing step runs only on this error path.
				super.onFinally();
			}
					
			// Left empty so that after a success the base finishing step is skipped, and the
			// dialog stays open until loadProperties closes it.
			@Override 
			protected void onFinally() throws RuntimeException { 
			}
		};
		
		loginTask.execute();
	}
	
	
	/**
	 * Uses the email field text as both email and name, takes the city from
	 * UserLocationAndHourlyPackages, and, as a side effect, saves email and name in
	 * preferencesStorage.
	 */
	public Customer createCustomer() {
		Customer customer = new Customer();
		customer.setEmail(txtUser.getText().toString());
		customer.setName(txtUser.getText().toString());
		customer.setCity(UserLocationAndHourlyPackages.getNonModifiedUserCity(getContext()));
		
		preferencesStorage.storeEmailID(txtUser.getText().toString());
		preferencesStorage.storeName(txtUser.getText().toString());
		
		return customer;
	}

	/**
	 * Only changes the label text; the uppercasing done in init is not applied again.
	 */
	public void updateSignUpButtonText(String btnSignUpText) {
		signUp.setText(btnSignUpText);
	}
	

	/**
	 * Opens ProfileActivity for a result, passing an origin marker and the current validate flag.
	 */
	OnClickListener newAccountListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getContext(),ProfileActivity.class);
			i.putExtra("from_navigate", "from_login");
			i.putExtra("validate", validate);
			parentActivity.startActivityForResult(i, NavigationRequest.REQUEST_PROFILE_CREATED);
			
		}
	};

	/**
	 * Fills the reset popup with the current email field text; the result goes back to the host
	 * under REQUEST_RESET_PASSWORD.
	 */
	OnClickListener forgotPasswordListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getContext(), ResetPasswordPopup.class);
			i.putExtra("text", txtUser.getText().toString());
			i.putExtra("btn_yes", true);
			i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.send_btn));
			i.putExtra("btn_no", true);
			i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.reset_password_popup_title));
			i.putExtra("is_cancel", false);
			i.putExtra("mess",  parentActivity.getBaseContext().getString(R.string.reset_password_popup_message));
			parentActivity.startActivityForResult(i, NavigationRequest.REQUEST_RESET_PASSWORD);
		}
	};
	
	/**
	 * Asks for a password reset for the given user. On success, a popup shows the server's
	 * response string as its message. API errors show the server message and code; any other
	 * exception goes to the base handler.
	 */
	public void reset(String user) {
		new PasswordResetTask(parentActivity, user) {
			
			@Override
			protected void onSuccess(String response) throws Exception {
				super.onSuccess(response);
				Intent i = new Intent(parentActivity, GenericPopup.class);
				i.putExtra("btn_yes", true);
				i.putExtra("yes_btn_txt", parentActivity.getBaseContext()
						.getString(R.string.refer_ok));
				i.putExtra("btn_no", false);
				i.putExtra("title", parentActivity.getBaseContext()
						.getString(R.string.reset_password_popup_title_success));
				i.putExtra("is_cancel", false);
				i.putExtra("mess", response);
				parentActivity.startActivity(i);
				parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			}
				
			@Override 
			protected void onException(Exception e) throws RuntimeException { 
				Log.i(LoginTask.class.getName()	, " " + e.getMessage());
				e.printStackTrace();
				if (e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ec = (ErrorCodeReturnedException) e;
					Log.i(LoginTask.class.getName()	, "" + ec.getHttpStatusCode());
					Intent i = new Intent(parentActivity, GenericPopup.class);
					i.putExtra("btn_yes", true);
					i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
					i.putExtra("btn_no", false);
					i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.register_error_title));
					i.putExtra("mess",  ec.getServerMessage() + " (" + ec.getErrorCode() + ")");
					i.putExtra("is_cancel", false);
					parentActivity.startActivity(i);
				} else {
					super.onException(e);
				}
			}
		}.execute();
	}
	
	
	/**
	 * Loads the properties into the preference
	 */
	public void loadProperties(boolean isProgressBar) {
		// Runs after a successful login. The success callback reads the response stored by
		// LoginTask.onSuccess, so that field must already be set when this task finishes.
		new LoadPropertiesTask(parentActivity, new LoadPropertiesTask.OnLoadPropertiesSuccess(){
			@Override
			public void onSuccess() {
			    // Show the login success message on a popup
    			Intent i = new Intent(parentActivity, GenericPopup.class);
	   			i.putExtra("btn_yes", true);
    			i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
    			i.putExtra("btn_no", false);
    			i.putExtra("title",  parentActivity.getBaseContext().getString(R.string.profile_success));
    			i.putExtra("is_cancel", false);
    			i.putExtra("mess",  parentActivity.getBaseContext().getString(R.string.login_successfull));
    			pref.setAccount(response.getToken(), response.getId());

    			//Register for the push notification
    			pushRegistrar.register();
    			
    			// The email comes from the form field, and the name and phone come from the login
    			// response; MixPanel.login below reads them back from preferencesStorage.
    			preferencesStorage.setMenuRefresh(true);
    			preferencesStorage.storeEmailID(txtUser.getText().toString());
    			preferencesStorage.storeName(response.getName());
    			preferencesStorage.storePhoneNumber(response.getPhone());
    			
    			parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    			// The result is set before the popup starts, so the host gets
    			// RESULT_CUSTOMER_UPDATED when it finishes.
    			parentActivity.setResult(RESULT_CUSTOMER_UPDATED);
    			preferencesStorage.setFirstLoginInApp(false);
    			
                // Sends two broadcasts, one for the menu and one for the payment type, so other
                // components can reload.
                Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
                getContext().sendBroadcast(broadcastIntent);
                
                Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
                getContext().sendBroadcast(broadcastIntentReloadPaymentType);
                
    			parentActivity.startActivityForResult(i,LOGIN_POPUP_CLOSE);
    			
    			//MixPanel
    			MixPanel.login(parentActivity, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());
    			
			}
		},new LoadPropertiesTask.OnLoadPropertiesError(){
			@Override
			public void onError(Exception e) {
				String errorMessage;
				// Picks the message: an unknown host gives error_network. An API error gives the
				// server message, or loading_retry if it is blank, followed by the code in
				// brackets; for example, a blank message with code 5 gives "<loading_retry text>
				// [5]". Any other error gives loading_retry. The login dialog then closes.
				if(e instanceof UnknownHostException) {
					errorMessage = parentActivity.getString(R.string.error_network);
				} else if(e instanceof ErrorCodeReturnedException) {
					ErrorCodeReturnedException ex = (ErrorCodeReturnedException)e;
					String error = ex.getServerMessage();
					int code = ex.getErrorCode();
					if(error==null || error.trim().length()==0) {
						error = parentActivity.getString(R.string.loading_retry);
					}
					errorMessage = error + " ["+code+"]";
				} else {
					errorMessage = parentActivity.getString(R.string.loading_retry);
				}
				
				Toast.makeText(parentActivity, errorMessage, Toast.LENGTH_LONG).show();
				loginTask.onCloseDialog();
			}
		}, isProgressBar) {
			// Closes the login task's dialog after the base success handling has run.
			@Override
			protected void onSuccess(JSONObject response) throws Exception {
				super.onSuccess(response);
				loginTask.onCloseDialog();
			}
		}.execute();
	}
	
	/**
	 * The host activity must pass its onActivityResult here so the Facebook login can finish; this
	 * expects an active session to exist.
	 */
	public void callbackFacebook(Activity activity, int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		 
	}
	
	
}
