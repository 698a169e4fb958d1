/*
 * Runs the sign-up screen in one of two forms: a full form (name, phone, email, password, optional
 * coupon), or a reduced form after a Facebook login in which only the phone and coupon rows stay
 * visible. The Facebook button's visibility is the shared mode flag: VISIBLE means the full form
 * and INVISIBLE means the reduced one, and onBackPressed, submitDetails, messageFromHelp and the
 * header help listener all branch on it. Every edit reruns validate(), which recolors each field's
 * indicator button and swaps the coupon listener. Indicator taps and header help show tooltips
 * through one shared ToolTipView whose tag carries state. Submitting starts a RegistrationTask
 * that calls the registrar off the main thread, stores the account, shows a success popup and
 * reloads properties, which closes the task's progress dialog; an EXIT_APP broadcast, registered
 * in onCreate and unregistered in onDestroy, closes the screen.
 */
package pe.alvavex.ommm.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.inject.Inject;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import pe.alvavex.ommm.util.UUtil;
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
 * The layout supplies each field row twice, a plain row and a tooltip twin, so most views below
 * come in pairs that must be kept in the same state. The activity itself is the click listener for
 * the indicator and sign-up buttons, and the text watcher for name, phone, email and password.
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String TAG = "ProfileActivity";

    public static final String VALIDATE = "validate";

    public static final String FROM = "from";

    /**
     * Extra read by onBackPressed: when it equals FROM_LOGIN_WITH_FACEBOOK, back from the reduced
     * form closes the screen instead of returning to the full form.
     */
    public static final String FROM_NAVIGATE = "from_navigate";

    /**
     * OAUTH_TOKEN, PROVIDER, EXTRA_NAME and EXTRA_EMAIL are read in onCreate only when the
     * provider is "facebook" (any case), to open straight into the reduced form.
     */
    public static final String OAUTH_TOKEN = "oauth_token";

    public static final String PROVIDER = "provider";

    public static final String FROM_LOGIN = "from_login";

    public static final String FROM_LOGIN_WITH_FACEBOOK = "from_login_with_facebook";

    public static final String EXTRA_IS_BACK = "is_back";

    public static final String EXTRA_NAME = "name";

    public static final String EXTRA_EMAIL = "email";

    public static final int GENERIC_POPUP_CLOSE = 921;

    public static final int PROFILE_POPUP_CLOSE = 921;

    /**
     * Used both as the result expected back from WAIT_FOR_SMS_ACTIVITY and as a request code that
     * onActivityResult answers by finishing.
     */
    public static final int RESULT_CUSTOMER_UPDATED = 922;

    /**
     * Request code of the success popup started by RegistrationTask, and the result handed back to
     * the caller of start(); when that popup returns, the result is set again and the screen
     * finishes.
     */
    public static final int RESULT_CUSTOMER_CREATED = 923;

    /**
     * Serves twice: RegistrationTask.onException compares the server error code with it, and it is
     * the request code of the resulting error popup, whose return finishes the screen.
     */
    public static final int RESULT_TOKEN_IS_WRONG = 1407;

    /**
     * Inclusive minimum used by validate() and submitDetails(): a 7-character password fails and
     * an 8-character one passes.
     */
    private static final int PASSWORD_MIN_CHARACTER = 8;

    private static final int CALLBACK_PROFILE = 1;

    /**
     * Initialized in onCreate with clickHelpListener, which reacts only to header index 3.
     */
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregistering fails or the receiver leaks.
     */
    private ExitReceiver exitReceiver;

    private boolean validate;

    /**
     * The Apply pair is shown while a coupon is unverified and the Valid pair after
     * CouponVerifyTask succeeds; validate() treats a visible lytCouponValid as "coupon verified".
     */
    RelativeLayout lytCouponApply, lytCouponApplyTooltip, lytCouponValid, lytCouponValidTooltip;

    String phoneCountryCode = "";

    /**
     * Holds the country prefix; its text goes with the typed phone into
     * SmsProcessor.getInternationalPhoneNumber.
     */
    TextView countryCode;

    /**
     * Besides starting the Facebook login, its visibility is the mode flag for the whole screen:
     * viewFacebook sets it INVISIBLE (reduced form) and viewFull sets it VISIBLE (full form).
     */
    @InjectView(R.id.btn_facebook)
    private Button btnFacebook;

    TextView signUp;

    /**
     * Neither sign-up button matches an indicator id in onClick, so their clicks fall through to
     * submitDetails.
     */
    RelativeLayout signupButtonLeft, signupButtonRight;

    /**
     * Each row below has a tooltip twin; viewFacebook hides the name, email and password rows with
     * their twins, and viewFull shows them again.
     */
    @InjectView(R.id.lyt_name)
    private LinearLayout lytName;

    @InjectView(R.id.lyt_name_tooltip)
    private LinearLayout lytNameTooltip;

    @InjectView(R.id.lyt_phone)
    private LinearLayout lytPhone;

    @InjectView(R.id.lyt_phone_tooltip)
    private LinearLayout lytPhoneTooltip;

    @InjectView(R.id.lyt_email)
    private LinearLayout lytEmail;

    @InjectView(R.id.lyt_email_tooltip)
    private LinearLayout lytEmailTooltip;

    @InjectView(R.id.lyt_password)
    private LinearLayout lytPassword;

    @InjectView(R.id.lyt_password_tooltip)
    private LinearLayout lytPasswordTooltip;

    @InjectView(R.id.lyt_promo_code)
    private LinearLayout lytPromoCode;

    @InjectView(R.id.lyt_promo_code_tooltip)
    private LinearLayout lytPromoCodeTooltip;


    private EditText txtName, txtPhone, txtEmail, txtPassword, txtCouponCode;

    private LinearLayout lytData;

    /**
     * The most recent registration task; loadProperties closes its progress dialog once properties
     * load.
     */
    private RegistrationTask profileCreate;

    private RelativeLayout termnConditions;

    /**
     * Normally routed to onClick, whose branch re-enables the tooltip indicators; messageFromHelp
     * replaces this listener during the help tour, and messageName puts it back.
     */
    RelativeLayout lytTooltip;

    /**
     * Empty until a Facebook login or Facebook extras fill them; only the reduced-form submit
     * sends them to the registrar.
     */
    private String oAuthToken, provider;

    /**
     * Request code for PopupPhoneValidation; onActivityResult deliberately does nothing with its
     * result.
     */
    private static final int CONFIRM_SMS_SENDING = 78;

    public static final int WAIT_FOR_SMS_ACTIVITY = 12;

    private View btnName, btnPhone, btnEmail, btnPassword, btnApply, btnNameTooltip, btnPhoneTooltip, btnEmailTooltip, btnPasswordTooltip, btnApplyTooltip, btnTermnConditions;

    /**
     * Overlay hosting the single tooltip held in mRedToolTipView; hiding it is how every tooltip
     * path closes.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;

    /**
     * Written by RegistrationTask.onSuccess with the new account's email, name and phone.
     */
    @Inject
    private PreferencesStorage preferencesStorage;

    /**
     * Launches the screen for result with REQUEST_PROFILE_CREATED, so the caller later receives
     * RESULT_CUSTOMER_CREATED. Passing provider "facebook" makes onCreate open the reduced form
     * prefilled with name and email.
     */
    public static void start(Activity activity, String provider, String oauthToken, String name, String email, String from) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra(EXTRA_IS_BACK, true);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(OAUTH_TOKEN, oauthToken);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(FROM_NAVIGATE, from);
        activity.startActivityForResult(intent, NavigationRequest.REQUEST_PROFILE_CREATED);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Header index 3 acts as the help button (see clickHelpListener); back goes through the
        // listener set further down.
        headerWidget.initialize(this, "single_mode", true, new ArrayList<String>(Arrays.asList(getResources().getString(R.string.profile_new))), null, clickHelpListener, 0, true, false);

        exitReceiver = new ExitReceiver();
        // Any broadcast with this action finishes the screen through ExitReceiver.
        registerReceiver(exitReceiver, new IntentFilter("pe.alvavex.ommm.EXIT_APP"));

        signupButtonLeft = (RelativeLayout) findViewById(R.id.btnSignUpLeft);

        signupButtonRight = (RelativeLayout) findViewById(R.id.btnSignUpRight);

        signUp = (TextView) findViewById(R.id.txt_sign_up);

        txtName = (EditText) findViewById(R.id.txt_name);

        txtPhone = (EditText) findViewById(R.id.txt_phone);

        txtEmail = (EditText) findViewById(R.id.txt_email);

        txtPassword = (EditText) findViewById(R.id.txt_password);

        txtCouponCode = (EditText) findViewById(R.id.txt_coupon_code);

        termnConditions = (RelativeLayout) findViewById(R.id.termn_conditions);

        lytCouponApply = (RelativeLayout) findViewById(R.id.lyt_coupon_apply);

        lytCouponApplyTooltip = (RelativeLayout) findViewById(R.id.lyt_coupon_apply_tooltip);

        lytCouponValid = (RelativeLayout) findViewById(R.id.lyt_coupon_valid);

        lytCouponValidTooltip = (RelativeLayout) findViewById(R.id.lyt_coupon_valid_tooltip);

        lytData = (LinearLayout) findViewById(R.id.lyt_data);

        btnName = findViewById(R.id.btn_name);

        btnPhone = findViewById(R.id.btn_phone);

        btnEmail = findViewById(R.id.btn_email);

        btnPassword = findViewById(R.id.btn_password);

        btnApply = findViewById(R.id.btn_apply);

        lytTooltip = (RelativeLayout) findViewById(R.id.lyt_tooltip);

        btnNameTooltip = findViewById(R.id.btn_name_tooltip);

        btnPhoneTooltip = findViewById(R.id.btn_phone_tooltip);

        btnEmailTooltip = findViewById(R.id.btn_email_tooltip);

        btnPasswordTooltip = findViewById(R.id.btn_password_tooltip);

        btnApplyTooltip = findViewById(R.id.btn_apply_tooltip);

        btnTermnConditions = findViewById(R.id.termn_conditions);


        // One listener for every indicator button; onClick matches by view id and treats any
        // unmatched view as a submit.
        btnName.setOnClickListener(this);

        btnPhone.setOnClickListener(this);

        btnEmail.setOnClickListener(this);

        btnPassword.setOnClickListener(this);

        btnNameTooltip.setOnClickListener(this);

        btnPhoneTooltip.setOnClickListener(this);

        btnEmailTooltip.setOnClickListener(this);

        btnPasswordTooltip.setOnClickListener(this);

        lytCouponValid.setOnClickListener(this);

        lytCouponValidTooltip.setOnClickListener(this);

        lytTooltip.setOnClickListener(this);


        signupButtonLeft.setOnClickListener(this);

        signupButtonRight.setOnClickListener(this);

        countryCode = (TextView) findViewById(R.id.countryCode);


        mToolTipFrameLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltip);

        // Each edit in these four fields reruns validate() so the indicator colors follow the
        // input.
        txtName.addTextChangedListener(this);

        txtPhone.addTextChangedListener(this);

        txtEmail.addTextChangedListener(this);

        txtPassword.addTextChangedListener(this);

        // The coupon field has its own watcher because any edit must first drop an earlier
        // verification before validate() runs.
        txtCouponCode.addTextChangedListener(promoTextWatcher);

        // The focus listener that clears the coupon error is attached only on the first touch.
        txtCouponCode.setOnTouchListener(touchListener);


        // Provisional: validate() below swaps this for verifyListener whenever the coupon field is
        // non-empty.
        lytCouponApply.setOnClickListener(this);

        lytCouponApplyTooltip.setOnClickListener(this);

        btnTermnConditions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RegisterActivity.this, WebContentActivity.class);
                // NO_HISTORY keeps the terms page off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

            }

        });

        // Styles a plain Button with the Facebook SDK's login-button resources instead of using
        // the SDK's own widget.
        btnFacebook.setGravity(Gravity.CENTER);
        btnFacebook.setTextColor(getResources().getColor(com.facebook.android.R.color.com_facebook_loginview_text_color));
        btnFacebook.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.facebook.android.R.dimen.com_facebook_loginview_text_size));
        btnFacebook.setTypeface(Typeface.DEFAULT_BOLD);
        btnFacebook.setBackgroundResource(com.facebook.android.R.drawable.com_facebook_button_blue);
        btnFacebook.setCompoundDrawablesWithIntrinsicBounds(com.facebook.android.R.drawable.com_facebook_inverse_icon, 0, 0, 0);
        btnFacebook.setCompoundDrawablePadding(getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_compound_drawable_padding));
        btnFacebook.setPadding(getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_left), getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_top), getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_right),
                getResources().getDimensionPixelSize(com.facebook.android.R.dimen.com_facebook_loginview_padding_bottom));

        // Runs once for the empty form; setEmail and setPhoneNumber then call setText, which fires
        // the watchers added above and reruns validate() with the prefilled values.
        validate();

        setEmail();

        setPhoneNumber();

        btnFacebook.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i(LoginActivity.class.getName(), " onclick facebook custom");

                openFacebookSession();
            }
        });

        // Header back shares onBackPressed, so both back paths honor the same mode rules.
        headerWidget.setOnHeaderBackListener(new HeaderWidget.HeaderBackListener() {

            @Override
            public void onBack() {
                Log.i("back ", "header");
                onBackPressed();
            }
        });


        provider = getIntent().getStringExtra(RegisterActivity.PROVIDER);

        // equalsIgnoreCase means "Facebook" or "FACEBOOK" also opens the reduced form; a missing
        // provider keeps the full form.
        if (provider != null && provider.equalsIgnoreCase("facebook")) {
            String nameFromFacebook = getIntent().getStringExtra(RegisterActivity.EXTRA_NAME);
            String emailFromFacebook = getIntent().getStringExtra(RegisterActivity.EXTRA_EMAIL);
            oAuthToken = getIntent().getStringExtra(OAUTH_TOKEN);
            viewFacebook(nameFromFacebook, emailFromFacebook);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * In the full form (Facebook button visible) back closes with a slide-out. In the reduced form
     * it closes only when opened from the Facebook login; otherwise it returns to the full form,
     * keeping the Facebook-filled name and email in their fields.
     */
    @Override
    public void onBackPressed() {
        if (btnFacebook.getVisibility() == View.VISIBLE) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            String from = getIntent().getStringExtra(FROM_NAVIGATE);
            if (FROM_LOGIN_WITH_FACEBOOK.equalsIgnoreCase(from)) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            } else {
                viewFull();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("ProfileActivity: onActivityResult: ", "Request Code: " + requestCode + ", Result Code: " + resultCode);

        if (requestCode == CONFIRM_SMS_SENDING) {
            // ignored here
        } else if (requestCode == WAIT_FOR_SMS_ACTIVITY) {
            // Only a RESULT_CUSTOMER_UPDATED from the SMS wait screen is passed on to the caller;
            // other results leave this screen open.
            if (resultCode == RESULT_CUSTOMER_UPDATED) {
                setResult(RESULT_CUSTOMER_UPDATED);
                finish();
            }
        } else if (requestCode == RESULT_CUSTOMER_UPDATED) {
            // Closes regardless of the result code.
            finish();
        } else if (requestCode == RESULT_CUSTOMER_CREATED) {
            // The success popup has returned; the result is set again before finishing so the
            // caller reliably sees the created customer.
            setResult(RESULT_CUSTOMER_CREATED);
            finish();
        } else if (requestCode == NavigationRequest.REQUEST_LOGIN) {
            // REQUEST_LOGIN closes the screen unless it returned RESULT_OK.
            if (resultCode == RESULT_OK) {

            } else {
                finish();
            }

        } else if (requestCode == NavigationRequest.REQUEST_PLAY_STORE) {
            // After REQUEST_PLAY_STORE the properties are reloaded with a progress bar.
            loadProperties(true);
        } else if (requestCode == 64206) {
            // Forwards the result to the session that openActiveSession made active, so its
            // openForRead can finish and the status callback in openFacebookSession runs.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode == RESULT_TOKEN_IS_WRONG) {
            // The wrong-token error popup has been closed, so the screen closes too.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(exitReceiver);
    }

    @Override
    public void onClick(final View view) {

        // Each indicator has a plain and a tooltip-layout twin, and both open the same tooltip;
        // messageName closes it instead when the same id is tapped twice.
        if (btnName.getId() == view.getId() || btnNameTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnName");
            messageName(R.id.tooltip_name, R.string.register_validation_title_name, R.string.register_validation_text_name);
        } else if (btnPhone.getId() == view.getId() || btnPhoneTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnPhone");
            messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
        } else if (btnEmail.getId() == view.getId() || btnEmailTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnEmail");
            messageName(R.id.tooltip_email, R.string.register_validation_title_email, R.string.register_validation_text_email);
        } else if (btnPassword.getId() == view.getId() || btnPasswordTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnPassword");
            messageName(R.id.tooltip_password, R.string.register_validation_title_password, R.string.register_validation_text_password);
        } else if (lytCouponApply.getId() == view.getId() || lytCouponApplyTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnCoupn");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
        } else if (lytCouponValid.getId() == view.getId() || lytCouponValidTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "btnCoupon 2");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_valid, R.string.register_validation_text_coupon_valid);
        } else if (lytTooltip.getId() == view.getId()) {
            Log.i("Onclick ", "lyttTool");
            btnNameTooltip.setClickable(true);
            btnPhoneTooltip.setClickable(true);
            btnEmailTooltip.setClickable(true);
            btnPasswordTooltip.setClickable(true);
            lytCouponApplyTooltip.setClickable(true);
            lytCouponValidTooltip.setClickable(true);
            if (mRedToolTipView != null) {
                mRedToolTipView.setTag("");
            }

            mToolTipFrameLayout.setVisibility(View.GONE);
        } else {
            // Any view not matched above, in practice the two sign-up buttons, submits the form.
            submitDetails(view);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Fires for name, phone, email and password; the coupon field uses promoTextWatcher.
        validate();
    }

    /**
     * Recolors each indicator pair: select_cab_right_en when the field passes and popup_btn_right
     * when it fails. Email and name are judged by UUtil, phone by length and password by
     * PASSWORD_MIN_CHARACTER. It also picks the coupon apply listener.
     */
    private void validate() {
        boolean validate = true;

        if (UUtil.isValidEmailId(txtEmail.getText().toString())) {
            btnEmail.setBackgroundResource(R.drawable.select_cab_right_en);
            btnEmailTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnEmail.setBackgroundResource(R.drawable.popup_btn_right);
            btnEmailTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }

        if (UUtil.validateName(txtName.getText().toString())) {
            btnName.setBackgroundResource(R.drawable.select_cab_right_en);
            btnNameTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnName.setBackgroundResource(R.drawable.popup_btn_right);
            btnNameTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }

        // Length only: "12345" fails and "123456" passes; digits and format are not checked here.
        if (txtPhone.getText().length() > 5) {
            btnPhone.setBackgroundResource(R.drawable.select_cab_right_en);
            btnPhoneTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnPhone.setBackgroundResource(R.drawable.popup_btn_right);
            btnPhoneTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }

        if (txtPassword.getText().length() >= PASSWORD_MIN_CHARACTER) {
            btnPassword.setBackgroundResource(R.drawable.select_cab_right_en);
            btnPasswordTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnPassword.setBackgroundResource(R.drawable.popup_btn_right);
            btnPasswordTooltip.setBackgroundResource(R.drawable.popup_btn_right);

        }

        // Only checks that some coupon text exists; verification happens in verifyListener.
        final boolean isCouponValid = txtCouponCode.getText().length() > 0;

        if (isCouponValid) {
            // With text, a tap on the apply row verifies the coupon; with no text, the tap falls
            // back to onClick and shows the coupon tooltip.
            lytCouponApply.setOnClickListener(verifyListener);
            btnApply.setBackgroundResource(R.drawable.select_cab_right_en);
            btnApplyTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            lytCouponApply.setOnClickListener(this);
            btnApply.setBackgroundResource(R.drawable.popup_btn_right);
            btnApplyTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }

        // True only when all four fields pass and the coupon is either empty or already verified;
        // for example, a filled form with an unverified coupon yields false.
        if (validate) {
            if (!isCouponValid || lytCouponValid.getVisibility() == View.VISIBLE) {
                validate = true;
            } else {
                validate = false;
            }
        } else {
            validate = false;
        }

    }

    /**
     * Any edit, even retyping the same code, returns the row to the unverified Apply state.
     * validate() must run after the visibility change because it reads lytCouponValid's
     * visibility.
     */
    TextWatcher promoTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            lytCouponApply.setVisibility(View.VISIBLE);
            lytCouponApplyTooltip.setVisibility(View.VISIBLE);
            lytCouponValid.setVisibility(View.GONE);
            lytCouponValidTooltip.setVisibility(View.GONE);
            validate();

        }
    };

    /**
     * Holds the most recent coupon verification task started by verifyListener.
     */
    CouponVerifyTask couponVerifyTask;

    /**
     * Returning false leaves normal touch handling (cursor, keyboard) intact; the listener only
     * installs focusListener on the touched EditText.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (v instanceof EditText) {
                v.setOnFocusChangeListener(focusListener);
            }
            return false;
        }
    };

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            Log.i("hasFocus ", hasFocus + "");
            // Leaving the coupon field clears the error set by a failed verification.
            if (!hasFocus) {
                txtCouponCode.setError(null);
            }
        }
    };

    /**
     * Verifies the coupon text as it is at tap time. On success the Valid pair replaces the Apply
     * pair; on failure the Apply pair returns and the field gets an error.
     */
    View.OnClickListener verifyListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            final String coupon = txtCouponCode.getText().toString();

            couponVerifyTask = new CouponVerifyTask(RegisterActivity.this, coupon) {
                @Override
                protected void onSuccess(final String msg) throws Exception {
                    super.onSuccess(msg);
                    Log.i(ProfileWidget.class.getName(), msg + "");
                    lytCouponApply.setVisibility(View.GONE);
                    lytCouponApplyTooltip.setVisibility(View.GONE);
                    lytCouponValid.setVisibility(View.VISIBLE);
                    lytCouponValidTooltip.setVisibility(View.VISIBLE);
                    validate();
                }

                @Override
                protected void onException(final Exception e) throws RuntimeException {
                    e.printStackTrace();

                    // Fallback text for errors other than ErrorCodeReturnedException; server
                    // errors read "message (code)", e.g. "Expired (5)".
                    String msgError = getContext().getString(R.string.unknown_api_error);
                    if (e instanceof ErrorCodeReturnedException) {
                        final ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

                        msgError = ex.getServerMessage() + " (" + ex.getErrorCode() + ")";

                    }
                    lytCouponApply.setVisibility(View.VISIBLE);
                    lytCouponApplyTooltip.setVisibility(View.VISIBLE);
                    lytCouponValid.setVisibility(View.GONE);
                    lytCouponValidTooltip.setVisibility(View.GONE);
                    validate();
                    // Focus is requested before setError so the error bubble appears on the coupon
                    // field.
                    txtCouponCode.requestFocus();
                    Log.i(ProfileWidget.class.getName(), " " + msgError);
                    txtCouponCode.setError(Html.fromHtml("<font color='red'>" + msgError + "</font>"));

                }

            };
            couponVerifyTask.execute();

        }

    };


    /**
     * The full form checks name, phone, email and password in that order; only the first failure
     * focuses its field and shows its tooltip. A valid full form is sent with empty provider and
     * token. The reduced form checks only the phone and sends provider, oAuthToken and the
     * Facebook-filled name and email. The coupon is sent as typed, verified or not.
     */
    public void submitDetails(View view) {

        if (btnFacebook.getVisibility() == View.VISIBLE) {
            if (!UUtil.validateName(txtName.getText().toString())) {
                txtName.requestFocusFromTouch();
                messageName(R.id.tooltip_name, R.string.register_validation_title_name, R.string.register_validation_text_name);
            } else if (txtPhone.getText().length() <= 5) {
                txtPhone.requestFocusFromTouch();
                messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
            } else if (!UUtil.isValidEmailId(txtEmail.getText().toString())) {
                txtEmail.requestFocusFromTouch();
                messageName(R.id.tooltip_email, R.string.register_validation_title_email, R.string.register_validation_text_email);
            } else if (txtPassword.getText().length() < PASSWORD_MIN_CHARACTER) {
                txtPassword.requestFocusFromTouch();
                messageName(R.id.tooltip_password, R.string.register_validation_title_password, R.string.register_validation_text_password);
            } else {
                // Combines the typed number with the country code shown in countryCode.
                String phone = SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString());
                String provider = "";
                String token = "";
                profileCreate = new RegistrationTask(RegisterActivity.this, provider, token, txtName.getText().toString(), phone, txtEmail.getText().toString(), txtPassword.getText().toString(),
                        txtCouponCode.getText().toString());
                profileCreate.execute();
            }

        } else {
            if (txtPhone.getText().length() <= 5) {
                txtPhone.requestFocusFromTouch();
                messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
            } else {
                // Name and email here are the values viewFacebook wrote into the hidden fields.
                String phone = SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString());
                profileCreate = new RegistrationTask(RegisterActivity.this, provider, oAuthToken, txtName.getText().toString(), phone, txtEmail.getText().toString(), txtPassword.getText().toString(),
                        txtCouponCode.getText().toString());
                profileCreate.execute();
            }
        }
    }

    private void verifyUserIdentity(final String mobileNumber) {
        confirmBeforeSendingSMS();
    }

    /**
     * Starts the SmsProcessor service with request code 2 and the number converted to
     * international form with the current country code.
     */
    private void initiateSmsSendingProcess(final String mobileNumber) {
        final Intent serviceIntent = new Intent(this, SmsProcessor.class);
        serviceIntent.putExtra("request_code", 2);
        serviceIntent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(mobileNumber, countryCode.getText().toString()));
        startService(serviceIntent);
    }

    /**
     * Asks for confirmation in PopupPhoneValidation; the returned result is ignored in
     * onActivityResult.
     */
    private void confirmBeforeSendingSMS() {
        final Intent askForConfirmation = new Intent(this, PopupPhoneValidation.class);
        startActivityForResult(askForConfirmation, CONFIRM_SMS_SENDING);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Reloads properties and, on success, broadcasts RELOAD_PAYMENT_TYPE. After the base success
     * handling it closes profileCreate's progress dialog. Failures become a toast.
     */
    public void loadProperties(final boolean isProgressBar) {
        final LoadPropertiesTask.OnLoadPropertiesSuccess onLoadPropertiesSuccess = new LoadPropertiesTask.OnLoadPropertiesSuccess() {
            @Override
            public void onSuccess() {

                Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
                sendBroadcast(broadcastIntentReloadPaymentType);

            }
        };

        final LoadPropertiesTask.OnLoadPropertiesError onLoadPropertiesError = new LoadPropertiesTask.OnLoadPropertiesError() {
            @Override
            public void onError(final Exception e) {
                String errorMessage;
                if (e instanceof UnknownHostException) {
                    errorMessage = getString(R.string.error_network);
                } else if (e instanceof ErrorCodeReturnedException) {
                    final ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    String error = ex.getServerMessage();
                    final int code = ex.getErrorCode();

                    // An empty server message falls back to the retry text, e.g. blank message
                    // with code 3 gives "<retry text> [3]".
                    if (error == null || error.trim().length() == 0) {
                        error = getString(R.string.loading_retry);
                    }

                    errorMessage = error + " [" + code + "]";
                } else {
                    errorMessage = getString(R.string.loading_retry);
                }
                Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        new LoadPropertiesTask(this, onLoadPropertiesSuccess, onLoadPropertiesError, isProgressBar) {
            @Override
            protected void onSuccess(JSONObject response) throws Exception {
                super.onSuccess(response);

                if (profileCreate != null) {
                    profileCreate.onCloseDialog();
                }
            }
        }.execute();

    }

    /**
     * The only tooltip on screen. Its tag holds either the field view id (set by messageName) or
     * the next help step (set by messageFromHelp), and clickHelpListener parses it as an int.
     */
    private ToolTipView mRedToolTipView = null;

    /**
     * Toggles a field tooltip: tapping the indicator of the tooltip already shown closes it, while
     * tapping another replaces it. Any exception is caught and printed, so a failed tooltip leaves
     * the screen usable.
     */
    private void messageName(int id, int title, int text) {
        try {

            // Undoes the listener messageFromHelp put on lytTooltip, so the tour cannot continue
            // from a field tooltip.
            lytTooltip.setOnClickListener(this);
            final ToolTip toolTip = new ToolTip().whitTitle(getString(title)).withText(getString(text)).withTextTitleColor(getResources().getColor(R.color.white)).withTextColor(getResources().getColor(R.color.white))
                    .withColor(getResources().getColor(R.color.abs__background_holo_dark)).withAnimationType(ToolTip.AnimationType.NONE).withShadow();


            String tag = "";
            Log.i(ProfileWidget.class.getName(), mRedToolTipView + "  " + tag + "   = " + id);

            if (mRedToolTipView != null) {

                String tag1 = (String) mRedToolTipView.getTag();
                mRedToolTipView.remove();
                mRedToolTipView = null;
                Log.i(ProfileWidget.class.getName(), "  " + tag1 + "   = " + id);
                // The tag compares the stored view id, so the second tap on the same indicator
                // only closes.
                if (tag1 != null && tag1.equalsIgnoreCase(String.valueOf(id))) {
                    mToolTipFrameLayout.setVisibility(View.GONE);
                    return;
                }
            }
            mToolTipFrameLayout.setVisibility(View.VISIBLE);
            mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(id));

            // Storing the view id makes a later header help press parse it as a step outside 1 to
            // 5, so the help listener closes the tooltip and resets the tag to 1.
            mRedToolTipView.setTag(String.valueOf(id));

            // Tapping the overlay closes and forgets the tooltip, so the next help press starts at
            // step 1.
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

            // Tapping the tooltip itself behaves like tapping the overlay.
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


        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one step of the help tour. Full form steps are 1 name, 2 phone, 3 email, 4 password, 5
     * coupon; the reduced form has only 1 phone and 2 coupon. The overlay, the tooltip and
     * lytTooltip each advance to the next step, and the last step hides the overlay.
     */
    private void messageFromHelp(int id, final int validationStep, int title, int text) {

        final ToolTip toolTip = new ToolTip().whitTitle(getString(title)).withText(getString(text)).withTextTitleColor(getResources().getColor(R.color.white)).withTextColor(getResources().getColor(R.color.white))
                .withColor(getResources().getColor(R.color.abs__background_holo_dark)).withAnimationType(ToolTip.AnimationType.NONE).withShadow();

        // The previous tooltip is removed before the field is reassigned, so only one tooltip is
        // attached at a time.
        if (mRedToolTipView != null) {
            mRedToolTipView.remove();
        }
        mToolTipFrameLayout.setVisibility(View.VISIBLE);
        mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(id));

        // the tag holds the next help step
        mRedToolTipView.setTag(String.valueOf(validationStep + 1));

        mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRedToolTipView.remove();

                // Mode is read at tap time, so switching forms mid-tour changes which step
                // follows.
                if (btnFacebook.getVisibility() == View.VISIBLE) {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                    } else if (validationStep == 2) {

                        messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);


                    } else if (validationStep == 3) {

                        messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);

                    } else if (validationStep == 4) {


                        messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 5) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        // The tag is reset to 1 so the next header help press restarts the tour
                        // from the first step.
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                } else {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_coupon_code, 2, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 2) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                }


            }
        });

        // Same step progression as the overlay listener, for taps on the tooltip itself.
        mRedToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {

                mRedToolTipView.remove();

                if (btnFacebook.getVisibility() == View.VISIBLE) {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                    } else if (validationStep == 2) {

                        messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);


                    } else if (validationStep == 3) {

                        messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);

                    } else if (validationStep == 4) {


                        messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 5) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                } else {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_coupon_code, 2, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 2) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                }


            }
        });

        // Replaces the activity's listener on lytTooltip until messageName restores it, so the
        // onClick branch that re-enables indicators does not run during the tour.
        lytTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                mRedToolTipView.remove();


                if (btnFacebook.getVisibility() == View.VISIBLE) {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);

                    } else if (validationStep == 2) {

                        messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);


                    } else if (validationStep == 3) {

                        messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);

                    } else if (validationStep == 4) {


                        messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 5) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                } else {
                    if (validationStep == 1) {

                        messageFromHelp(R.id.tooltip_coupon_code, 2, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);


                    } else if (validationStep == 2) {

                        mToolTipFrameLayout.setVisibility(View.GONE);
                        mRedToolTipView.setTag(String.valueOf(1));
                    }
                }


            }
        });

        // Disables the tooltip-layout indicators during the tour; they are re-enabled by the
        // lytTooltip branch of onClick, by the end of the tour from header help, or by viewFull.
        btnNameTooltip.setClickable(false);

        btnPhoneTooltip.setClickable(false);

        btnEmailTooltip.setClickable(false);

        btnPasswordTooltip.setClickable(false);

        lytCouponApplyTooltip.setClickable(false);

        lytCouponValidTooltip.setClickable(false);


    }

    /**
     * Only header index 3 (help) is handled; the step comes from the current tooltip's tag and
     * defaults to 1 when there is no tooltip or the tag is blank.
     */
    public HeaderWidget.HeaderTextClickedListener clickHelpListener = new HeaderWidget.HeaderTextClickedListener() {

        @Override
        public void onClicked(int index) {

            if (index == 3) {

                if (btnFacebook.getVisibility() == View.VISIBLE) {
                    int step = 1;
                    if (mRedToolTipView != null && mRedToolTipView.getTag() != null && mRedToolTipView.getTag().toString().trim().length() > 0) {
                        // A tag holding a view id from messageName parses to a number outside the
                        // step range and lands in the closing branch below.
                        step = Integer.parseInt(mRedToolTipView.getTag().toString());
                    }

                    Log.i("Login sin facebook ", "step " + step);

                    if (step == 1) {
                        messageFromHelp(R.id.tooltip_name, step, R.string.register_validation_title_name, R.string.register_validation_text_name);
                    } else if (step == 2) {
                        messageFromHelp(R.id.tooltip_phone, step, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                    } else if (step == 3) {
                        messageFromHelp(R.id.tooltip_email, step, R.string.register_validation_title_email, R.string.register_validation_text_email);
                    } else if (step == 4) {
                        messageFromHelp(R.id.tooltip_password, step, R.string.register_validation_title_password, R.string.register_validation_text_password);
                    } else if (step == 5) {
                        messageFromHelp(R.id.tooltip_coupon_code, step, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                    } else {
                        mToolTipFrameLayout.setVisibility(View.GONE);
                        if (mRedToolTipView != null) {
                            mRedToolTipView.remove();
                            mRedToolTipView.setTag(String.valueOf(1));
                        }

                        btnNameTooltip.setClickable(true);

                        btnPhoneTooltip.setClickable(true);

                        btnEmailTooltip.setClickable(true);

                        btnPasswordTooltip.setClickable(true);

                        lytCouponApplyTooltip.setClickable(true);

                        lytCouponValidTooltip.setClickable(true);
                    }
                } else {
                    // The reduced form has only two help steps, phone then coupon.
                    int step = 1;
                    if (mRedToolTipView != null && mRedToolTipView.getTag() != null && mRedToolTipView.getTag().toString().trim().length() > 0) {
                        step = Integer.parseInt(mRedToolTipView.getTag().toString());
                    }

                    Log.i("Login with facebook ", "step " + step);

                    if (step == 1) {
                        messageFromHelp(R.id.tooltip_phone, step, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                    } else if (step == 2) {
                        messageFromHelp(R.id.tooltip_coupon_code, step, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                    } else {
                        mToolTipFrameLayout.setVisibility(View.GONE);
                        if (mRedToolTipView != null) {
                            mRedToolTipView.remove();
                            mRedToolTipView.setTag(String.valueOf(1));
                        }

                        btnNameTooltip.setClickable(true);

                        btnPhoneTooltip.setClickable(true);

                        btnEmailTooltip.setClickable(true);

                        btnPasswordTooltip.setClickable(true);

                        lytCouponApplyTooltip.setClickable(true);

                        lytCouponValidTooltip.setClickable(true);
                    }
                }

            }

        }
    };


    /**
     * Prefills email with the name of an account on the device that matches the email pattern;
     * with several matches the last one wins. With none, the field is set from null and shows
     * empty. Any exception is printed and the field is left as it was.
     */
    private void setEmail() {
        try {
            String gmail = null;
            Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if (gmailPattern.matcher(account.name).matches()) {
                    gmail = account.name;
                }
            }

            txtEmail.setText(gmail);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills the phone from the SIM line number when the device provides one. A leading "51" is
     * cut off, e.g. "51987654321" becomes "987654321". A null number leaves the field empty, and
     * exceptions are printed.
     */
    private void setPhoneNumber() {

        try {

            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if (mPhoneNumber != null) {
                if (mPhoneNumber.startsWith("51")) {
                    // Only the first two characters are removed, and only when they are exactly
                    // "51".
                    mPhoneNumber = mPhoneNumber.substring(2, mPhoneNumber.length());
                }
            }
            txtPhone.setText(mPhoneNumber);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens a Facebook session with the email permission. The status callback only logs any
     * exception and still issues a "me" request. When that returns a user, it stores provider and
     * token and switches to the reduced form with the user's name and email.
     */
    private void openFacebookSession() {
        openActiveSession(this, true, Arrays.asList("email"), new Session.StatusCallback() {

            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if (exception != null) {
                    Log.d("Facebook", " " + exception.getMessage());
                }

                Log.d("Facebook", "Session State: " + session.getState());

                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {

                        Log.i(LoginActivity.class.getName(), " oncompleted " + user);
                        Log.i(LoginActivity.class.getName(), " oncompleted " + response);

                        if (user != null) {
                            String token = session.getAccessToken();
                            Log.i("facebook id    ", user.getId());
                            Log.i("ProfileActivity", " username " + user.getUsername());
                            Log.i("ProfileActivity", " name " + user.getName());
                            Log.i("ProfileActivity", " fullnmae " + user.getFirstName() + " " + user.getMiddleName() + " " + user.getLastName());

                            Log.i("ProfileActivity", " Email " + user.asMap().get("email"));
                            Log.i("ProfileActivity", " friends " + user.asMap().get("user_friends"));
                            Log.i("ProfileActivity", " birthday " + user.getBirthday());
                            Log.i("ProfileActivity", " birthday " + user.asMap().get("user_birthday"));

                            // The email is missing when the user declines it; an empty string is
                            // passed, and in the reduced form only phone is checked before submit.
                            Object email = user.asMap().get("email");

                            provider = "facebook";
                            oAuthToken = token;
                            viewFacebook(user.getName(), email != null ? email.toString() : "");
                        }

                    }
                }).executeAsync();
            }
        });
    }

    /**
     * Builds a fresh session and opens it for reading when a cached token is loaded or the login
     * UI is allowed, which is always the case for the call in this file. It returns null
     * otherwise.
     */
    private static Session openActiveSession(final Activity activity, final boolean allowLoginUI, final List<String> permissions, final Session.StatusCallback callback) {
        final Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);

        final Session session = new Session.Builder(activity).build();

        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            // Made active before opening so onActivityResult can route the login result to it
            // through Session.getActiveSession().
            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }

        return null;
    }

    /**
     * Switches to the reduced form. The name and email fields are overwritten with the Facebook
     * values and their rows, the password row and the tooltip twins are hidden. The Facebook
     * button becomes INVISIBLE, which every mode check reads as reduced.
     */
    private void viewFacebook(final String nameFromFacebook, final String emailFromFacebook) {

        String name = txtName.getText().toString();
        String email = txtEmail.getText().toString();


        if (name != null && name.trim().length() <= 0) {

        }
        if (email != null && email.trim().length() <= 0) {

        }

        // These setText calls fire the text watchers, so validate() reruns with the Facebook
        // values.
        txtName.setText(nameFromFacebook);
        txtEmail.setText(emailFromFacebook);

        lytName.setVisibility(View.GONE);
        lytEmail.setVisibility(View.GONE);
        lytPassword.setVisibility(View.GONE);
        btnFacebook.setVisibility(View.INVISIBLE);

        lytNameTooltip.setVisibility(View.GONE);
        lytEmailTooltip.setVisibility(View.GONE);
        lytPasswordTooltip.setVisibility(View.GONE);

    }

    /**
     * Returns to the full form and ends any tooltip or help tour, re-enabling the tooltip
     * indicators. The name and email written by viewFacebook stay in the fields.
     */
    private void viewFull() {
        lytName.setVisibility(View.VISIBLE);
        lytEmail.setVisibility(View.VISIBLE);
        lytPassword.setVisibility(View.VISIBLE);
        btnFacebook.setVisibility(View.VISIBLE);

        lytNameTooltip.setVisibility(View.VISIBLE);
        lytEmailTooltip.setVisibility(View.VISIBLE);
        lytPasswordTooltip.setVisibility(View.VISIBLE);

        mToolTipFrameLayout.setVisibility(View.GONE);
        if (mRedToolTipView != null) {
            mRedToolTipView.remove();
            mRedToolTipView.setTag(String.valueOf(1));
        }
        btnNameTooltip.setClickable(true);

        btnPhoneTooltip.setClickable(true);

        btnEmailTooltip.setClickable(true);

        btnPasswordTooltip.setClickable(true);

        lytCouponApplyTooltip.setClickable(true);

        lytCouponValidTooltip.setClickable(true);
    }

    // Classes

    private class RegistrationTask extends RoboAsyncTask<JSONObject> {

        /**
         * Fields below are captured at construction on the main thread, so the background call()
         * never reads the views.
         */
        private String phone;

        private String name;

        private String email, password;

        /**
         * Filled by RoboGuice injection when the task is constructed with the activity's context.
         */
        @Inject
        private ApiConnector.CustomerRegistrar registrar;

        @Inject
        private PushRegistrar pushRegistrar;

        @Inject
        private LoginPreferences prefs;

        private String provider;

        private String oauthToken;

        private String couponCode;

        private ProgressDialog progressDialog;

        /**
         * Shows the progress dialog as soon as the task is built, before execute(). The dialog is
         * closed by onCloseDialog, either from onException or after properties load successfully.
         */
        public RegistrationTask(final Context context, final String provider, final String oauthToken, final String name, final String phone, final String email, final String password, final String couponCode) {
            super(context);

            this.provider = provider;
            this.oauthToken = oauthToken;
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.password = password;
            this.couponCode = couponCode;
            progressDialog = ProgressDialogFactory.show(RegisterActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(RegisterActivity.this));
        }

        @Override
        public JSONObject call() throws Exception {

            // Device details are collected on the background thread and sent with every
            // registration.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String myVersion = Build.VERSION.RELEASE;
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String locale = context.getResources().getConfiguration().locale.getCountry();
            String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

            if (couponCode != null) {
                // Upper-cased in the default locale before sending, e.g. "abc1" becomes "ABC1"; a
                // null coupon is passed unchanged.
                couponCode = couponCode.toUpperCase();
            }
            return registrar.register(provider, oauthToken, android_id, myVersion, language, locale, deviceName, name, phone, email, password, couponCode);
        }

        /**
         * Runs on the main thread after the registrar returns. It stores profile and account data,
         * registers for push, shows the success popup and then reloads properties.
         */
        @Override
        protected void onSuccess(final JSONObject response) throws Exception {
            final RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
            final RegistrationResponse resgister = parserObj.parse(response);
            preferencesStorage.setMenuRefresh(true);

            preferencesStorage.storeEmailID(email);
            preferencesStorage.storeName(name);
            // Stores the phone as typed, without the country prefix that was sent to the server.
            preferencesStorage.storePhoneNumber(txtPhone.getText() + "");
            preferencesStorage.setFirstLoginInApp(false);
            // The token and id come from the parsed registration response and identify the new
            // account.
            prefs.setAccount(resgister.getToken(), resgister.getId());
            pushRegistrar.register();

            final Intent i = new Intent(RegisterActivity.this.getApplicationContext(), GenericPopup.class);
            i.putExtra("btn_yes", true);
            i.putExtra("yes_btn_txt", RegisterActivity.this.getBaseContext().getString(R.string.refer_ok));
            i.putExtra("btn_no", false);
            i.putExtra("title", RegisterActivity.this.getBaseContext().getString(R.string.profile_success));
            i.putExtra("mess", RegisterActivity.this.getBaseContext().getString(R.string.profile_create));
            i.putExtra("is_cancel", false);
            // Started for result with RESULT_CUSTOMER_CREATED, so closing the popup finishes this
            // screen through onActivityResult.
            startActivityForResult(i, RESULT_CUSTOMER_CREATED);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

            setResult(RESULT_CUSTOMER_CREATED);

            final Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
            sendBroadcast(broadcastIntent);

            // The stored email is passed twice, followed by the name and the phone as stored
            // above.
            MixPanel.register(RegisterActivity.this, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());

            // Resolves to this task's own loadProperties below, not the activity's method.
            loadProperties(false);

        }

        /**
         * Server errors show a popup reading "message (code)"; code RESULT_TOKEN_IS_WRONG starts
         * it for result so closing it finishes the screen. Other exceptions go to the base
         * handler. The dialog is closed in every case.
         */
        @Override
        protected void onException(final Exception e) throws RuntimeException {
            if (e instanceof ErrorCodeReturnedException) {
                final ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

                final Intent i = new Intent(RegisterActivity.this.getApplicationContext(), GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", RegisterActivity.this.getBaseContext().getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", RegisterActivity.this.getBaseContext().getString(R.string.register_error_title));
                i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                i.putExtra("is_cancel", false);
                if (ex.getErrorCode() == RESULT_TOKEN_IS_WRONG) {
                    startActivityForResult(i, RESULT_TOKEN_IS_WRONG);
                } else {
                    startActivity(i);
                }

            } else {
                super.onException(e);
            }
            onCloseDialog();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }

        /**
         * Same work as the activity's loadProperties, except that the error toast uses the
         * application context.
         */
        public void loadProperties(final boolean isProgressBar) {
            final LoadPropertiesTask.OnLoadPropertiesSuccess onLoadPropertiesSuccess = new LoadPropertiesTask.OnLoadPropertiesSuccess() {
                @Override
                public void onSuccess() {
                    Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
                    sendBroadcast(broadcastIntentReloadPaymentType);
                }
            };

            final LoadPropertiesTask.OnLoadPropertiesError onLoadPropertiesError = new LoadPropertiesTask.OnLoadPropertiesError() {
                @Override
                public void onError(final Exception e) {
                    String errorMessage;
                    if (e instanceof UnknownHostException) {
                        errorMessage = getString(R.string.error_network);
                    } else if (e instanceof ErrorCodeReturnedException) {
                        final ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                        String error = ex.getServerMessage();
                        final int code = ex.getErrorCode();

                        if (error == null || error.trim().length() == 0) {
                            error = getString(R.string.loading_retry);
                        }

                        errorMessage = error + " [" + code + "]";
                    } else {
                        errorMessage = getString(R.string.loading_retry);
                    }
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            };

            new LoadPropertiesTask(RegisterActivity.this, onLoadPropertiesSuccess, onLoadPropertiesError, isProgressBar) {
                @Override
                protected void onSuccess(JSONObject response) throws Exception {
                    super.onSuccess(response);

                    // Refers to the activity's profileCreate field, which holds this task when it
                    // was started from submitDetails.
                    if (profileCreate != null) {
                        profileCreate.onCloseDialog();
                    }
                }
            }.execute();
        }

        /**
         * The null and isShowing checks make repeated calls harmless, e.g. from both onException
         * and a later properties load.
         */
        public void onCloseDialog() {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * A variant of RegistrationTask with no provider or token: it always sends empty strings for
     * both and reads the profile values back from the views on success.
     */
    private class RegistrationTask2 extends RoboAsyncTask<JSONObject> {

        private String phone;

        private String name;

        private String email, password;

        @Inject
        private ApiConnector.CustomerRegistrar registrar;

        @Inject
        private PushRegistrar pushRegistrar;

        @Inject
        private LoginPreferences prefs;

        private String couponCode;

        private ProgressDialog progressDialog;

        public RegistrationTask2(final Context context, final String name, final String phone, final String email, final String password, final String couponCode) {
            super(context);

            this.name = name;
            this.phone = phone;
            this.email = email;
            this.password = password;
            this.couponCode = couponCode;
            progressDialog = ProgressDialogFactory.show(getContext(), null, null);
            progressDialog.setContentView(new ProgressBar(context));
        }

        @Override
        public JSONObject call() throws Exception {

            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String myVersion = Build.VERSION.RELEASE;
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String locale = context.getResources().getConfiguration().locale.getCountry();
            String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

            if (couponCode != null) {
                couponCode = couponCode.toUpperCase();
            }

            return registrar.register("", "", android_id, myVersion, language, locale, deviceName, name, phone, email, password, couponCode);
        }

        @Override
        protected void onSuccess(final JSONObject response) throws Exception {
            final RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
            final RegistrationResponse resgister = parserObj.parse(response);
            preferencesStorage.setMenuRefresh(true);

            // Unlike RegistrationTask, it stores values read from the fields at success time, with
            // the email trimmed.
            preferencesStorage.storeEmailID(txtEmail.getText().toString().trim());
            preferencesStorage.storeName(txtName.getText().toString());
            preferencesStorage.storePhoneNumber(txtPhone.getText() + "");
            preferencesStorage.setFirstLoginInApp(false);
            prefs.setAccount(resgister.getToken(), resgister.getId());
            pushRegistrar.register();

            final Intent i = new Intent(RegisterActivity.this, GenericPopup.class);
            i.putExtra("btn_yes", true);
            i.putExtra("yes_btn_txt", RegisterActivity.this.getBaseContext().getString(R.string.refer_ok));
            i.putExtra("btn_no", false);
            i.putExtra("title", RegisterActivity.this.getBaseContext().getString(R.string.profile_success));
            i.putExtra("mess", RegisterActivity.this.getBaseContext().getString(R.string.profile_create));
            i.putExtra("is_cancel", false);
            startActivityForResult(i, RESULT_CUSTOMER_CREATED);
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

            setResult(RESULT_CUSTOMER_CREATED);

            final Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
            // Broadcasts through the task's context rather than the activity.
            getContext().sendBroadcast(broadcastIntent);

            MixPanel.register(RegisterActivity.this, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());

            // No inner loadProperties exists here, so this calls the activity's method, whose
            // success closes the dialog of profileCreate.
            loadProperties(false);

        }

        @Override
        protected void onException(final Exception e) throws RuntimeException {
            if (e instanceof ErrorCodeReturnedException) {
                final ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;

                final Intent i = new Intent(RegisterActivity.this, GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", RegisterActivity.this.getBaseContext().getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", RegisterActivity.this.getBaseContext().getString(R.string.register_error_title));
                i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                i.putExtra("is_cancel", false);
                // Every server error opens a plain popup; RESULT_TOKEN_IS_WRONG gets no special
                // handling here.
                startActivity(i);

            } else {
                super.onException(e);
            }
            onCloseDialog();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            super.onFinally();
        }

        public void onCloseDialog() {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Finishes the screen on any broadcast delivered to it, which onCreate limits to the EXIT_APP
     * action.
     */
    private class ExitReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(final Context context, final Intent intent) {
            Log.i(ExitReceiver.class.getName(), " handleReceiver");
            finish();
        }
    }

}
