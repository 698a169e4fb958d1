/*
 * Collects the customer's name, phone, email and optional promo code for an order passed in by the
 * launching screen, then sends that order to the server. Every edit to the four fields reruns one
 * validation routine that colours the completion markers and enables the confirm view only when
 * name, phone and email are filled and any entered coupon has been verified. Coupon checks and
 * order submission each run as a background task; on a 401 the task sends a logout broadcast and
 * opens login, and onActivityResult then re-executes or dismisses that same task. The clickable
 * state of the apply and confirm views and the visibility of the two coupon layouts are shared
 * state that the click handlers read.
 */
package pe.alvavex.ommm.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.entity.json.OrderJsonParser;
import pe.alvavex.navigation.MyLocationProvider;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.MixPanel;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.CouponManager;
import pe.alvavex.ommm.api.CouponVerifyTask;
import pe.alvavex.ommm.api.SubmitOrderTask;
import pe.alvavex.ommm.util.UUtil;
import pe.alvavex.verification.SmsProcessor;
import pe.alvavex.widget.ToastFactory;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Acts as its own TextWatcher so the phone, email and name fields share one listener that only
 * revalidates; the promo field gets a separate watcher because editing it must also undo a prior
 * coupon verification.
 */
public class BookingDetailsActivity extends RoboActivity implements TextWatcher {

    private static final String TAG = BookingDetailsActivity.class.getSimpleName();
    /**
     * Request codes for the login screen opened on a 401, kept apart so onActivityResult knows
     * whether to resume the coupon task or the booking task.
     */
    private static final int REQUEST_LOGIN_FROM_COUPON = 1000;
    private static final int REQUEST_LOGIN_FROM_BOOKING = 1001;
    /**
     * Request code for the SMS waiting popup; a RESULT_ORDER_SENT back from it closes this screen
     * too.
     */
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;


    @Inject
    private CouponManager couponManager;
    /**
     * Filled from the launch intent's "order" extra; updateOrder writes the form values into this
     * same object and returns it, so the submitted order and this field are one instance.
     */
    @InjectExtra("order")
    private Order orderRequest;
    @Inject
    private PreferencesStorage preferencesStorage;
    /**
     * Fallback country code from the launch intent, shown only when no code is stored in
     * preferences, and forwarded to the next screens.
     */
    @InjectExtra("country_code")
    private String countryCodeString;
    TextView countryCode;
            EditText name;
    EditText phone;
    EditText email;
    EditText promo;

    @InjectView(R.id.lyt_coupon_apply)
    private RelativeLayout lytCouponApply;
    @InjectView(R.id.lyt_coupon_valid)
    private RelativeLayout lytCouponValid;

    @InjectView(R.id.view_confirm_booking)
    private View viewConfirmBooking;

    @InjectView(R.id.view_confirm_booking_arrow)
    private View viewConfirmBookingArrow;
    /**
     * Both task references are kept in fields so that onActivityResult can re-execute or dismiss
     * the exact task that hit a 401.
     */
    CouponVerifyTask couponVerifyTask;
    SubmitOrderTask submitOrderTask;
    @Inject
    private ToastFactory toastFactory;
    @Inject
    protected MyLocationProvider myLocationProvider;
    @Inject
    private LoginPreferences loginPrefs;
    /**
     * Created only if the user is logged in when the screen opens and stays null otherwise, which
     * is why the tracking calls check it.
     */
    private MixpanelAPI mixpanel;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking_details);

        // A transparent background plus full width and wrap-content height make the activity show
        // as a panel over the previous screen; copyFrom keeps the other window attributes.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        // Closing this way finishes without setting a result.
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Analytics identify the user by the stored email address.
        if (loginPrefs.isLoggedIn()) {
            String trackingDistinctId = preferencesStorage.getEmailID();
            mixpanel = MixpanelAPI.getInstance(this, MixPanel.getToken());
            mixpanel.identify(trackingDistinctId);
        }


        phone = (EditText) findViewById(R.id.bookingDetailPhone);
        email = (EditText) findViewById(R.id.bookingDetailEmail);
        name = (EditText) findViewById(R.id.name);
        promo = (EditText) findViewById(R.id.promo);
        countryCode = (TextView) findViewById(R.id.countryCode);

        // Each hint is shrunk twice with small tags and shows the field name in bold after the
        // shared "type" prompt.
        name.setHint(Html.fromHtml("<small><small>"+getString(R.string.type)+" <b>"+getString(R.string.name)+"</b></small></small>"));
        phone.setHint(Html.fromHtml("<small><small>"+getString(R.string.type)+" <b>"+getString(R.string.phone)+"</b></small></small>"));
        email.setHint(Html.fromHtml("<small><small>"+getString(R.string.type)+" <b>"+getString(R.string.email)+"</b></small></small>"));
        promo.setHint(Html.fromHtml("<small><small>"+getString(R.string.type)+" <b>"+getString(R.string.promo)+"</b></small></small>"));

        name.setText(preferencesStorage.getName());
        phone.setText(preferencesStorage.getPhoneNumber());
        email.setText(preferencesStorage.getEmailID());
        Log.i(BookingDetailsActivity.class.getName(),"  countryCode "+preferencesStorage.getCountryCode());
        // A stored country code wins; the intent's code is used only when the stored one is empty.
        if(!preferencesStorage.getCountryCode().equals(""))
            countryCode.setText(preferencesStorage.getCountryCode());
        else
            countryCode.setText(countryCodeString);
        // Watchers are attached after the fields are prefilled, so the prefill fires none of them;
        // the explicit onValidationResult call below sets the initial state instead.
        phone.addTextChangedListener(this);
        email.addTextChangedListener(this);
        name.addTextChangedListener(this);
        promo.addTextChangedListener(promoTextWatcher);

        // The promo field's focus listener is installed on its first touch rather than here.
        promo.setOnTouchListener(touchListener);

        lytCouponApply.setClickable(false);
        onValidationResult(phone.getText().length() > 0, email.getText().length() > 0, promo.getText().length() > 0);
    }

    /**
     * The phone, email and coupon flags are only non-empty checks made by the caller, while the
     * name is checked here with UUtil.validateName. isConfirmCoupon ends true only if all three
     * required fields pass. Example: valid name, phone "5" and empty email give a green phone
     * marker, a grey email marker and a disabled confirm view.
     */
    private void onValidationResult(boolean isPhone, boolean isEmail, boolean isCoupon) {

        boolean isConfirmCoupon = true;
        boolean isName = UUtil.validateName(name.getText().toString());

        if (isPhone)
            findViewById(R.id.isPhoneComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else {
            isConfirmCoupon = false;
            findViewById(R.id.isPhoneComplete).setBackgroundResource(R.drawable.popup_btn_right);
        }

        if (isEmail)
            findViewById(R.id.isEmailComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else {
            isConfirmCoupon = false;
            findViewById(R.id.isEmailComplete).setBackgroundResource(R.drawable.popup_btn_right);
        }

        if (isName)
            findViewById(R.id.isNameComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else {
            isConfirmCoupon = false;
            findViewById(R.id.isNameComplete).setBackgroundResource(R.drawable.popup_btn_right);
        }

        // The apply view is clickable only while the promo field has text; the coupon never
        // affects isConfirmCoupon, only the check below.
        if (isCoupon) {
            lytCouponApply.setClickable(true);
            findViewById(R.id.isCouponComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        } else {
            lytCouponApply.setClickable(false);
            findViewById(R.id.isCouponComplete).setBackgroundResource(R.drawable.popup_btn_right);
        }

        // Example: with all required fields filled and promo empty, confirm is enabled; with promo
        // "ABC" it stays disabled until a successful verification makes lytCouponValid visible and
        // this routine runs again.
        if (isConfirmCoupon) {

            // an entered coupon must be verified before booking is allowed
            if (!isCoupon || lytCouponValid.getVisibility() == View.VISIBLE) {
                viewConfirmBooking.setClickable(true);
                viewConfirmBooking.setBackgroundResource(R.drawable.select_cab_left_en);
                viewConfirmBookingArrow.setBackgroundResource(R.drawable.select_cab_right_en);
            } else {
                viewConfirmBooking.setClickable(false);
                viewConfirmBooking.setBackgroundResource(R.drawable.select_cab_disable_left_en);
                viewConfirmBookingArrow.setBackgroundResource(R.drawable.popup_btn_right);
            }

        } else {
            viewConfirmBooking.setClickable(false);
            viewConfirmBooking.setBackgroundResource(R.drawable.select_cab_disable_left_en);
            viewConfirmBookingArrow.setBackgroundResource(R.drawable.popup_btn_right);
        }
    }

    /**
     * Does nothing unless validation has enabled the confirm view. It then re-checks phone, email
     * presence and email format in that order; the first failure shows a toast and focuses its
     * field, so the email format is enforced only here, not while typing.
     */
    public void submitDetails(View v) {
        if (viewConfirmBooking.isClickable()) {
            if (TextUtils.isEmpty(phone.getText())) {
                toastFactory.generate("No phone number specified", Toast.LENGTH_SHORT).show();
                phone.requestFocusFromTouch();
            } else if (TextUtils.isEmpty(email.getText())) {
                toastFactory.generate("No email address specified", Toast.LENGTH_SHORT).show();
                email.requestFocusFromTouch();
            } else if (!UUtil.isValidEmailId(email.getText().toString())) {
                toastFactory.generate("Invalid email address", Toast.LENGTH_SHORT).show();
                email.requestFocusFromTouch();

            } else {
                submitOrder();
            }
        }
    }

    /**
     * Runs only while the apply view is clickable, meaning the promo field has text; the code is
     * read at click time and captured for the tracking call.
     */
    public void verifyCoupon(View v) {

        if (lytCouponApply.isClickable()) {
            final String coupon = promo.getText().toString();
            couponVerifyTask = new CouponVerifyTask(BookingDetailsActivity.this, coupon) {

                // Remembers the last HTTP status for this task instance. After a 401, onFinally
                // skips the base call and the retry after login skips the base onPreExecute, so
                // across one retry the base pre-step runs once and the base finally-step waits for
                // a non-401 outcome.
                int httpStatus = 0;

                @Override
                protected void onPreExecute() throws Exception {
                    Log.i(CouponVerifyTask.class.getName(),"onPreExecute "+httpStatus);
                    if(httpStatus!=401)
                    super.onPreExecute();
                }

                @Override
                protected void onSuccess(String msg) throws Exception {
                    Log.i(CouponVerifyTask.class.getName(),"onSuccess "+httpStatus);
                    httpStatus = 0;
                    super.onSuccess(msg);
                    Log.i(BookingDetailsActivity.class.getName(), "" + msg);
                    // Swapping the apply layout for the valid one is what the confirm check reads,
                    // so validation is rerun right after to enable booking.
                    lytCouponApply.setVisibility(View.GONE);
                    lytCouponValid.setVisibility(View.VISIBLE);
                    onValidationResult(phone.getText().length() > 0, email.getText().length() > 0, promo.getText().length() > 0);

                    JSONObject props = new JSONObject();
                    try {
                        // A JSON failure only logs; the event is still tracked with whatever
                        // properties were set.
                        props.put("created_at", Calendar.getInstance().getTime().toString());
                        props.put("coupon", coupon);
                    } catch (JSONException e) {
                        Log.e("ApiConnecter: JSON Exception", e.getMessage());
                    }
                    // Tracked only when logged in and the analytics instance was created in
                    // onCreate.
                    if (loginPrefs.isLoggedIn() && mixpanel != null) {
                        mixpanel.track("Valid Coupon", props);
                    }

                }

                @Override
                protected void onException(Exception e) throws RuntimeException {

                    Log.i(CouponVerifyTask.class.getName(),"onException "+httpStatus);
                    // Starts as the generic message; only a 400 replaces it, with the server
                    // message followed by the error code in brackets, such as "Expired (12)" for
                    // message "Expired" and code 12. Other statuses keep the generic text.
                    String msgError = getString(R.string.unknown_api_error);
                    if (e instanceof ErrorCodeReturnedException) {
                        ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                        httpStatus = ex.getHttpStatusCode();
                        Log.i("ErrorCodeReturnedException ", ex.getHttpStatusCode() + "  " + ex.getErrorCode() + "  " + ex.getServerMessage());

                        if (ex.getHttpStatusCode() == 400) {
                            msgError = ex.getServerMessage() + " (" + ex.getErrorCode() + ")";
                        } else if (ex.getHttpStatusCode() == 401) {
                            // Unauthorized
                            Intent i = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                            sendBroadcast(i);
                            LoginActivity.navigateForResult(BookingDetailsActivity.this, true, REQUEST_LOGIN_FROM_COUPON);
                            return;
                        }
                    }else{
                        // Non-API exceptions reset the status so that onFinally reaches the base
                        // class.
                        httpStatus = 0;
                    }

                    // Showing the apply layout and hiding the valid one keeps confirm disabled
                    // while this coupon text remains.
                    lytCouponApply.setVisibility(View.VISIBLE);
                    lytCouponValid.setVisibility(View.GONE);

                    promo.requestFocus();
                    // Focus is requested first so the error popup shows on the promo field;
                    // focusListener clears it when the field loses focus.
                    promo.setError(msgError);

                    onValidationResult(phone.getText().length() > 0, email.getText().length() > 0, promo.getText().length() > 0);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    Log.i(CouponVerifyTask.class.getName(),"onFinally "+httpStatus);
                    if(httpStatus!=401)
                    super.onFinally();
                }

                // Used when login is cancelled after a 401; resetting the status first lets
                // onFinally call the base class.
                @Override
                public void dismiss() {
                    Log.i("verify coupon ","dismiss");
                    httpStatus = 0;
                    onFinally();
                }

            };
            couponVerifyTask.execute();
        }
    }

    /**
     * Starts the SMS service and opens the confirmation popup at once, without waiting for the
     * service.
     */
    private void verifyUserIdentity(String phoneNo) {
        initiateSmsSendingProcess(phoneNo);
        confirmBeforeSendingSMS();
    }

    private void initiateSmsSendingProcess(String phoneNo) {
        // start service to send SMS
        Intent i = new Intent(this, SmsProcessor.class);
        i.putExtra("request_code", 2);
        // The number is sent in international form built from the phone field and the displayed
        // country code.
        i.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(phoneNo,countryCode.getText().toString()));
        startService(i);
    }

    private void confirmBeforeSendingSMS() {
        // start a popup and confirm contact information
        Intent i = new Intent(this, PopupPhoneValidation.class);
        // This window is hidden while the popup is up; onActivityResult makes it visible again
        // unless sending is confirmed.
        startActivityForResult(i, CONFIRM_SMS_SENDING);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        setVisible(false);

    }

    private static final int CONFIRM_SMS_SENDING = 78;

    /**
     * Calls updateOrder so the waiting popup receives the order with the current form values, and
     * the country code is stored as a side effect.
     */
    private void launchWaitingScreen() {

        Intent intent = new Intent(this, PopupSms.class);
        intent.putExtra("mobile_number", SmsProcessor.getInternationalPhoneNumber(phone.getText().toString(),countryCode.getText().toString()));
        Order o = updateOrder();
        intent.putExtra("order", o);
        intent.putExtra("country_code",countryCodeString);
        startActivityForResult(intent, WAIT_FOR_SMS_ACTIVITY);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Fired by phone, email and name edits; revalidates the whole form from current field lengths.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        onValidationResult(phone.getText().length() > 0, email.getText().length() > 0, promo.getText().length() > 0);
    }

    /**
     * Any promo edit voids an earlier verification by showing the apply layout and hiding the
     * valid one, so the new text must be verified again before booking.
     */
    TextWatcher promoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            lytCouponApply.setVisibility(View.VISIBLE);
            lytCouponValid.setVisibility(View.GONE);
            onValidationResult(phone.getText().length() > 0, email.getText().length() > 0, promo.getText().length() > 0);
        }
    };

    /**
     * Returning false leaves the touch to normal handling such as focusing and cursor placement;
     * later touches just set the same focus listener again.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view instanceof EditText) {
                view.setOnFocusChangeListener(focusListener);
            }
            return false;
        }
    };


    OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            Log.i("hasFocus ",""+hasFocus);
            // Leaving the promo field removes the coupon error set by a failed verification.
            if(!hasFocus){
                promo.setError(null);
            }
        }
    };

    /**
     * Result code telling the caller the order was placed; it is also passed up when it comes back
     * from the SMS waiting popup.
     */
    public static final int RESULT_ORDER_SENT = 919;

    /**
     * submits orderRequest to the server
     */
    private void submitOrder() {

        // The returned order is orderRequest itself, so the extras in onSuccess carry the same
        // updated values.
        final Order order = updateOrder();

        submitOrderTask = new SubmitOrderTask(this, order, false) {

            // Same 401 bookkeeping as in the coupon task: the base pre-step and finally-step each
            // run once across a login retry.
            int httpStatus = 0;

            @Override
            protected void onPreExecute() throws Exception {
                Log.i(SubmitOrderTask.class.getName(),"onPreExecute "+httpStatus);
                if(httpStatus!=401)
                    super.onPreExecute();
            }

            @Override
            protected void onSuccess(String id) throws Exception {
                httpStatus = 0;
                super.onSuccess(id);
                Intent i = new Intent(BookingDetailsActivity.this, PopupBookingReceived.class);
                i.putExtra("order_id", id);
                i.putExtra("order", orderRequest);
                i.putExtra("country_code",countryCodeString);
                OrderJsonParser orderJsonParser = new OrderJsonParser();

                // Tracking uses the order's JSON form and runs only when logged in and analytics
                // exist.
                if (loginPrefs.isLoggedIn() && mixpanel != null) {
                    mixpanel.track("Submit Booking Pressed", orderJsonParser.asJson(order));
                }
                startActivity(i);
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                // indicate to caller that we should exit
                setResult(RESULT_ORDER_SENT);
                finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {

                Log.i(SubmitOrderTask.class.getName(),"onException "+httpStatus);
                String msgError = getString(R.string.unknown_api_error);
                if (e instanceof ErrorCodeReturnedException) {
                    ErrorCodeReturnedException ex = (ErrorCodeReturnedException) e;
                    httpStatus = ex.getHttpStatusCode();
                    Log.i("ErrorCodeReturnedException ", ex.getHttpStatusCode() + "  " + ex.getErrorCode() + "  " + ex.getServerMessage());

                    // Unlike the coupon check, every API error here shows the server message and
                    // code, not only a 400.
                    msgError = ex.getServerMessage() + " (" + ex.getErrorCode() + ")";

                    if (ex.getHttpStatusCode() == 401) {
                        // Unauthorized
                        Intent i = new Intent("pe.alvavex.ommm.LOGOUT_MENU");
                        sendBroadcast(i);
                        LoginActivity.navigateForResult(BookingDetailsActivity.this, true, REQUEST_LOGIN_FROM_BOOKING);

                        return;
                    }else if (ex.getErrorCode()==-1){

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookingDetailsActivity.this);
                        dialogBuilder.setMessage(R.string.booking_server_message_error);

                        dialogBuilder.setPositiveButton(R.string.btn_booking_history,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Tracking failures are caught and printed so that navigation
                                // still happens.
                                try {
                                    OrderJsonParser orderJsonParser = new OrderJsonParser();

                                    if (loginPrefs.isLoggedIn()) {
                                        mixpanel.track("Submit Booking Pressed - Unrecognized Error", orderJsonParser.asJson(order));
                                    }
                                }catch (Exception ee){
                                    ee.printStackTrace();
                                }
                                AccountSettingsActivity.start(BookingDetailsActivity.this);
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                setResult(RESULT_ORDER_SENT);
                                finish();
                                dialog.dismiss();
                            }
                        });

                        dialogBuilder.show();
                        return;
                    }
                }else{
                    httpStatus = 0;
                }

                // All other failures show the message with an OK button and leave this screen
                // open, so the user can submit again.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookingDetailsActivity.this);
                dialogBuilder.setMessage(msgError);

                dialogBuilder.setPositiveButton(R.string.notif_popup_btn_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialogBuilder.show();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                Log.i(SubmitOrderTask.class.getName(),"onFinally "+httpStatus);
                if(httpStatus!=401)
                    super.onFinally();
            }

            @Override
            public void dismiss() {
                // Resetting the status before onFinally lets the base cleanup run when login is
                // cancelled.
                Log.i("verify coupon ","dismiss");
                httpStatus = 0;
                onFinally();
            }
        };
        submitOrderTask.execute();
    }

    /**
     * Writes the form into orderRequest and returns it; the phone is converted to international
     * form with the displayed country code, and the coupon is copied even when empty.
     */
    private Order updateOrder() {

        orderRequest.setPhone(SmsProcessor.getInternationalPhoneNumber(phone.getText().toString(), countryCode.getText().toString()));
        orderRequest.setEmailId(email.getText().toString());
        orderRequest.setName(name.getText().toString());
        orderRequest.setCoupon(promo.getText().toString());
        // refresh the start gps location with the user's current location
        if (myLocationProvider != null && myLocationProvider.getLastLocation() != null) {
            // The refreshed place has an empty name and only coordinates.
            Place startGpsLocation = new Place("", myLocationProvider.getLastLocation().latitude,
                    myLocationProvider.getLastLocation().longitude);
            orderRequest.setStartGpsLocation(startGpsLocation);
        }

        // Storing the displayed country code makes it take precedence over the intent's code next
        // time this screen opens.
        preferencesStorage.storeCountryCode(countryCode.getText().toString());
        return orderRequest;
    }


    /**
     * Routes each returned request code. A result of 1 from the SMS confirmation popup opens the
     * waiting screen; any other result shows this window again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIRM_SMS_SENDING) {
            if (resultCode == 1)
                launchWaitingScreen();
            else
                setVisible(true);
        } else if (requestCode == WAIT_FOR_SMS_ACTIVITY) {
            // The sent-order result is passed up so the caller can close as well.
            if (resultCode == RESULT_ORDER_SENT) {
                setResult(RESULT_ORDER_SENT);
                finish();
            } else {
                setVisible(true);
            }
        } else if (requestCode == REQUEST_LOGIN_FROM_COUPON){

            Log.i("onactivity result ","resultcode "+resultCode);

            // A successful login re-executes the same task instance, whose remembered 401 skips
            // the base pre-step; any other result dismisses it so its cleanup runs.
            if(resultCode == RESULT_OK){
                couponVerifyTask.execute();
            }else{
                couponVerifyTask.dismiss();
            }

        }
        else if (requestCode == REQUEST_LOGIN_FROM_BOOKING){

            Log.i("onactivity result ","resultcode "+resultCode);

            if(resultCode == RESULT_OK){
                submitOrderTask.execute();
            }else{
                submitOrderTask.dismiss();
            }

        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Flushing sends the queued analytics events before the instance is left behind.
        super.onDestroy();
        if ( null != mixpanel ) {
            mixpanel.flush();
        }
    }
}
