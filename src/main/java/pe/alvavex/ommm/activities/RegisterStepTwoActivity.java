/*
 * Screen for the second registration step: it collects a phone number and an optional coupon code,
 * checks the coupon with the server, and, when opened from login, sends a registration request.
 * Phone and coupon edits go through validate(), which sets the button drawables and picks which
 * listener the coupon Apply area uses. A submit runs RegistrationTask in the background. On
 * success it saves the account, registers for push, shows a popup and reloads properties, and that
 * reload closes the task's progress dialog. Tooltips share one mRedToolTipView whose string tag
 * records either the anchor view id or the next help step. A receiver registered in onCreate and
 * unregistered in onDestroy closes the screen on an app-exit broadcast.
 */
package pe.alvavex.ommm.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.CouponVerifyTask;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.RegistrationResponseJsonParser;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.ommm.widgets.ProfileWidget;
import pe.alvavex.utils.NavigationRequest;
import pe.alvavex.utils.ProgressDialogFactory;
import pe.alvavex.verification.SmsProcessor;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.RoboAsyncTask;

/**
 * Inflates the register step two layout through RoboGuice. The activity is the click listener for
 * the phone, coupon, tooltip and sign-up views, and the text watcher for the phone field.
 */
@ContentView(R.layout.activity_register_step_two )
public class RegisterStepTwoActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private final static String TAG = "ProfileActivity";
    private static final int CALLBACK_PROFILE=1;

    /**
     * Injected from the layout by RoboGuice before onCreate's body runs. onCreate chooses its
     * title and whether it gets the help listener from the launch source.
     */
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    public static final String VALIDATE = "validate";
    public static final String EXTRA_IS_BACK = "is_back";
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String PROVIDER = "provider";
    public static final int GENERIC_POPUP_CLOSE = 921;
    public static final int PROFILE_POPUP_CLOSE = 921;
    /**
     * Serves both as a setResult code and as a request code in onActivityResult.
     */
    public static final int RESULT_CUSTOMER_UPDATED = 922;
    /**
     * Also serves as the request code of the success popup that RegistrationTask starts, so that
     * popup's return reaches the matching case in onActivityResult.
     */
    public static final int RESULT_CUSTOMER_CREATED = 923;
    /**
     * FROM_NAVIGATE is the extra key and FROM_LOGIN the value that turns on coupon checks and
     * registration submission.
     */
    public static final String FROM_MENU = "from_menu";
    public static final String FROM_LOGIN = "from_login";
    public static final String FROM_NAVIGATE = "from_navigate";
    /**
     * Request code whose RESULT_CUSTOMER_UPDATED result is passed back to the caller before this
     * screen closes.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY   = 12;
    private static final int PASSWORD_MIN_CHARACTER = 8;
    RelativeLayout signupButtonLeft;
    RelativeLayout signupButtonRight;
    TextView signUp;
    RelativeLayout lytCouponApply;
    RelativeLayout lytTooltip;
    RelativeLayout lytCouponApplyTooltip;
    private EditText txtCouponCode, txtPhone;
    private boolean validate;
    TextView countryCode;
    private View btnPhone, btnApply, btnPhoneTooltip, btnApplyTooltip, btnTermnConditions;
    /**
     * Created and registered in onCreate and unregistered in onDestroy; the two calls must stay
     * paired.
     */
    private ExitReceiver exitReceiver;
    /**
     * Launch source read from the intent. Only a case-insensitive match with FROM_LOGIN enables
     * the coupon flow and submission, and null matches nothing.
     */
    private String from;
    private LinearLayout lytData;
    private RelativeLayout termnConditions;
    /**
     * Replaced with a new task on every Apply click, so it holds only the latest verification.
     */
    CouponVerifyTask couponVerifyTask;
    RelativeLayout lytCouponValid;
    RelativeLayout lytCouponValidTooltip;
    private LinearLayout lytPromoCode;
    /**
     * Marks the launch as coming from login. RegistrationTask.call later reads the provider and
     * OAuth token from this intent through getIntent().
     */
    public static void start(Context context, String provider, String oauthToken){
        Intent intent = new Intent(context, RegisterStepTwoActivity.class);
        intent.putExtra(EXTRA_IS_BACK, true);
        intent.putExtra(PROVIDER,provider);
        intent.putExtra(OAUTH_TOKEN,oauthToken);
        intent.putExtra(FROM_NAVIGATE, FROM_LOGIN);
        context.startActivity(intent);
    }
    /**
     * Request code for the SMS confirmation popup; onActivityResult ignores its result.
     */
    private static final int CONFIRM_SMS_SENDING = 78;
    /**
     * Injected store that RegistrationTask writes to after a successful registration and reads
     * back for analytics.
     */
    @Inject
    private PreferencesStorage preferencesStorage;
    /**
     * Latest registration task, kept so loadProperties can close its progress dialog once
     * properties finish loading.
     */
    private RegistrationTask profileCreate;
    String phoneCountryCode = "";
    /**
     * Tooltip currently on screen, or null. messageName tags it with the anchor view id and
     * messageFromHelp with the next help step, both as strings.
     */
    private ToolTipView mRedToolTipView = null;
    /**
     * Overlay that hosts the tooltip. It is set to GONE whenever the tooltip is dismissed.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same fade pair as onBackPressed, so opening and closing animate alike.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        from = getIntent().getStringExtra(FROM_NAVIGATE);

        // Only the login-mode header gets clickHelpListener, so the stepped help tour exists only
        // in that mode.
        if (FROM_LOGIN.equalsIgnoreCase(from)) {
            headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.profile_new))), null, clickHelpListener,0,true,false);
        } else {
            headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.profile_title))), null, null);
        }

        exitReceiver = new ExitReceiver();
        // Lets any other screen close this one by broadcasting the exit action.
        registerReceiver(exitReceiver, new IntentFilter("pe.alvavex.ommm.EXIT_APP"));

        signupButtonLeft = (RelativeLayout)findViewById(R.id.btnSignUpLeft);
        signupButtonRight = (RelativeLayout)findViewById(R.id.btnSignUpRight);
        signUp = (TextView)findViewById(R.id.txt_sign_up);
        txtPhone = (EditText) findViewById(R.id.txt_phone);
        txtCouponCode = (EditText) findViewById(R.id.txt_coupon_code);
        termnConditions = (RelativeLayout) findViewById(R.id.termn_conditions);
        lytPromoCode = (LinearLayout) findViewById(R.id.lyt_promo_code);
        lytCouponApply = (RelativeLayout) findViewById(R.id.lyt_coupon_apply);
        lytCouponApplyTooltip = (RelativeLayout) findViewById(R.id.lyt_coupon_apply_tooltip);
        lytCouponValid = (RelativeLayout) findViewById(R.id.lyt_coupon_valid);
        lytCouponValidTooltip = (RelativeLayout) findViewById(R.id.lyt_coupon_valid_tooltip);
        lytData = (LinearLayout) findViewById(R.id.lyt_data);
        btnPhone = findViewById(R.id.btn_phone);
        btnApply = findViewById(R.id.btn_apply);
        lytTooltip = (RelativeLayout) findViewById(R.id.lyt_tooltip);
        btnPhoneTooltip = findViewById(R.id.btn_phone_tooltip);
        btnApplyTooltip = findViewById(R.id.btn_apply_tooltip);
        btnTermnConditions = findViewById(R.id.termn_conditions);

        // Every listener here points to onClick, which dispatches by view id. The sign-up buttons
        // match no id branch and fall through to submitDetails.
        btnPhone.setOnClickListener(this);
        btnPhoneTooltip.setOnClickListener(this);
        lytCouponValid.setOnClickListener(this);
        lytCouponValidTooltip.setOnClickListener(this);
        lytTooltip.setOnClickListener(this);
        signupButtonLeft.setOnClickListener(this);
        signupButtonRight.setOnClickListener(this);
        countryCode = (TextView)findViewById(R.id.countryCode);
        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip);

        // Each phone edit re-runs validate so the phone button drawable follows whether the field
        // is empty.
        txtPhone.addTextChangedListener(this);
        txtCouponCode.addTextChangedListener(promoTextWatcher);
        // The focus listener is attached on the first touch instead of here.
        txtCouponCode.setOnTouchListener(touchListener);
        // This starting listener shows the coupon tooltip. validate replaces it with
        // verifyListener once the coupon field has text.
        lytCouponApply.setOnClickListener(this);
        lytCouponApplyTooltip.setOnClickListener(this);
        btnTermnConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterStepTwoActivity.this, WebContentActivity.class);
                // NO_HISTORY keeps the terms page off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        // Runs once for the starting state. setPhoneNumber's setText then fires afterTextChanged,
        // so validate runs again with the prefilled number.
        validate();
        setEmail();
        setPhoneNumber();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly so the fade transition below replaces the default exit animation.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG + ": onActivityResult: ", "Request Code: " + requestCode + ", Result Code: " + resultCode);
        switch (requestCode) {
            case CONFIRM_SMS_SENDING:
                break;
            // Only a customer-updated result is passed to the caller. Any other result leaves this
            // screen open.
            case WAIT_FOR_SMS_ACTIVITY:
                if (resultCode == RESULT_CUSTOMER_UPDATED){
                    setResult(RESULT_CUSTOMER_UPDATED);
                    finish();
                }
                break;
            // The code is used here as a request code, and the screen closes whatever result comes
            // back.
            case RESULT_CUSTOMER_UPDATED:
                finish();
                break;
            // Reached when the success popup closes. Whatever its result, the caller is told a
            // customer was created and this screen closes.
            case RESULT_CUSTOMER_CREATED:
                setResult(RESULT_CUSTOMER_CREATED);
                finish();
                break;
            case NavigationRequest.REQUEST_LOGIN:
                // Any result other than OK from REQUEST_LOGIN closes this screen as well.
                if (resultCode != RESULT_OK)
                    finish();
                break;
            case NavigationRequest.REQUEST_PLAY_STORE:
                // Try again to load properties
                loadProperties(true);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it Android reports the receiver as
        // leaked when the activity is destroyed.
        unregisterReceiver(exitReceiver);
    }

    @Override
    public void onClick(View view) {
        // The phone button and its twin in the tooltip overlay show the same tooltip. messageName
        // toggles, so a second tap hides it.
        if (btnPhone.getId() == view.getId() || btnPhoneTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnPhone");
            messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
        } else if (lytCouponApply.getId() == view.getId() || lytCouponApplyTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnCoupn");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
        } else if (lytCouponValid.getId() == view.getId() || lytCouponValidTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnCoupon 2");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_valid, R.string.register_validation_text_coupon_valid);
        } else if (lytTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "lyttTool");
            btnPhoneTooltip.setClickable(true);
            lytCouponApplyTooltip.setClickable(true);
            lytCouponValidTooltip.setClickable(true);
            if (mRedToolTipView != null)
                mRedToolTipView.setTag("");
            mToolTipFrameLayout.setVisibility(View.GONE);
        } else {

                // Any other registered view, in practice the two sign-up buttons, tries to submit.
                submitDetails(view);

        }
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Keeps the phone and coupon button states in step with every phone edit.
        validate();
    }

    /**
     * Sets button drawables and listeners from field contents. An empty phone shows the disabled
     * drawable and any text shows the enabled one.
     */
    private void validate() {
        boolean validate = true;
        if (txtPhone.getText().length() > 0) {
            btnPhone.setBackgroundResource(R.drawable.select_cab_right_en);
            btnPhoneTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnPhone.setBackgroundResource(R.drawable.popup_btn_right);
            btnPhoneTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }
        // The coupon part runs only in login mode, because only then does the screen offer a
        // coupon.
        if (FROM_LOGIN.equalsIgnoreCase(from)) {
            boolean isCouponValid;
            if (txtCouponCode.getText().length() > 0) {
                isCouponValid = true;
            } else {
                isCouponValid = false;
            }
            if (isCouponValid) {
                // A non-empty coupon makes Apply start a server check. Clearing the field makes it
                // show the coupon tooltip again.
                lytCouponApply.setOnClickListener(verifyListener);
                btnApply.setBackgroundResource(R.drawable.select_cab_right_en);
                btnApplyTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
            } else {
                lytCouponApply.setOnClickListener(RegisterStepTwoActivity.this);
                btnApply.setBackgroundResource(R.drawable.popup_btn_right);
                btnApplyTooltip.setBackgroundResource(R.drawable.popup_btn_right);
            }
            if (validate) {
                if (isCouponValid && lytCouponValid.getVisibility() != View.VISIBLE) {
                    validate = false;
                } else {
                    validate = true;
                }
            } else {
                validate = false;
            }
        }
    }

    /**
     * Any coupon edit cancels an earlier successful check: Apply shows again, the valid marker
     * hides, and the new text must be verified again.
     */
    TextWatcher promoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            lytCouponApply.setVisibility(View.VISIBLE);
            lytCouponApplyTooltip.setVisibility(View.VISIBLE);
            lytCouponValid.setVisibility(View.GONE);
            lytCouponValidTooltip.setVisibility(View.GONE);

            validate();
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning false below lets the EditText still handle the touch, so the cursor and
            // keyboard behave normally.
            if (view instanceof EditText) {
                view.setOnFocusChangeListener(focusListener);
            }

            return false;
        }
    };
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            Log.i("hasFocus ", b + "");
            // Clears the coupon error once focus leaves the field, so the red message does not
            // stay after a failed check.
            if (!b) {
                txtCouponCode.setError(null);
            }

        }
    };

    /**
     * OnCLick coupon code verify listener
     */
    View.OnClickListener verifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The coupon is read at click time, so later edits do not change the request that is
            // already sent.
            final String coupon = txtCouponCode.getText().toString();
            couponVerifyTask = new CouponVerifyTask(RegisterStepTwoActivity.this, coupon) {
                @Override
                protected void onSuccess(String s) throws Exception {
                    super.onSuccess(s);
                    Log.i(ProfileWidget.class.getName(), s + "");
                    // Success swaps the Apply area for the valid marker; promoTextWatcher swaps
                    // them back on the next edit.
                    lytCouponApply.setVisibility(View.GONE);
                    lytCouponApplyTooltip.setVisibility(View.GONE);
                    lytCouponValid.setVisibility(View.VISIBLE);
                    lytCouponValidTooltip.setVisibility(View.VISIBLE);
                    validate();

                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    e.printStackTrace();
                    String msgError = getContext().getString(R.string.unknown_api_error);
                    // Server errors show as message plus code, for example message "Expired" with
                    // code 12 gives "Expired (12)". Other failures use the generic API error
                    // string.
                    if (e instanceof ErrorCodeReturnedException) {
                        ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                        msgError = ex.getServerMessage() + " (" + ex.getErrorCode() + ")";
                    }
                    lytCouponApply.setVisibility(View.VISIBLE);
                    lytCouponApplyTooltip.setVisibility(View.VISIBLE);
                    lytCouponValid.setVisibility(View.GONE);
                    lytCouponValidTooltip.setVisibility(View.GONE);
                    validate();
                    // Focus goes back to the coupon field so the error set below is shown on it.
                    txtCouponCode.requestFocus();
                    Log.i(ProfileWidget.class.getName(), " " + msgError);
                    txtCouponCode.setError(Html.fromHtml("<font color='red'>" + msgError + "</font>"));

                }
            };
            couponVerifyTask.execute();
        }
    };

    /**
     * With an empty phone it focuses the field and shows the phone tooltip. Because messageName
     * toggles, a second empty submit hides that tooltip. Outside login mode a filled phone does
     * nothing here.
     */
    public void submitDetails(View v) {

        Log.i(TAG, "Its working " + signupButtonLeft.isClickable() + "   " + signupButtonRight.isClickable());
        Log.i(TAG, "Its working" );

            if (TextUtils.isEmpty(txtPhone.getText())) {
                txtPhone.requestFocusFromTouch();
                messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
            } else if (FROM_LOGIN.equalsIgnoreCase(from)) {
                // Name, email and password go out empty. The phone is built from the typed number
                // and the country code label, and the coupon is sent even when empty.
                profileCreate = new RegistrationTask(this, "", SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString()), "", "", txtCouponCode.getText().toString());
                profileCreate.execute();
            }

    }

    private void verifyUserIdentity(String mobileNumber) {
        confirmBeforeSendingSMS();
    }

    /**
     * Starts the SmsProcessor service for the given mobile number.
     */
    private void initiateSmsSendingProcess(String mobileNumber) {
        // The service reads the request_code and mobile_number extras, and the number is built the
        // same way as in submitDetails.
        Intent serviceIntent = new Intent(this, SmsProcessor.class);
        serviceIntent.putExtra("request_code", 2);
        serviceIntent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(mobileNumber, countryCode.getText().toString()));
        startService(serviceIntent);
    }

    private void confirmBeforeSendingSMS() {

        Intent askForConfirmation = new Intent(this, PopupPhoneValidation.class);
        // The popup's result comes back under CONFIRM_SMS_SENDING, which onActivityResult ignores.
        startActivityForResult(askForConfirmation, CONFIRM_SMS_SENDING);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Loads the app properties and asks for a payment type reload on success.
     */
    public void loadProperties(boolean showDialog) {
        // On success it broadcasts a payment-type reload; on failure it shows a toast. showDialog
        // is passed straight to the task.
        new LoadPropertiesTask(this, new LoadPropertiesTask.OnLoadPropertiesSuccess() {
            @Override
            public void onSuccess() {
                Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
                sendBroadcast(broadcastIntentReloadPaymentType);
            }
        }, new LoadPropertiesTask.OnLoadPropertiesError() {
            @Override
            public void onError(Exception e) {
                String errorMessage;

                // A host lookup failure is shown as the network error text.
                if (e instanceof UnknownHostException)
                    errorMessage = getString(R.string.error_network);
                else if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    String error = ex.getServerMessage();
                    int code = ex.getErrorCode();

                    // A null or blank server message falls back to the retry text. For example, no
                    // message with code 500 becomes "<retry text> [500]".
                    if (error == null || error.trim().length() == 0)
                        error = getString(R.string.loading_retry);

                    errorMessage = error + " [" + code + "]";
                } else {
                    errorMessage = getString(R.string.loading_retry);
                }

                Toast.makeText(RegisterStepTwoActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }, showDialog) {
            @Override
            protected void onSuccess(JSONObject response) throws Exception {
                super.onSuccess(response);
                // The null check is needed because this method can also run from the Play Store
                // return before any registration was started.
                if (profileCreate != null)
                    profileCreate.onCloseDialog();
            }
        }.execute();
    }

    /**
     * RoboAsyncTask runs call() off the UI thread and onSuccess and onException on it, so views
     * and popups are touched only in those callbacks. Its injected fields are filled when it is
     * constructed.
     */
    private class RegistrationTask extends RoboAsyncTask<JSONObject> {

        private String email;

        private String name;

        private String password;

        private String phone;

        private String couponCode;

        /**
         * Injected client that performs the registration request.
         */
        @Inject
        private ApiConnector.CustomerRegistrar registrar;

        @Inject
        private LoginPreferences prefs;

        @Inject
        private PushRegistrar pushRegistrar;

        /**
         * Shown when the task is created and stays open through success until loadProperties
         * closes it; onException closes it itself.
         */
        private ProgressDialog progressDialog;

        public RegistrationTask(Context context, String name, String phone, String email, String password, String couponCode) {
            super(context);
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.password = password;
            this.couponCode = couponCode;
            // Shows the dialog at construction, before execute, with a bare ProgressBar as its
            // whole content.
            progressDialog = ProgressDialogFactory.show(getContext(), null, null);
            progressDialog.setContentView(new ProgressBar(context));
        }

        @Override
        public JSONObject call() throws Exception {

            // Collects device identity, OS release, language, country, and manufacturer with
            // model; all are sent with the registration.
            String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String myVersion = Build.VERSION.RELEASE;
            String language = getContext().getResources().getConfiguration().locale.getLanguage();
            String locale = getContext().getResources().getConfiguration().locale.getCountry();
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            // Upper-casing means a typed "abc1" is sent as "ABC1". The null guard skips this for a
            // null code.
            if (couponCode != null) {
                couponCode=couponCode.toUpperCase();
            }
            // Provider and token come from the activity's intent, which start() fills, and not
            // from this task's fields.
            return registrar.register(getIntent().getStringExtra(PROVIDER), getIntent().getStringExtra(OAUTH_TOKEN),android_id, myVersion, language,locale, deviceName,name, phone, email, password,couponCode);
        }

        @Override
        protected void onSuccess(JSONObject response) throws Exception {


            RegistrationResponseJsonParser parserObj  = new RegistrationResponseJsonParser();
            // The parsed token and id below become the logged-in account.
            RegistrationResponse resgister = parserObj.parse(response);

            // Marks the menu for refresh, stores the typed local number rather than the
            // international form, and clears the first-login flag.
            preferencesStorage.setMenuRefresh(true);
            preferencesStorage.storePhoneNumber(txtPhone.getText().toString());
            preferencesStorage.setFirstLoginInApp(false);


            prefs.setAccount(resgister.getToken(),resgister.getId());
            // Push registration comes after setAccount, so it runs with the new account already
            // stored.
            pushRegistrar.register();

            Intent i = new Intent(RegisterStepTwoActivity.this, GenericPopup.class);
            i.putExtra("btn_yes", true);
            i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
            i.putExtra("btn_no", false);
            i.putExtra("title", getBaseContext().getString(R.string.profile_success));
            i.putExtra("mess", getBaseContext().getString(R.string.profile_create));
            i.putExtra("is_cancel", false);
            // Starting for a result routes the popup's close through the RESULT_CUSTOMER_CREATED
            // case, which closes this screen.
            startActivityForResult(i,RESULT_CUSTOMER_CREATED);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

            // The result is set now, so the caller sees it however this screen ends.
            setResult(RESULT_CUSTOMER_CREATED);

            Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
            getContext().sendBroadcast(broadcastIntent);
            MixPanel.register(RegisterStepTwoActivity.this,preferencesStorage.getEmailID(), preferencesStorage.getEmailID(),preferencesStorage.getName(),preferencesStorage.getPhoneNumber());
            // Reloads without its own dialog. Its success handler closes this task's progress
            // dialog.
            loadProperties(false);

        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Server errors show a popup with the server message and code, formatted like "message
            // (code)". Other exceptions go to the superclass handling.
            if (e instanceof ErrorCodeReturnedException) {
                ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                Intent i = new Intent(RegisterStepTwoActivity.this, GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", getBaseContext().getString(R.string.register_error_title));
                i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                i.putExtra("is_cancel", false);
                startActivity(i);


            } else {
                super.onException(e);
            }
            // The dialog closes on every failure path, because only a successful property load
            // closes it otherwise.
            onCloseDialog();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Adds nothing; the dialog is closed in onException or by loadProperties, not here.
            super.onFinally();
        }

        public void onCloseDialog() {
            // The guard makes repeated calls harmless, for example from both onException and a
            // later property load.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Header button 3 resumes the help tour at the step held in the tooltip tag, and a blank or
     * absent tag starts at step 1. After step 5 the tag is "6", so the next press takes the last
     * branch, hides the overlay and resets the tag to "1". A tag set by messageName holds a view
     * id, which also falls to that branch.
     */
    public HeaderWidget.HeaderTextClickedListener clickHelpListener = new HeaderWidget.HeaderTextClickedListener() {
        @Override
        public void onClicked(int id) {
            if (id == 3) {
                int view = 1;
                // The trim check avoids parsing the blank tag that the lytTooltip branch of
                // onClick sets.
                if (mRedToolTipView != null && mRedToolTipView.getTag() != null && mRedToolTipView.getTag().toString().trim().length() > 0) {
                    view = Integer.parseInt(mRedToolTipView.getTag().toString());
                }

                if (view == 1) {
                    messageFromHelp(R.id.tooltip_name, view, R.string.register_validation_title_name, R.string.register_validation_text_name);
                } else if (view == 2) {
                    messageFromHelp(R.id.tooltip_phone, view, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                } else if (view == 3) {
                    messageFromHelp(R.id.tooltip_email, view, R.string.register_validation_title_email, R.string.register_validation_text_email);
                } else if (view == 4) {
                    messageFromHelp(R.id.tooltip_password, view, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (view == 5) {
                    messageFromHelp(R.id.tooltip_coupon_code, view, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else {
                    // Ends the tour. The tag goes back to "1" and the tooltip buttons are
                    // re-enabled.
                    mToolTipFrameLayout.setVisibility(View.GONE);
                    if (mRedToolTipView != null) {
                        mRedToolTipView.remove();
                        mRedToolTipView.setTag(String.valueOf(1));

                    }
                    btnPhoneTooltip.setClickable(true);
                    lytCouponApplyTooltip.setClickable(true);
                    lytCouponValidTooltip.setClickable(true);

                }

            }
        }
    };

    /**
     * Tooltip name message; a second request for the same view hides it.
     */
    private void messageName(int id, int headerMessage, int msgMessage) {

        try {

            // Points lytTooltip back at onClick, undoing the step-advance listener that
            // messageFromHelp may have set.
            lytTooltip.setOnClickListener(this);
            ToolTip tip = new ToolTip().whitTitle(getString(headerMessage))
                    .withText(getString(msgMessage))
                    .withTextTitleColor(getResources().getColor(R.color.white))
                    .withTextColor(getResources().getColor(R.color.white))
                    .withColor(getResources().getColor(R.color.abs__background_holo_dark))
                    .withAnimationType(ToolTip.AnimationType.NONE)
                    .withShadow();

            String tag = "";
            Log.i(ProfileWidget.class.getName(), mRedToolTipView + "  " + tag + "   = " + id);

            // Any existing tooltip is removed first. If it was anchored to the same id, the
            // overlay hides and nothing new is shown, so repeated calls toggle.
            if (mRedToolTipView != null) {

                tag = (String) mRedToolTipView.getTag();

                mRedToolTipView.remove();
                mRedToolTipView = null;

                Log.i(ProfileWidget.class.getName(), "  " + tag + "   = " + id);

                if (tag != null && tag.equalsIgnoreCase(String.valueOf(id))) {
                    mToolTipFrameLayout.setVisibility(View.GONE);

                    return;
                }
            }
            mToolTipFrameLayout.setVisibility(View.VISIBLE);
            // Anchors the tooltip to the view with the given id. The tag records that id for the
            // toggle check above.
            mRedToolTipView = mToolTipFrameLayout.showToolTipForView(tip, findViewById(id));
            mRedToolTipView.setTag(String.valueOf(id));

            // Tapping the overlay or the tooltip itself dismisses it and clears the reference, so
            // the next call shows a fresh one.
            mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mToolTipFrameLayout.setVisibility(View.GONE);
                    if (mRedToolTipView != null) {
                        mRedToolTipView.remove();
                        mRedToolTipView = null;
                    }

                }
            });
            mRedToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    if (mRedToolTipView != null) {
                        mRedToolTipView.remove();
                        mRedToolTipView = null;

                    }
                    mToolTipFrameLayout.setVisibility(View.GONE);

                }
            });


        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Call Help on every step
     */
    private void messageFromHelp(final int id, final int view, int headerMessage, int msgMessage) {

        ToolTip tip = new ToolTip().whitTitle(getString(headerMessage))
                .withText(getString(msgMessage))
                .withTextTitleColor(getResources().getColor(R.color.white))
                .withTextColor(getResources().getColor(R.color.white))
                .withColor(getResources().getColor(R.color.abs__background_holo_dark))
                .withAnimationType(ToolTip.AnimationType.NONE)
                .withShadow();

        if (mRedToolTipView != null)
            mRedToolTipView.remove();

        mToolTipFrameLayout.setVisibility(View.VISIBLE);
        mRedToolTipView = mToolTipFrameLayout.showToolTipForView(tip, findViewById(id));
        // Storing view + 1 lets clickHelpListener resume after this step; showing step 2 leaves
        // the tag "3".
        mRedToolTipView.setTag(String.valueOf(view + 1));


        mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mRedToolTipView.remove();
                if (view == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                } else if (view == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);

                } else if (view == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (view == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (view == 5) {
                    mToolTipFrameLayout.setVisibility(View.GONE);
                }
            }
        });
        mRedToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                mRedToolTipView.remove();
                if (view == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                } else if (view == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);

                } else if (view == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (view == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (view == 5) {
                    mToolTipFrameLayout.setVisibility(View.GONE);
                }

            }
        });

        // lytTooltip is taken over for advancing; messageName and the onClick reset give it back
        // to the activity.
        lytTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRedToolTipView.remove();
                if (view == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                } else if (view == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);

                } else if (view == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (view == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (view == 5) {
                    mToolTipFrameLayout.setVisibility(View.GONE);
                }

            }
        });

        // The tooltip buttons stay disabled during the tour so messageName cannot interleave;
        // closing the overlay or finishing the tour re-enables them.
        btnPhoneTooltip.setClickable(false);

        lytCouponApplyTooltip.setClickable(false);

        lytCouponValidTooltip.setClickable(false);
    }

    private void setEmail() {
        try {
            // Looks for an account whose name is an e-mail address; the match is not used yet
            Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
            // Any exception while reading accounts is printed and dropped.
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (gmailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills the phone field from the SIM's line number when the device reports one. A null
     * number leaves the field empty, and any exception is printed and dropped.
     */
    private void setPhoneNumber() {
        try {
            // Get mobile number automatically if user inserted SIM Card

            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if (mPhoneNumber != null && mPhoneNumber.startsWith("51")) { // strip the country prefix
                // Drops the first two characters, so "51987654321" becomes "987654321".
                mPhoneNumber = mPhoneNumber.substring(2, mPhoneNumber.length());
            }
            // This fires afterTextChanged, so validate updates the phone button for the prefilled
            // value.
            txtPhone.setText(mPhoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * RoboBroadcastReceiver delivers the broadcast to handleReceive; here it only closes this
     * activity.
     */
    private class ExitReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(ExitReceiver.class.getName(), " handleReceiver");
            finish();
        }

    }
}
