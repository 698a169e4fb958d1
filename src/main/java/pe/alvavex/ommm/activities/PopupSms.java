/*
 * Shows a popup window that waits for SMS phone verification and then sends one pending request.
 * That request is an order, a driver referral or a customer signup, chosen from the parcelable
 * extras in that priority. A Handler counts down from COUNT_DOWN_MAX one second at a time; at zero
 * it swaps the countdown for a manual code field, and a typed code is handed to the SmsProcessor
 * service. Verification results come back as EventBus success and failure events delivered on the
 * main thread, so the activity registers in onCreate and unregisters in onDestroy. The
 * phoneVerified flag lets onResume submit after a pause, and the shared orderSubmitted flag keeps
 * each popup to a single submission.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import pe.alvavex.entity.Customer;
import pe.alvavex.entity.Order;
import pe.alvavex.entity.ReferDriver;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ReferDriverTask;
import pe.alvavex.ommm.api.RegistrationResponse;
import pe.alvavex.ommm.api.SignCustomerTask;
import pe.alvavex.ommm.api.SubmitOrderTask;
import pe.alvavex.verification.SmsProcessor;
import pe.alvavex.widget.ToastFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class PopupSms extends BaseCustomerRoboActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Full number from the "mobile_number" extra. A success event counts only if its phone number
     * contains this string. It is also passed to SmsProcessor for manual codes and stored after
     * signup when mobileNumberWOCC is absent.
     */
    @InjectExtra("mobile_number")
    String mobileNumber;
    /**
     * Read from the "mobile_number_wo_cc" extra in onCreate. When non-null, it is the number
     * written to preferences after a successful signup, taking precedence over mobileNumber.
     */
    String mobileNumberWOCC;
    @InjectExtra("country_code") private String countryCodeString;
    @InjectView(R.id.tv_popup_title) TextView headerTitle;
    @InjectView(R.id.tv_popup_mess) TextView popupMessage;
    @InjectView(R.id.waitTimeCountDownTextView) TextView countDownTextView;
    @InjectView(R.id.manualConfirmButton) Button confirmButton;
    @InjectView(R.id.manualAuthCodeEditText) EditText manualAuthCodeEditText;
    @InjectView(R.id.oneButtonLayout) RelativeLayout oneButtonLayout;
    /**
     * The "parent_source" extra. After the signup confirmation popup closes, any non-null value
     * other than "PROFILE" leads to ReferDriverActivity, while null or "PROFILE" leads to
     * ProfileActivity.
     */
    private String source;

    private Order orderRequest;
    private ReferDriver referDriver;
    private Customer customer;
    /**
     * One flag shared by all three submit methods. Once any of them starts a task, later success
     * events or resumes send nothing further from this popup.
     */
    private boolean orderSubmitted;
    /**
     * Set only by a matching success event. onResume checks it so a verification that arrived
     * before a pause still triggers the submission when the popup comes back.
     */
    private boolean phoneVerified;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject Context context;

    private View.OnClickListener closePopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the popup pass through to the windows behind it instead of being
        // consumed. The window is also told about those outside touches.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.popup_sms);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Copies the current window attributes and overrides only the size, so the popup spans the
        // screen width but is only as tall as its content.
        LayoutParams lp = new LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        // Any of the three parcelables may be missing and come back null. The first non-null one
        // in the order "order", "driver_referral", "customer_signup" decides what gets submitted.
        Bundle extras = getIntent().getExtras();
        this.orderRequest = extras.getParcelable("order");
        this.referDriver = extras.getParcelable("driver_referral");
        this.customer = extras.getParcelable("customer_signup");
        this.source = extras.getString("parent_source");
        this.mobileNumberWOCC = extras.getString("mobile_number_wo_cc");

        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });


        EventBus eventBus = EventBus.getDefault();
        // Needed so the two onEventMainThread methods below receive verification events. It is
        // paired with the unregister call in onDestroy.
        eventBus.register(this);


        // The close control stays hidden while the countdown runs, so the user cannot dismiss the
        // popup early; handleTimeOut shows it again.
        findViewById(R.id.closeLayout).setVisibility(View.INVISIBLE);
        if (orderRequest != null){
            Log.d("WaitForSmsActivity: onCreate: ", orderRequest.getEmailId() + "");
        }else {
            Log.d("WaitForSmsActivity: onCreate: ", "Order object is null");
        }
        headerTitle.setText("Waiting...");
        popupMessage.setVisibility(View.INVISIBLE);
        countDownTextView.setText(String.valueOf(COUNT_DOWN_MAX));

        confirmButton.setOnClickListener(this);
        oneButtonLayout.setVisibility(View.INVISIBLE);
        manualAuthCodeEditText.setOnEditorActionListener(this);

        // Queues the first tick with no delay, so it runs as soon as the main thread is free and
        // immediately replaces the initial 10 with 9.
        countDown(0);
    }

    /**
     * Ticks start at 0 ms and then come 1000 ms apart. The count goes 10→9 at 0 s, 9→8 at 1 s, …
     * 1→0 at 9 s, so the manual entry appears about nine seconds after the popup opens.
     */
    private static final int COUNT_DOWN_MAX = 10;
    /**
     * Used only as Message.what to tell tick messages apart; its numeric value plays no part in
     * the count.
     */
    private static final int UPDATE_COUNT_DOWN = 10;

    private int count = COUNT_DOWN_MAX;

    /**
     * Created as a field while the activity is constructed on the main thread, so its messages run
     * on the UI thread and may update views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("verification", "handleMessage " + msg);
            switch (msg.what) {
                case UPDATE_COUNT_DOWN:
                    handleCountDownUpdate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pre-decrements before displaying, so the text shows the remaining count after this tick. It
     * keeps rescheduling itself one second later until count reaches zero.
     */
    private void handleCountDownUpdate() {
        Log.d("verification", "handleCOuntDownUpdate");
        countDownTextView.setText(String.valueOf(--count));
        if (count <= 0) {
            handleTimeOut();
        } else {
            countDown(1000);
        }
    }

    private void handleTimeOut() {
        Log.d("verification", "handleTimeout");
        // Drops any tick still queued so the countdown cannot continue once manual entry is shown.
        handler.removeMessages(UPDATE_COUNT_DOWN);

        // Switches the popup into manual mode: code field with focus, confirm button, explanatory
        // text and close control.
        oneButtonLayout.setVisibility(View.VISIBLE);
        manualAuthCodeEditText.setVisibility(View.VISIBLE);
        manualAuthCodeEditText.requestFocus();
        confirmButton.setVisibility(View.VISIBLE);

        headerTitle.setText(R.string.popup_sms_title);
        popupMessage.setText(R.string.popup_sms_message);
        popupMessage.setVisibility(View.VISIBLE);
        findViewById(R.id.closeLayout).setVisibility(View.VISIBLE);
        countDownTextView.setVisibility(View.GONE);

    }

    /**
     * Submits on resume once the phone number has been verified. The orderSubmitted flag keeps
     * repeated resumes from sending a second request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //call to server
        if (!phoneVerified) {
            return;
        }
        // Uses the same priority order as the success event handler, so a resume submits whatever
        // a verified event would have.
        if (orderRequest != null){
            submitOrder();
        } else if (referDriver != null){
            submitReferral();
        }else if (customer != null){
            submitCustomerSignup();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus eventBus = EventBus.getDefault();
        // Unregisters before super.onDestroy so no verification event is delivered to a destroyed
        // activity.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Each call queues exactly one UPDATE_COUNT_DOWN message. Only handleCountDownUpdate calls it
     * again, so at most one tick is pending at a time.
     */
    private void countDown(long delay) {
        Log.d("verification", "countDown: " + count);
        Message msg = handler.obtainMessage();
        msg.what = UPDATE_COUNT_DOWN;
        handler.sendMessageDelayed(msg, delay);
    }


    public void onEventMainThread(SmsProcessor.PhoneVerificationSuccessEvent event) {
        Log.d("PopupSMS", "onEventMainThread");
        // Uses contains rather than equals, so an event number with extra characters around
        // mobileNumber still matches. An event for another number is ignored.
        if (event.getPhoneNumber().contains(mobileNumber)) {
            phoneVerified = true;
            if (orderRequest != null){
                submitOrder();
            } else if (referDriver != null){
                submitReferral();
            }else if (customer != null){
                submitCustomerSignup();
            }
        }
    }

    /**
     * Only shows a toast; the popup stays open so the user can type another code.
     */
    public void onEventMainThread(SmsProcessor.PhoneVerificationFailureEvent event) {
        Toast.makeText(this, "Invalid authorization code", Toast.LENGTH_LONG).show();
    }

    private void submitOrder() {
        // The flag is set as soon as the task starts, not when it succeeds. As a result, this
        // popup never sends a second order, even if the first one does not succeed.
        if (!orderSubmitted) {
            Log.d("WaitForSMSActivity: submitOrder: Order: ",""+ orderRequest.getEmailId());
            SubmitOrderTask task = new SubmitOrderTask(this, orderRequest, false) {
                @Override
                protected void onSuccess(String createdOrderId) throws Exception {
                    super.onSuccess(createdOrderId);
                    Intent intent = new Intent(PopupSms.this, PopupBookingReceived.class);
                    intent.putExtra("order_id", createdOrderId);
                    intent.putExtra("order", orderRequest);
                    intent.putExtra("country_code", countryCodeString);
                    startActivity(intent);
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    // RESULT_ORDER_SENT tells the caller that the order was created before this
                    // popup closes.
                    setResult(BookingDetailsActivity.RESULT_ORDER_SENT);
                    finish();
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                }

            };
            task.execute();
            orderSubmitted = true;
        }
    }

    private void submitReferral() {
        // Shares the orderSubmitted guard with the order and signup paths. On success, it shows a
        // GenericPopup confirming the referral.
        if (!orderSubmitted) {
            Log.d("PopupSms:  ","submitReferral");
            ReferDriverTask task = new ReferDriverTask(this, referDriver) {
                @Override
                protected void onSuccess( Long referenceID) throws Exception {
                    super.onSuccess(referenceID);
                    //show generic popup to confirm the user has been referred
                    Intent i = new Intent(PopupSms.this, GenericPopup.class);
                    i.putExtra("btn_yes", true);
                    i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
                    i.putExtra("btn_no", false);
                    i.putExtra("title", getBaseContext().getString(R.string.refer_received));
                    i.putExtra("mess", getBaseContext().getString(R.string.refer_success));
                    i.putExtra("is_cancel", false);
                    // This popup is hidden rather than finished, so that onActivityResult can
                    // react when GenericPopup (request GENERIC_POPUP_CLOSE) closes.
                    startActivityForResult(i, ProfileActivity.GENERIC_POPUP_CLOSE);
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    setResult(ReferDriverActivity.RESULT_DRIVER_REFERAL_SENT);
                    setVisible(false);
                }

            };
            task.execute();
            orderSubmitted = true;
        }
    }

    private void submitCustomerSignup() {
        // Here the flag is set before the device details are read and the task is built, and set
        // again after execute.
        if (!orderSubmitted) {
            Log.d("PopupSms:  ","submitCustomer");
            orderSubmitted = true;
            //build customer params
            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String myVersion = Build.VERSION.RELEASE;
            String language = this.getResources().getConfiguration().locale.getLanguage();
            String locale = this.getResources().getConfiguration().locale.getCountry();
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

            SignCustomerTask task = new SignCustomerTask(this, customer, locale, deviceName, android_id, language, myVersion) {
                @Override
                protected void onSuccess(RegistrationResponse response) throws Exception {
                    super.onSuccess(response);
                    //show generic popup
                    Intent i = new Intent(PopupSms.this, GenericPopup.class);
                    i.putExtra("btn_yes", true);
                    i.putExtra("yes_btn_txt", getBaseContext().getString(R.string.refer_ok));
                    i.putExtra("btn_no", false);
                    i.putExtra("title", getBaseContext().getString(R.string.profile_success));
                    // The message is chosen before the new number is stored below. A non-empty
                    // stored number gives the "update" text; an empty one gives the "create" text.
                    if (preferencesStorage.getPhoneNumber() != null && !preferencesStorage.getPhoneNumber().equals("")) {
                        i.putExtra("mess", getBaseContext().getString(R.string.profile_update));
                    }else{
                        i.putExtra("mess", getBaseContext().getString(R.string.profile_create));
                    }
                    i.putExtra("is_cancel", false);
                    startActivityForResult(i, ProfileActivity.GENERIC_POPUP_CLOSE);

                    //update phone # in shared preferences
                    if (mobileNumberWOCC != null) {
                        preferencesStorage.storePhoneNumber(mobileNumberWOCC);
                    }else{
                        preferencesStorage.storePhoneNumber(mobileNumber);
                    }
                    overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    setResult(ProfileActivity.RESULT_CUSTOMER_UPDATED);
                    // Hidden rather than finished so that onActivityResult can route onward once
                    // the GenericPopup closes.
                    setVisible(false);
                }

            };
            task.execute();
            orderSubmitted = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manualConfirmButton:
                handleManualConfirmation();
                break;
            default:
                break;
        }
    }

    /**
     * An empty field only shows a toast. Otherwise the code and number go to the SmsProcessor
     * service, and its outcome returns as one of the two EventBus events above.
     */
    private void handleManualConfirmation() {
        String authCode = manualAuthCodeEditText.getText().toString();
        if (authCode.length() == 0) {
            ToastFactory.generateStatic(this, "Invalid authorization code", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SmsProcessor.class);
            intent.putExtra("auth_code", authCode);
            intent.putExtra("request_code", 4);
            intent.putExtra("mobile_number", mobileNumber);
            startService(intent);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        // The keyboard's Send action, or any key event with ACTION_DOWN such as Enter on a
        // hardware keyboard, confirms the code. Returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            handleManualConfirmation();
            handled = true;
        } else if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleManualConfirmation();
                handled = true;
            }
        }
        return handled;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (KeyEvent.KEYCODE_BACK == event.getAction()) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("PopupSms:  ", "onActivityResult");
        //come back either from main or profile screen
        if (requestCode == ProfileActivity.GENERIC_POPUP_CLOSE && referDriver != null){
                Intent i = new Intent(this, ReferHistoryActivity.class);
                startActivity(i);
                finish();
        }else if (requestCode == ProfileActivity.GENERIC_POPUP_CLOSE){
            Intent i;
            // Signup flow: the next screen depends on where the popup was opened from, as recorded
            // in source.
            if (source != null && !source.equals("PROFILE")) {
                i = new Intent(this, ReferDriverActivity.class);
            }else{
                i = new Intent(this, ProfileActivity.class);
            }
            startActivity(i);
            finish();
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
