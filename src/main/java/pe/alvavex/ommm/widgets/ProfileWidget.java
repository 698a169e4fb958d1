/*
 * A LinearLayout that inflates one customer form (name, phone, email, password, coupon) and serves
 * two modes, chosen by the "from_navigate" intent extra. When that extra is "from_login" the form
 * registers a new customer; any other value updates an existing profile. Each edit re-runs
 * validate(), which recolors every field's indicator button and its tooltip twin. Those buttons
 * open tooltips through messageName, and the header help button walks through the fields through
 * messageFromHelp, using the shown tooltip's tag as a step counter. initialize must be called with
 * the host activity before anything is submitted. submitDetails then runs either RegistrationTask
 * or a SignCustomerTask, and both finish by calling loadProperties, which closes their progress
 * dialogs.
 */
package pe.alvavex.ommm.widgets;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.inject.Inject;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Customer;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.GenericPopup;
import pe.alvavex.ommm.activities.LoginActivity;
import pe.alvavex.ommm.activities.PopupPhoneValidation;
import pe.alvavex.ommm.activities.PopupSms;
import pe.alvavex.ommm.activities.PreferencesStorage;
import pe.alvavex.ommm.activities.ProfileActivity;
import pe.alvavex.ommm.activities.WebContentActivity;
import pe.alvavex.ommm.api.AccountResponse;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.CountryCodes;
import pe.alvavex.ommm.api.CouponVerifyTask;
import pe.alvavex.ommm.api.LoadPropertiesTask;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.RegistrationResponseJsonParser;
import pe.alvavex.ommm.api.SignCustomerTask;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.ommm.util.UUtil;
import pe.alvavex.utils.ProgressDialogFactory;
import pe.alvavex.verification.SmsProcessor;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.util.RoboAsyncTask;

public class ProfileWidget extends LinearLayout implements View.OnClickListener, TextWatcher {
    private static final String TAG = "ProfileWidget";
    /**
     * Request code with which launchWaitingScreen opens PopupSms. The result comes back to the
     * parent activity, not to this view.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;
    /**
     * Request code for the PopupPhoneValidation screen started by confirmBeforeSendingSMS.
     */
    private static final int CONFIRM_SMS_SENDING = 78;
    /**
     * Loader id for GetProfile. initialize and refreshCallback both use it, so a restart replaces
     * the same loader instead of adding a second one.
     */
    private static final int CALLBACK_PROFILE = 1;
    /**
     * Request code for the success popup shown after a profile update.
     */
    public static final int PROFILE_POPUP_CLOSE = 921;
    /**
     * Result code set on the parent activity after a successful update. The parent stays open.
     */
    public static final int RESULT_CUSTOMER_UPDATED = 922;
    /**
     * Used twice after a registration: as the request code of the success popup and as the parent
     * activity's result code.
     */
    public static final int RESULT_CUSTOMER_CREATED = 923;

    /**
     * Null until initialize runs. Every path that starts an intent, a task or a loader reads it.
     */
    private Activity parentActivity;
    private PreferencesStorage preferencesStorage;
    /**
     * Kept after execute so the loadProperties callbacks can close this task's progress dialog.
     */
    private RegistrationTask profileCreate;
    /**
     * Kept for the same reason as profileCreate: loadProperties closes its dialog through
     * onCloseDialog.
     */
    SignCustomerTask profileUpdate;
    /**
     * Replaced by a new task each time the coupon apply button runs verifyListener.
     */
    CouponVerifyTask couponVerifyTask;
    /**
     * Type activity calling to inflate
     */
    private String from;
    /**
     * Inclusive minimum: a password of 8 characters passes, one of 7 fails, both in validate and
     * in submitDetails.
     */
    private static final int PASSWORD_MIN_CHARACTER = 8;
    /**
     * Dialing code of the user's country
     */
    String phoneCountryCode = "";

    /**
     * Shows "+" plus the dialing code, or a fallback string. Its text is passed to
     * SmsProcessor.getInternationalPhoneNumber wherever a full phone number is built.
     */
    TextView countryCode;
    /**
     * Read from the intent only in sign-up mode. When true, the fields are prefilled from
     * PreferencesStorage.
     */
    private boolean validate;

    /**
     * Overlay that holds the tooltips. onMeasure stretches it over the whole widget, and it is
     * made visible only while a tooltip is shown.
     */
    private ToolTipRelativeLayout mToolTipFrameLayout;
    /**
     * The single tooltip on screen. Its string tag has two uses: messageName stores the target
     * view id, to toggle on a second click, and messageFromHelp stores the next help step.
     */
    private ToolTipView mRedToolTipView = null;

    /**
     * Acts only when the header reports button id 3. The step comes from the current tooltip's
     * tag, so each press advances the help walk: step 1 shows the name tip and stores "2", the
     * next press shows the phone tip, and so on up to 5. A tag of "6", or a view id left by
     * messageName (a resource id, outside 1–5), reaches the final branch.
     */
    public HeaderWidget.HeaderTextClickedListener clickHelpListener = new HeaderWidget.HeaderTextClickedListener() {
        @Override
        public void onClicked(int buttonId) {
            if (buttonId == 3) {
                int step = 1;

                // A missing tooltip or a blank tag keeps step 1. onClick sets the tag to "" when
                // the overlay is dismissed, so help restarts from the name field.
                if (mRedToolTipView != null && mRedToolTipView.getTag() != null && mRedToolTipView.getTag().toString().trim().length() > 0) {
                    step = Integer.parseInt(mRedToolTipView.getTag().toString());
                }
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
                    // Ends the walk. It hides the overlay, resets the tag to "1" so the next press
                    // starts over, and re-enables the tooltip buttons that messageFromHelp
                    // disabled.
                    mToolTipFrameLayout.setVisibility(GONE);
                    if (null != mRedToolTipView) {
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
    };
    private View btnApply;
    private View btnName;
    private View btnPhone;
    private View btnEmail;
    private View btnPassword;
    private View btnNameTooltip;
    private View btnPhoneTooltip;
    private View btnEmailTooltip;
    private View btnPasswordTooltip;
    private View btnApplyTooltip;
    private View btnTermnConditions;

    /**
     * Shows a spinner dialog when the loader is created and dismisses it when the result arrives.
     * Each initLoader or restartLoader call that creates a loader opens a new dialog.
     */
    LoaderManager.LoaderCallbacks<AccountResponse> callbackProfile = new LoaderManager.LoaderCallbacks<AccountResponse>() {
        private ProgressDialog progressDialog;

        @Override
        public Loader<AccountResponse> onCreateLoader(int id, Bundle args) {
            // The dialog's content is replaced with a bare ProgressBar, so it shows a spinner with
            // no title or message.
            progressDialog = ProgressDialogFactory.show(parentActivity, null, null);
            progressDialog.setContentView(new ProgressBar(parentActivity));
            return new GetProfile(parentActivity);
        }

        @Override
        public void onLoadFinished(Loader<AccountResponse> loader, AccountResponse data) {
            // GetProfile returns null after any failure, because an empty response is replaced by a
            // blank AccountResponse. Only a rejected session (401) sends the user to log in; other
            // failures have already shown a popup.
            if (data != null) {
                // Null profile values become "" before storing. The fields are then set from the
                // values read back from preferences, so screen and storage match.
                preferencesStorage.storeEmailID(data.getEmail() == null ? "" : data.getEmail());
                preferencesStorage.storeName(data.getName() == null ? "" : data.getName());
                preferencesStorage.storePhoneNumber(data.getPhone() == null ? "" : data.getPhone());
                txtName.setText(preferencesStorage.getName());
                txtPhone.setText(preferencesStorage.getPhoneNumber());
                txtEmail.setText(preferencesStorage.getEmailID());
            } else if (((GetProfile) loader).sessionRejected) {
                LoginActivity.navigateForResult(parentActivity, true, true);
            }
            // Runs on every outcome, so the spinner closes even when the load failed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onLoaderReset(Loader<AccountResponse> loader) {
        }
    };
    private EditText txtName, txtPhone, txtEmail, txtPassword, txtCouponCode;
    private LinearLayout lytPromoCode, lytData;
    RelativeLayout signupButtonLeft, signupButtonRight;
    RelativeLayout lytCouponApply, lytCouponValid;
    RelativeLayout lytCouponApplyTooltip, lytCouponValidTooltip;
    RelativeLayout lytTooltip;
    private RelativeLayout termnConditions;

    /**
     * Every constructor calls init, so the child views exist before initialize or validate touches
     * them.
     */
    public ProfileWidget(Context context) {
        super(context);
        init();
    }

    public ProfileWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The three-argument LinearLayout constructor exists only from API 11, hence the annotation.
     */
    @TargetApi(11)
    public ProfileWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this widget as the root attaches the layout's children directly to it, so
        // findViewById below searches them.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_profile, this);
        signupButtonLeft = (RelativeLayout) findViewById(R.id.btnSignUpLeft);
        signupButtonRight = (RelativeLayout) findViewById(R.id.btnSignUpRight);
        signUp = (TextView) findViewById(R.id.txt_sign_up);
        txtName = (EditText) findViewById(R.id.txt_name);
        txtPhone = (EditText) findViewById(R.id.txt_phone);
        txtEmail = (EditText) findViewById(R.id.txt_email);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        txtCouponCode = (EditText) findViewById(R.id.txt_coupon_code);
        termnConditions = (RelativeLayout) findViewById(R.id.termn_conditions);
        lytPromoCode = (LinearLayout) findViewById(R.id.lyt_promo_code);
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
        // Looks up the same id as termnConditions, so both fields refer to one view. Its click
        // listener is set separately below and does not go through onClick.
        btnTermnConditions = findViewById(R.id.termn_conditions);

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

        txtName.addTextChangedListener(this);
        txtPhone.addTextChangedListener(this);
        txtEmail.addTextChangedListener(this);
        txtPassword.addTextChangedListener(this);
        // The coupon field has its own watcher instead of this one, so any edit also resets the
        // coupon to the unverified state.
        txtCouponCode.addTextChangedListener(promoTextWatcher);
        // The focus listener that clears coupon errors is attached on the first touch, not here.
        txtCouponCode.setOnTouchListener(touchListener);
        // Starts on the tooltip handler. validate swaps in verifyListener once the coupon field
        // has text.
        lytCouponApply.setOnClickListener(this);
        lytCouponApplyTooltip.setOnClickListener(this);
        btnTermnConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WebContentActivity.class);
                // With NO_HISTORY, the terms page is dropped from the back stack as soon as the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                getContext().startActivity(intent);
            }
        });
        // Colors the indicators for the still-empty fields. The two prefill calls below also
        // trigger validate through the text watcher on each setText.
        validate();
        setEmail();
        setPhoneNumber();
    }

    /**
     * Prefills the phone from the SIM's line-1 number, dropping a leading "51": "51123" becomes
     * "123". Any exception, such as a missing permission, is printed and the field keeps its text.
     */
    private void setPhoneNumber() {
        try {
            TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();
            if (mPhoneNumber != null && mPhoneNumber.startsWith("51")) {
                mPhoneNumber = mPhoneNumber.substring(2, mPhoneNumber.length());
            }
            txtPhone.setText(mPhoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every device account and keeps the last one whose name matches the email pattern. If
     * none matches, the field is set to null. Exceptions are printed and swallowed.
     */
    private void setEmail() {
        String gmail = null;
        try {
            Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(getContext()).getAccounts();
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

    TextView signUp;

    /**
     * After the normal measure, the tooltip overlay is sized to the widget's measured size so a
     * tooltip can sit over any field. The params are only written when they differ, since
     * setLayoutParams asks for another layout pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final ViewGroup.LayoutParams ivParams = mToolTipFrameLayout.getLayoutParams();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (ivParams.width != width || ivParams.height != height) {
            ivParams.width = width;
            ivParams.height = height;

            mToolTipFrameLayout.setLayoutParams(ivParams);
        }
    }

    /**
     * Dispatches by view id. A field's indicator button and its tooltip twin open the same
     * tooltip, and a second click on it closes it (see messageName). Of the views given this
     * listener, only the two sign-up buttons reach the final branch.
     */
    @Override
    public void onClick(View v) {
        if (btnName.getId() == v.getId() || btnNameTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnName");
            messageName(R.id.tooltip_name, R.string.register_validation_title_name, R.string.register_validation_text_name);
        } else if (btnPhone.getId() == v.getId() || btnPhoneTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnPhone");
            messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
        } else if (btnEmail.getId() == v.getId() || btnEmailTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnEmail");
            messageName(R.id.tooltip_email, R.string.register_validation_title_email, R.string.register_validation_text_email);
        } else if (btnPassword.getId() == v.getId() || btnPasswordTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnPassword");
            messageName(R.id.tooltip_password, R.string.register_validation_title_password, R.string.register_validation_text_password);
        } else if (lytCouponApply.getId() == v.getId() || lytCouponApplyTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnCoupn");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
        } else if (lytCouponValid.getId() == v.getId() || lytCouponValidTooltip.getId() == v.getId()) {
            Log.i("Onclick ", "btnCoupon 2");
            messageName(R.id.tooltip_coupon_code, R.string.register_validation_title_coupon_valid, R.string.register_validation_text_coupon_valid);
        } else if (lytTooltip.getId() == v.getId()) {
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
            mToolTipFrameLayout.setVisibility(GONE);
        } else {
            // Only the sign-up buttons get here.
            submitDetails(v);
        }
    }

    /**
     * Must be called by the host with its activity and storage before any submit. It reads the
     * mode from the intent, sets the country code label, and configures the form for sign-up or
     * update.
     */
    public void initialize(Activity activity, PreferencesStorage preferencesStorage) {
        parentActivity = activity;
        this.preferencesStorage = preferencesStorage;
        from = parentActivity.getIntent().getStringExtra("from_navigate");

        // An open Facebook session is closed and its token cleared each time the form is
        // initialized.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }

        // Runs init again only when the field views are missing.
        if (txtName == null) {
            init();
        }

        // A null or blank dialing code shows the country_code_prefix string instead of "+" plus
        // the code.
        phoneCountryCode = CountryCodes.getCountryZipCode(parentActivity.getBaseContext());
        Log.i(ProfileWidget.class.getName(), "phoneCountryCode: " + phoneCountryCode);

        if (phoneCountryCode != null && phoneCountryCode.trim().length() > 0) {
            countryCode.setText("+" + phoneCountryCode);
        } else {
            countryCode.setText(getResources().getString(R.string.country_code_prefix));
        }

        // Without storage the mode setup is skipped and only a debug line is logged.
        if (preferencesStorage != null) {
            // Sign-up mode shows the terms link and hides the promo block. The password counts
            // toward validation only in this mode.
            if ("from_login".equalsIgnoreCase(from)) {
                validate = parentActivity.getIntent().getBooleanExtra("validate", false);
                signUp.setText(R.string.sign_up);
                termnConditions.setVisibility(VISIBLE);
                lytPromoCode.setVisibility(GONE);
                if (validate) {
                    txtName.setText(preferencesStorage.getName());
                    txtPhone.setText(preferencesStorage.getPhoneNumber());
                    txtEmail.setText(preferencesStorage.getEmailID());
                }
            } else {
                // Update mode locks the email: disabled, input type 0 (no keyboard) and not
                // focusable. The terms link is made INVISIBLE, so it keeps its space. The profile
                // loader starts only when the parent is a BaseActivity, which supplies the support
                // LoaderManager.
                txtEmail.setEnabled(false);
                txtEmail.setInputType(0);
                txtEmail.setFocusable(false);
                signUp.setText(R.string.sign_up_update);
                termnConditions.setVisibility(INVISIBLE);
                lytPromoCode.setVisibility(GONE);
                if (parentActivity instanceof BaseActivity) {
                    ((BaseActivity) parentActivity).getSupportLoaderManager().initLoader(CALLBACK_PROFILE, null, callbackProfile);
                }
            }
        } else {
            Log.d(TAG + ": ", "PreferencesStorage not initialized");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Each edit in name, phone, email or password re-checks the whole form, not just the field
     * that changed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * A field that passes gets select_cab_right_en on its indicator button and tooltip twin; one
     * that fails gets popup_btn_right. The rules are: email by UUtil.isValidEmailId, name by
     * UUtil.validateName, phone non-empty, password at least 8 characters. Any failure also clears
     * the local flag.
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
        if (txtPhone.getText().length() > 0) {
            btnPhone.setBackgroundResource(R.drawable.select_cab_right_en);
            btnPhoneTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            validate = false;
            btnPhone.setBackgroundResource(R.drawable.popup_btn_right);
            btnPhoneTooltip.setBackgroundResource(R.drawable.popup_btn_right);
        }
        // In sign-up mode the password affects the flag. A non-empty coupon turns the apply button
        // into a verify action; an empty one restores the tooltip handler.
        if ("from_login".equalsIgnoreCase(from)) {
            if (txtPassword.getText().length() >= PASSWORD_MIN_CHARACTER) {
                btnPassword.setBackgroundResource(R.drawable.select_cab_right_en);
                btnPasswordTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
            } else {
                validate = false;
                btnPassword.setBackgroundResource(R.drawable.popup_btn_right);
                btnPasswordTooltip.setBackgroundResource(R.drawable.popup_btn_right);
            }

            boolean isCouponValid = txtCouponCode.getText().length() > 0;
            if (isCouponValid) {
                lytCouponApply.setOnClickListener(verifyListener);
                btnApply.setBackgroundResource(R.drawable.select_cab_right_en);
                btnApplyTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
            } else {
                lytCouponApply.setOnClickListener(this);
                btnApply.setBackgroundResource(R.drawable.popup_btn_right);
                btnApplyTooltip.setBackgroundResource(R.drawable.popup_btn_right);
            }
            // A coupon that is typed but not verified (the valid layout hidden) clears the flag.
            // For example, "ABC" before verification gives false; after CouponVerifyTask succeeds
            // the valid layout shows and the flag can stay true.
            validate = validate
                    && !(isCouponValid && lytCouponValid.getVisibility() != VISIBLE);
        } else {
            // In update mode the password is only colored. An empty password does not clear the
            // flag.
            if (txtPassword.getText().length() >= PASSWORD_MIN_CHARACTER) {
                btnPassword.setBackgroundResource(R.drawable.select_cab_right_en);
                btnPasswordTooltip.setBackgroundResource(R.drawable.select_cab_right_en);
            } else {
                btnPassword.setBackgroundResource(R.drawable.popup_btn_right);
                btnPasswordTooltip.setBackgroundResource(R.drawable.popup_btn_right);
            }
        }
    }

    /**
     * Checks name, phone, email, then (in sign-up mode only) password. It stops at the first
     * failure, focusing that field and showing its tooltip. Otherwise it registers through
     * RegistrationTask or updates through submitSignUp. The coupon is sent as typed, whether or
     * not it was verified.
     */
    public void submitDetails(View view) {
        Log.i(TAG, "Its working " + signupButtonLeft.isClickable() + "   " + signupButtonRight.isClickable());
        Log.i(TAG, "Its working");
        if (!UUtil.validateName(txtName.getText().toString())) {
            txtName.requestFocusFromTouch();
            messageName(R.id.tooltip_name, R.string.register_validation_title_name, R.string.register_validation_text_name);
        } else if (TextUtils.isEmpty(txtPhone.getText())) {
            txtPhone.requestFocusFromTouch();
            messageName(R.id.tooltip_phone, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
        } else if (!UUtil.isValidEmailId(txtEmail.getText().toString())) {
            txtEmail.requestFocusFromTouch();
            messageName(R.id.tooltip_email, R.string.register_validation_title_email, R.string.register_validation_text_email);
        } else if ("from_login".equalsIgnoreCase(from)) {
            if (txtPassword.getText().length() < PASSWORD_MIN_CHARACTER) {
                txtPassword.requestFocusFromTouch();
                messageName(R.id.tooltip_password, R.string.register_validation_title_password, R.string.register_validation_text_password);
            } else {
                // Builds the full number from the local digits and the country code label.
                String phone = SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString());
                profileCreate = new RegistrationTask(getContext(), txtName.getText().toString(), phone, txtEmail.getText().toString(), txtPassword.getText().toString(), txtCouponCode.getText().toString());
                // The task's constructor has already shown its progress dialog. onException closes
                // it on failure, and loadProperties closes it after success.
                profileCreate.execute();
            }
        } else {
            submitSignUp();
        }
    }

    /**
     * The phone number argument is not used; this only opens the confirmation popup.
     */
    private void verifyUserIdentity(String phoneNumber) {
        confirmBeforeSendingSMS();
    }

    /**
     * Starts the SmsProcessor service with request_code 2 and the number in international form.
     */
    private void initiateSmsSendingProcess(String phoneNumber) {
        Intent serviceIntent = new Intent(parentActivity, SmsProcessor.class);
        serviceIntent.putExtra("request_code", 2);
        serviceIntent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(phoneNumber, countryCode.getText().toString()));
        parentActivity.startService(serviceIntent);
    }

    /**
     * The confirmation result arrives at the parent activity under CONFIRM_SMS_SENDING, not at
     * this view.
     */
    private void confirmBeforeSendingSMS() {
        Intent askForConfirmation = new Intent(parentActivity, PopupPhoneValidation.class);
        parentActivity.startActivityForResult(askForConfirmation, CONFIRM_SMS_SENDING);
        parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Starts the SMS service, then opens PopupSms with the number both with and without the
     * country code, a Customer, the dialing code, and a parent source: "PROFILE" for
     * ProfileActivity, otherwise "DRIVER".
     */
    public void launchWaitingScreen() {

        initiateSmsSendingProcess(txtPhone.getText().toString());
        Intent waitScreenIntent = new Intent(parentActivity, PopupSms.class);

        waitScreenIntent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString()));
        waitScreenIntent.putExtra("mobile_number_wo_cc", txtPhone.getText().toString());
        // createCustomer also writes the typed email and name into preferences, so they are saved
        // before any server reply.
        Customer customer = createCustomer();
        waitScreenIntent.putExtra("customer_signup", customer);
        waitScreenIntent.putExtra("country_code", phoneCountryCode);
        if (parentActivity instanceof ProfileActivity)
            waitScreenIntent.putExtra("parent_source", "PROFILE");
        else
            waitScreenIntent.putExtra("parent_source", "DRIVER");

        parentActivity.startActivityForResult(waitScreenIntent, WAIT_FOR_SMS_ACTIVITY);
        parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Sends the form as an update together with device details: ANDROID_ID, OS release, language,
     * country, and manufacturer plus model. The anonymous subclass handles the result here.
     */
    private void submitSignUp() {
        Customer referDriver = createCustomer();
        String android_id = Settings.Secure.getString(parentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String myVersion = Build.VERSION.RELEASE;
        String language = parentActivity.getResources().getConfiguration().locale.getLanguage();
        String locale = parentActivity.getResources().getConfiguration().locale.getCountry();
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        profileUpdate = new SignCustomerTask(parentActivity, referDriver, locale, deviceName, android_id, language, myVersion) {
            @Override
            protected void onSuccess(RegistrationResponse response) throws Exception {
                super.onSuccess(response);
                Intent i = new Intent(parentActivity, GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", parentActivity.getBaseContext().getString(R.string.profile_success));
                i.putExtra("mess", parentActivity.getBaseContext().getString(R.string.profile_update));
                // Stores the local digits without the country code, unlike the Customer's phone,
                // which is international.
                preferencesStorage.storePhoneNumber(txtPhone.getText().toString());
                if (parentActivity instanceof ProfileActivity) {
                    signUp.setText(R.string.sign_up_update);
                }
                i.putExtra("is_cancel", false);
                parentActivity.startActivityForResult(i, PROFILE_POPUP_CLOSE);
                parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                parentActivity.setResult(RESULT_CUSTOMER_UPDATED);
                MixPanel.profileUpdate(parentActivity, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());
                loadProperties(false);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    if (ex.getHttpStatusCode() == 401) {
                        Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                    }
                    Intent i = new Intent(parentActivity, GenericPopup.class);
                    i.putExtra("btn_yes", true);
                    i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
                    i.putExtra("btn_no", false);
                    i.putExtra("title", parentActivity.getBaseContext().getString(R.string.updated_error_title));
                    i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                    i.putExtra("is_cancel", false);
                    parentActivity.startActivity(i);
                } else {
                    super.onException(e);
                }

                // Calls the superclass onFinally directly because the override below is empty.
                super.onFinally();
            }

            @Override
            protected void onFinally() throws RuntimeException {
            }
        };
        profileUpdate.execute();
    }

    /**
     * Phone goes in international form, and the city comes from UserLocationAndHourlyPackages. As
     * a side effect the typed email and name are stored in preferences, overwriting saved values
     * even if the request later fails.
     */
    public Customer createCustomer() {
        Customer customer = new Customer();
        customer.setEmail(txtEmail.getText().toString());
        customer.setName(txtName.getText().toString());
        customer.setPhone(SmsProcessor.getInternationalPhoneNumber(txtPhone.getText().toString(), countryCode.getText().toString()));
        customer.setPassword(txtPassword.getText().toString());
        customer.setCity(UserLocationAndHourlyPackages.getNonModifiedUserCity(getContext()));
        preferencesStorage.storeEmailID(txtEmail.getText().toString());
        preferencesStorage.storeName(txtName.getText().toString());
        return customer;
    }

    /**
     * Lets the host change the submit button label.
     */
    public void updateSignUpButtonText(String buttonText) {
        signUp.setText(buttonText);
    }

    /**
     * Restarts the profile loader, so the fields are fetched again and a new spinner shows. It
     * does nothing unless the parent is a BaseActivity.
     */
    public void refreshCallback() {
        if (parentActivity instanceof BaseActivity) {
            ((BaseActivity) parentActivity).getSupportLoaderManager().restartLoader(CALLBACK_PROFILE, null, callbackProfile);
        }
    }

    /**
     * Reloads app properties and then broadcasts RELOAD_PAYMENT_TYPE. On success or error it
     * closes the progress dialog of any pending create or update task.
     */
    public void loadProperties(boolean showProgressDialog) {
        // Both callers pass false, since their own task dialogs are still showing. The success
        // callback sends the broadcast; the onSuccess override below closes the dialogs.
        new LoadPropertiesTask(parentActivity, new LoadPropertiesTask.OnLoadPropertiesSuccess() {
            @Override
            public void onSuccess() {
                Intent broadcastIntentReloadPaymentType = new Intent("pe.alvavex.ommm.RELOAD_PAYMENT_TYPE");
                parentActivity.sendBroadcast(broadcastIntentReloadPaymentType);
            }
        }, new LoadPropertiesTask.OnLoadPropertiesError() {
            @Override
            public void onError(Exception e) {
                String errorMessage;

                // Error text depends on the exception. Unknown host gives the network error
                // string. A server error gives its message plus the code in brackets, for example
                // "Expired [7]", with a blank message replaced by loading_retry. Anything else
                // gives loading_retry.
                if (e instanceof UnknownHostException) {
                    errorMessage = parentActivity.getString(R.string.error_network);
                } else if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    String error = ex.getServerMessage();
                    int code = ex.getErrorCode();
                    if (error == null || error.trim().length() == 0) {
                        error = parentActivity.getString(R.string.loading_retry);
                    }

                    errorMessage = error + " [" + code + "]";
                } else {
                    errorMessage = parentActivity.getString(R.string.loading_retry);
                }

                Toast.makeText(parentActivity, errorMessage, Toast.LENGTH_LONG).show();
                // Either task may be null when only one flow has run, hence the separate checks.
                if (profileCreate != null)
                    profileCreate.onCloseDialog();
                if (profileUpdate != null)
                    profileUpdate.onCloseDialog();
            }
        }, showProgressDialog) {
            @Override
            protected void onSuccess(JSONObject response) throws Exception {
                // Calls super first, then closes any dialog left by a create or update task.
                super.onSuccess(response);
                if (profileCreate != null)
                    profileCreate.onCloseDialog();
                if (profileUpdate != null)
                    profileUpdate.onCloseDialog();
            }
        }.execute();
    }

    /**
     * Loads the signed-in account. Its nulls have a meaning: null means the load failed, and
     * sessionRejected tells whether a 401 happened. Other errors show a popup and also yield
     * null, because the response was never assigned.
     */
    private static class GetProfile extends RoboAsyncTaskLoader<AccountResponse> {
        /**
         * This is the app's API AccountManager, not android.accounts.AccountManager imported
         * above, hence the full name. It is set by RoboGuice injection.
         */
        @Inject
        private pe.alvavex.ommm.api.AccountManager accountManager;
        /**
         * Kept to send the logout broadcast and to start error popups from the background thread.
         */
        private Context context;
        /**
         * Reset at the start of every load, so a 401 from an earlier run does not carry over.
         */
        private boolean sessionRejected;

        public GetProfile(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Forces a fresh fetch every time the loader starts. No cached result is delivered.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        /**
         * Runs off the UI thread. A successful call that returns null is replaced by an empty
         * AccountResponse, so onLoadFinished clears the fields instead of treating it as a
         * failure.
         */
        @Override
        public AccountResponse loadInBackground() {
            AccountResponse response = null;
            sessionRejected = false;
            try {
                response = accountManager.account();
                if(response == null) response = new AccountResponse();
            } catch (Exception e) {
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    // A 401 broadcasts LOGOUT_MENU and flags sessionRejected, so onLoadFinished
                    // sends the user to log in. Other server errors open a popup with the message
                    // and code.
                    if (ex.getHttpStatusCode() == 401) {
                        Intent broadcastIntent = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        context.sendBroadcast(broadcastIntent);
                        Log.i(getClass().getName(), "Generar token");
                        sessionRejected = true;
                        response = null;
                    } else {
                        Intent i = new Intent(context, GenericPopup.class);
                        i.putExtra("btn_yes", true);
                        i.putExtra("yes_btn_txt", context.getString(R.string.refer_ok));
                        i.putExtra("btn_no", false);
                        i.putExtra("title", context.getString(R.string.get_profile_error_title));
                        i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                        i.putExtra("is_cancel", false);
                        context.startActivity(i);

                    }
                } else {
                    // Any non-server failure, such as a network error, gets the generic
                    // unknown-error popup. The result stays null.
                    Intent i = new Intent(context, GenericPopup.class);
                    i.putExtra("btn_yes", true);
                    i.putExtra("yes_btn_txt", context.getString(R.string.refer_ok));
                    i.putExtra("btn_no", false);
                    i.putExtra("title", context.getString(R.string.get_profile_error_title));
                    i.putExtra("mess", context.getString(R.string.generic_unknown_error));
                    i.putExtra("is_cancel", false);
                    context.startActivity(i);
                }
            }
            return response;
        }

    }

    /**
     * Any coupon edit shows the apply layouts and hides the valid ones, so a changed code must be
     * verified again. Then the form is revalidated.
     */
    TextWatcher promoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            lytCouponApply.setVisibility(VISIBLE);
            lytCouponApplyTooltip.setVisibility(VISIBLE);
            lytCouponValid.setVisibility(GONE);
            lytCouponValidTooltip.setVisibility(GONE);
            validate();
        }
    };

    /**
     * Only the coupon field uses this listener. It attaches focusListener on touch and returns
     * false, so the touch still focuses the field and moves the cursor.
     */
    View.OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof EditText) {
                v.setOnFocusChangeListener(focusListener);
            }
            return false;
        }
    };
    /**
     * Clears the coupon error when the field loses focus. The error set after a failed
     * verification therefore disappears when the user moves on.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            Log.i("hasFocus ", "" + hasFocus);
            if (!hasFocus) {
                txtCouponCode.setError(null);
            }
        }
    };

    /**
     * validate installs this on the apply button only while the coupon has text. The code is sent
     * as typed, without the upper-casing RegistrationTask applies.
     */
    View.OnClickListener verifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String coupon = txtCouponCode.getText().toString();
            couponVerifyTask = new CouponVerifyTask(getContext(), coupon) {
                @Override
                protected void onSuccess(String couponCode) throws Exception {
                    super.onSuccess(couponCode);
                    Log.i(ProfileWidget.class.getName(), "" + couponCode);
                    lytCouponApply.setVisibility(GONE);
                    lytCouponApplyTooltip.setVisibility(GONE);
                    lytCouponValid.setVisibility(VISIBLE);
                    lytCouponValidTooltip.setVisibility(VISIBLE);
                    validate();

                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    e.printStackTrace();

                    String msgError = getContext().getString(R.string.unknown_api_error);

                    if (e instanceof ErrorCodeReturnedException) {
                        ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                        msgError = ex.getServerMessage() + " (" + ex.getErrorCode() + ")";
                    }
                    lytCouponApply.setVisibility(VISIBLE);
                    lytCouponApplyTooltip.setVisibility(VISIBLE);
                    lytCouponValid.setVisibility(GONE);
                    lytCouponValidTooltip.setVisibility(GONE);
                    validate();
                    txtCouponCode.requestFocus();
                    Log.i(ProfileWidget.class.getName(), " " + msgError);
                    txtCouponCode.setError(Html.fromHtml("<font color='red'>" + msgError + "</font>"));
                }
            };
            couponVerifyTask.execute();

        }
    };

    /**
     * Inner, not static, because onSuccess reads the widget's fields, parentActivity and
     * preferencesStorage. The registrar, login preferences and push registrar are injected.
     */
    private class RegistrationTask extends RoboAsyncTask<JSONObject> {
        @Inject
        private ApiConnector.CustomerRegistrar registrar;

        @Inject
        private LoginPreferences prefs;

        @Inject
        private PushRegistrar pushRegistrar;


        private ProgressDialog progressDialog;
        private String name;
        private String phone;
        private String email;
        private String password;
        private String couponCode;

        /**
         * Shows the progress dialog on construction, on the calling UI thread, before execute is
         * called.
         */
        public RegistrationTask(Context context, String name, String phone, String email, String password, String couponCode) {
            super(context);
            this.name = name;
            this.phone = phone;
            this.email = email;
            this.password = password;
            this.couponCode = couponCode;
            progressDialog = ProgressDialogFactory.show(getContext(), null, null);
            progressDialog.setContentView(new ProgressBar(context));
        }

        /**
         * Runs in the background. It collects the same device details as submitSignUp and
         * upper-cases the coupon, so "abc12" becomes "ABC12". The first two register arguments are
         * passed as empty strings.
         */
        @Override
        public JSONObject call() throws Exception {
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String myVersion = Build.VERSION.RELEASE;
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String locale = context.getResources().getConfiguration().locale.getCountry();
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            if (couponCode != null)
                couponCode = couponCode.toUpperCase();

            return registrar.register("", "", android_id, myVersion, language, locale, deviceName, name, phone, email, password, couponCode);
        }

        /**
         * Parses the reply and saves its token and id in LoginPreferences, then registers for
         * push. It stores the profile fields (email trimmed) and clears the first-login flag,
         * shows the success popup and broadcasts REORDER_MENU. It records analytics and finally
         * calls loadProperties(false), whose callbacks close this task's dialog.
         */
        @Override
        protected void onSuccess(final JSONObject response) throws Exception {

            RegistrationResponseJsonParser parserObj = new RegistrationResponseJsonParser();
            RegistrationResponse resgister = parserObj.parse(response);
            preferencesStorage.setMenuRefresh(true);
            preferencesStorage.storeEmailID(txtEmail.getText().toString().trim());
            preferencesStorage.storeName(txtName.getText().toString());
            preferencesStorage.storePhoneNumber(txtPhone.getText().toString());
            preferencesStorage.setFirstLoginInApp(false);
            prefs.setAccount(resgister.getToken(), resgister.getId());

            pushRegistrar.register();

            Intent i = new Intent(parentActivity, GenericPopup.class);
            i.putExtra("btn_yes", true);
            i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
            i.putExtra("btn_no", false);
            i.putExtra("title", parentActivity.getBaseContext().getString(R.string.profile_success));
            i.putExtra("mess", parentActivity.getBaseContext().getString(R.string.profile_create));
            i.putExtra("is_cancel", false);
            // RESULT_CUSTOMER_CREATED serves as the popup's request code here and as the parent's
            // result code below.
            parentActivity.startActivityForResult(i, RESULT_CUSTOMER_CREATED);
            parentActivity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

            parentActivity.setResult(RESULT_CUSTOMER_CREATED);
            Intent broadcastIntent = new Intent("pe.alvavex.ommm.REORDER_MENU");
            getContext().sendBroadcast(broadcastIntent);
            MixPanel.register(parentActivity, preferencesStorage.getEmailID(), preferencesStorage.getEmailID(), preferencesStorage.getName(), preferencesStorage.getPhoneNumber());
            loadProperties(false);
        }

        /**
         * A server error opens a popup with the register error title, the message and the code;
         * other exceptions go to the superclass handler. The dialog is closed here because
         * loadProperties is never reached on failure.
         */
        @Override
        protected void onException(Exception e) throws RuntimeException {

            if (e instanceof ErrorCodeReturnedException) {
                ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                Intent i = new Intent(parentActivity, GenericPopup.class);
                i.putExtra("btn_yes", true);
                i.putExtra("yes_btn_txt", parentActivity.getBaseContext().getString(R.string.refer_ok));
                i.putExtra("btn_no", false);
                i.putExtra("title", parentActivity.getBaseContext().getString(R.string.register_error_title));
                i.putExtra("mess", ex.getServerMessage() + " (" + ex.getErrorCode() + ")");
                i.putExtra("is_cancel", false);
                parentActivity.startActivity(i);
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
         * Public so the loadProperties callbacks can call it. The isShowing check lets repeated
         * calls do nothing.
         */
        public void onCloseDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Shows the tooltip for the view with the given id, replacing any tooltip already shown. If
     * the shown tooltip's tag equals this id, for example a second click on the name button, it is
     * removed and the overlay hidden, so the button toggles. Tapping the overlay or the tooltip
     * also closes it. Any exception is printed.
     */
    private void messageName(int id, int title, int text) {
        try {
            // messageFromHelp replaces lytTooltip's listener, so it is restored to onClick before
            // a field tooltip is shown.
            lytTooltip.setOnClickListener(this);
            ToolTip toolTip = new ToolTip()
                    .whitTitle(getContext().getString(title))
                    .withText(getContext().getString(text))
                    .withTextTitleColor(getResources().getColor(R.color.white))
                    .withTextColor(getResources().getColor(R.color.white))
                    .withColor(getResources().getColor(R.color.abs__background_holo_dark))
                    .withAnimationType(ToolTip.AnimationType.NONE)
                    .withShadow();
            String tag = "";
            Log.i(ProfileWidget.class.getName(), mRedToolTipView + "  " + tag + "   = " + id);
            if (null != mRedToolTipView) {
                // The tag may be a view id from this method, a step number from messageFromHelp,
                // or "" from onClick. Only an exact match with id closes the tooltip.
                tag = (String) mRedToolTipView.getTag();

                mRedToolTipView.remove();
                mRedToolTipView = null;

                Log.i(ProfileWidget.class.getName(), "  " + tag + "   = " + id);
                if (null != tag && tag.equalsIgnoreCase(String.valueOf(id))) {
                    mToolTipFrameLayout.setVisibility(GONE);
                    return;
                }
            }

            mToolTipFrameLayout.setVisibility(VISIBLE);
            // The anchor is looked up inside this widget, and the tag records its id for the
            // toggle check above.
            mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(id));
            mRedToolTipView.setTag(String.valueOf(id));

            mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mToolTipFrameLayout.setVisibility(GONE);
                    if (null != mRedToolTipView) {
                        mRedToolTipView.remove();
                        mRedToolTipView = null;
                    }

                }
            });

            mRedToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    if (null != mRedToolTipView) {
                        mRedToolTipView.remove();
                        mRedToolTipView = null;
                    }

                    mToolTipFrameLayout.setVisibility(GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows one help step and stores step + 1 as the tag so the header button advances. Tapping
     * the overlay, the tooltip or lytTooltip moves the chain forward: name, phone (2), email (3),
     * password (4), coupon (5). At step 5 the overlay is hidden. While the walk runs, the
     * per-field tooltip buttons are disabled; the header's final branch or onClick's lytTooltip
     * branch re-enables them.
     */
    private void messageFromHelp(int id, final int validationStep, int title, int text) {

        ToolTip toolTip = new ToolTip()
                .whitTitle(getContext().getString(title))
                .withText(getContext().getString(text))
                .withTextTitleColor(getResources().getColor(R.color.white))
                .withTextColor(getResources().getColor(R.color.white))
                .withColor(getResources().getColor(R.color.abs__background_holo_dark))
                .withAnimationType(ToolTip.AnimationType.NONE)
                .withShadow();

        // The old tooltip is removed but the field is not cleared, since it is reassigned just
        // below.
        if (null != mRedToolTipView) {

            mRedToolTipView.remove();

        }

        mToolTipFrameLayout.setVisibility(VISIBLE);
        mRedToolTipView = mToolTipFrameLayout.showToolTipForView(toolTip, findViewById(id));
        // For example, the email step (3) stores "4", so the next header press shows the password
        // tip.
        mRedToolTipView.setTag(String.valueOf(validationStep + 1));

        mToolTipFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRedToolTipView.remove();

                if (validationStep == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                } else if (validationStep == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);
                } else if (validationStep == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (validationStep == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (validationStep == 5)
                    mToolTipFrameLayout.setVisibility(GONE);

            }
        });

        mRedToolTipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                mRedToolTipView.remove();

                if (validationStep == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                } else if (validationStep == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);
                } else if (validationStep == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (validationStep == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (validationStep == 5)
                    mToolTipFrameLayout.setVisibility(GONE);


            }
        });
        lytTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRedToolTipView.remove();

                if (validationStep == 1) {
                    messageFromHelp(R.id.tooltip_phone, 2, R.string.register_validation_title_phone, R.string.register_validation_text_phone);
                } else if (validationStep == 2) {
                    messageFromHelp(R.id.tooltip_email, 3, R.string.register_validation_title_email, R.string.register_validation_text_email);
                } else if (validationStep == 3) {
                    messageFromHelp(R.id.tooltip_password, 4, R.string.register_validation_title_password, R.string.register_validation_text_password);
                } else if (validationStep == 4) {
                    messageFromHelp(R.id.tooltip_coupon_code, 5, R.string.register_validation_title_coupon_apply, R.string.register_validation_text_coupon_apply);
                } else if (validationStep == 5)
                    mToolTipFrameLayout.setVisibility(GONE);

            }
        });

        // Stops the per-field buttons from starting their own tooltips in the middle of the help
        // walk.
        btnNameTooltip.setClickable(false);
        btnPhoneTooltip.setClickable(false);
        btnEmailTooltip.setClickable(false);
        btnPasswordTooltip.setClickable(false);
        lytCouponApplyTooltip.setClickable(false);
        lytCouponValidTooltip.setClickable(false);
    }

}
