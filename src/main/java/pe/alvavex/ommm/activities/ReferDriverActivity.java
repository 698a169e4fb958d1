/*
 * Lets a user refer a driver by name, phone and city, and shows what a referral earns on a second
 * tab. onCreate shows either the form or the profile widget's sign-up prompt, depending on whether
 * a phone number is stored. It also wires text watchers that mark each field complete and starts a
 * loader whose GetReferInfo fetches referral info off the main thread. The loader callbacks fill
 * the earnings text and message list, or toast and close the screen on failure. submitDetails
 * validates the fields in order and sends a ReferDriverTask whose success opens a popup.
 * onActivityResult routes that popup, the profile sign-up flow and other returns.
 */
package pe.alvavex.ommm.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.entity.ReferDriver;
import pe.alvavex.entity.ReferInfo;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.api.ReferDriverManager;
import pe.alvavex.ommm.api.ReferDriverTask;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.ommm.widgets.ProfileWidget;
import pe.alvavex.utils.AdapterFiller;
import pe.alvavex.utils.IsNetworkConnected;
import pe.alvavex.utils.ProgressDialogFactory;
import pe.alvavex.widget.ToastFactory;

import roboguice.content.RoboAsyncTaskLoader;
import roboguice.inject.InjectView;

/**
 * Implements TextWatcher itself so that one afterTextChanged serves all three input fields.
 */
public class ReferDriverActivity extends BaseActivity implements TextWatcher {

    /**
     * CONFIRM_SMS_SENDING, GENERIC_POPUP_CLOSE and WAIT_FOR_SMS_ACTIVITY are request codes matched
     * in onActivityResult; within this class only GENERIC_POPUP_CLOSE is passed to
     * startActivityForResult.
     */
    private static final int CONFIRM_SMS_SENDING = 78;
    public static final int GENERIC_POPUP_CLOSE = 921;
    /**
     * Result code set for whoever launched this screen, once ReferDriverTask reports success.
     */
    public static final int RESULT_DRIVER_REFERAL_SENT = 920;
    private ProgressDialog progressDialog;
    private static final String TAG = ReferDriverActivity.class.getSimpleName();
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;

    @Inject private ToastFactory toastFactory;

    /**
     * Copies the loaded message list into adapterInfo, which backs itemsListView.
     */
    private AdapterFiller<String> infoFiller = new AdapterFiller<String>();
    private ArrayAdapter<String> adapterInfo;

    @InjectView(R.id.header) private HeaderWidget headerWidget;

    @InjectView(R.id.profile_widget) private ProfileWidget profileWidget;

    @Inject
    private PreferencesStorage preferencesStorage;

    LinearLayout ll_driver_form,ll_refer_info;
    TextView tv_refer_form,tv_refer_info,tv_refer_earn,tv_earn;
    EditText driverName,driverPhone,driverCity;
    RelativeLayout submitButtonLayout;
    LinearLayout referButtons;

    private ListView itemsListView;
    private View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.refer_driver_3);

        // headerClickListener is a field set during construction, so it already exists when
        // onCreate passes it here.
        headerWidget.initialize(this, "double_mode", true,
                new ArrayList<String>( Arrays.asList( getResources().getString(R.string.refer_driver_title),getResources().getString(R.string.refer_history_title))),
                new int[] {R.drawable.iv_header_refer_driver, R.drawable.iv_header_refer_history},
                headerClickListener);


        tv_earn = (TextView)findViewById(R.id.tv_earn_value);
        driverPhone = (EditText)findViewById(R.id.et_driver_phone);
        driverCity = (EditText)findViewById(R.id.et_driver_city);
        driverName = (EditText)findViewById(R.id.et_driver_name);
        tv_refer_form = (TextView)findViewById(R.id.tv_refer_form);
        tv_refer_info = (TextView)findViewById(R.id.tv_refer_info);
        tv_refer_earn = (TextView)findViewById(R.id.tv_refer_earn);
        submitButtonLayout = (RelativeLayout)findViewById(R.id.submitButtonLayout);
        ll_driver_form = (LinearLayout)findViewById(R.id.ll_driver_form);
        ll_refer_info = (LinearLayout)findViewById(R.id.ll_refer_info);
        referButtons = (LinearLayout)findViewById(R.id.referButtons);

        itemsListView = (ListView) findViewById(R.id.itemsList);

        // The footer holds the terms link and is added to the list once, then toggled together
        // with the info panel; it starts hidden because the form tab is shown first.
        footer = getLayoutInflater().inflate(R.layout.footer_refer_info, null);
        itemsListView.addFooterView(footer);
        footer.setVisibility(View.GONE);

        adapterInfo = new ArrayAdapter<String>(this,R.layout.list_item_refer_info,R.id.tv_name_selection);
        itemsListView.setAdapter(adapterInfo);

        // A stored, non-empty phone number counts as signed up and shows the referral form;
        // otherwise the profile widget's sign-up prompt is shown and the form stays hidden until
        // PROFILE_POPUP_CLOSE comes back.
        if (preferencesStorage.getPhoneNumber() != null && !preferencesStorage.getPhoneNumber().equals("")) {
            profileWidget.setVisibility(View.GONE);
            ll_refer_info.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            ll_driver_form.setVisibility(View.VISIBLE);
            referButtons.setVisibility(View.VISIBLE);
            submitButtonLayout.setVisibility(View.VISIBLE);
        } else {
            profileWidget.initialize(this, preferencesStorage);
            profileWidget.setVisibility(View.VISIBLE);
            profileWidget.updateSignUpButtonText(getResources().getString(R.string.sign_up_learn));
            ll_driver_form.setVisibility(View.GONE);
            referButtons.setVisibility(View.GONE);
            ll_refer_info.setVisibility(View.GONE);
        }

        // All three fields share afterTextChanged, which refreshes every completion marker on any
        // edit.
        driverPhone.addTextChangedListener(this);
        driverCity.addTextChangedListener(this);
        driverName.addTextChangedListener(this);

        footer.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ReferDriverActivity.this, PopupTerms.class);
                startActivity(i);
            }
        });

        final View activityRootView = findViewById(R.id.activityRoot);
        // Runs on every global layout pass of the root view, so any resize re-evaluates the submit
        // button.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        // With 1080 wide by 1920 high the ratio is 0.5625, so the else branch
                        // runs; a zero height with positive width gives Infinity and hides the
                        // button, and both zero gives NaN, which fails the comparison.
                        int heightView = activityRootView.getHeight();
                        int widthView = activityRootView.getWidth();
                        // Hide the submit button while the layout is wider than tall
                        if(1.0 * widthView / heightView > 1.0){

                            submitButtonLayout.setVisibility(View.GONE);
                        }
                        else {
                            // Restores the button only while the form tab is active, so it stays
                            // hidden on the info tab.
                            if (ll_driver_form.getVisibility() == View.VISIBLE)
                                submitButtonLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });


        // Loader id 0 with no arguments; referInfo is a field initialised before onCreate, and its
        // onCreateLoader shows the progress dialog.
        getSupportLoaderManager().initLoader(0, null, referInfo);



    }

    /**
     * Returns the four referral text resources in a fixed order.
     */
    private String[] getInfoDetails(){
        String[] strings = {getResources().getString(R.string.driver_referral_txt_1),
                getResources().getString(R.string.driver_referral_txt_2),
                getResources().getString(R.string.driver_referral_txt_3),
                getResources().getString(R.string.driver_referral_txt_4)};

        return strings;
    }

    /**
     * Index 0 is this screen's own tab and only logs; index 1 opens ReferHistoryActivity and
     * finishes this one, so the tabs swap rather than stack.
     */
    HeaderWidget.HeaderTextClickedListener headerClickListener = new HeaderWidget.HeaderTextClickedListener() {

        @Override
        public void onClicked(int index) {
            if (index == 0) {
                Log.d("ReferActivity: ","Index 0");
            } else {
                Log.d("ReferActivity: ","Index 1");
                Intent i = new Intent(ReferDriverActivity.this, ReferHistoryActivity.class);
                i.putExtra("key",'2');
                startActivity(i);
                finish();
            }
        }
    };



    /**
     * Switches to the info tab: highlights its label, shows the info panel and terms footer, and
     * hides the form and the submit button.
     */
    public void headerDetailsClicked(View view){
        tv_refer_info.setBackground(getBaseContext().getResources().getDrawable(R.drawable.select_cab_orange_left_en));
        tv_refer_info.setTextColor(Color.WHITE);
        tv_refer_form.setBackground(getBaseContext().getResources().getDrawable(R.drawable.bg_light_grey_left));
        tv_refer_form.setTextColor(R.color.manual_tv_gray);

        ll_refer_info.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        ll_driver_form.setVisibility(View.GONE);
        submitButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Counterpart of headerDetailsClicked for the form tab; the global layout listener may hide
     * the submit button again on the next pass if the view is wider than tall.
     */
    public void formClicked(View view){
        tv_refer_form.setBackground(getBaseContext().getResources().getDrawable(R.drawable.select_cab_orange_left_en));
        tv_refer_form.setTextColor(Color.WHITE);
        tv_refer_info.setBackground(getBaseContext().getResources().getDrawable(R.drawable.bg_light_grey_left));
        tv_refer_info.setTextColor(R.color.manual_tv_gray);
        ll_refer_info.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        ll_driver_form.setVisibility(View.VISIBLE);
        submitButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Ignores its argument and checks all three fields, because one watcher serves them all; any
     * text, even spaces, gets the completed background.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(driverName.getText().length() > 0)
            findViewById(R.id.isNameComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else
            findViewById(R.id.isNameComplete).setBackgroundResource(R.drawable.popup_btn_right);
        if(driverPhone.getText().length() > 0)
            findViewById(R.id.isPhoneComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else
            findViewById(R.id.isPhoneComplete).setBackgroundResource(R.drawable.popup_btn_right);
        if(driverCity.getText().length() > 0)
            findViewById(R.id.isCityComplete).setBackgroundResource(R.drawable.select_cab_right_en);
        else
            findViewById(R.id.isCityComplete).setBackgroundResource(R.drawable.popup_btn_right);
    }


    /**
     * Checks run in order and stop at the first failure, which toasts and focuses that field;
     * "98765" (5 characters) fails the phone-length check, while 10 or more characters pass.
     */
    public void submitDetails(View v){
        if (TextUtils.isEmpty(driverName.getText())) {
            toastFactory.generate("Driver Name not specified", Toast.LENGTH_SHORT).show();
            driverName.requestFocusFromTouch();
        } else if (TextUtils.isEmpty(driverPhone.getText())) {
            toastFactory.generate("Driver Phone number not specified", Toast.LENGTH_SHORT).show();
            driverPhone.requestFocusFromTouch();
        } else if (driverPhone.getText().length() < 10) {
            toastFactory.generate("Please enter a 10 digit driver phone number", Toast.LENGTH_SHORT).show();
            driverPhone.requestFocusFromTouch();
        } else if (TextUtils.isEmpty(driverCity.getText())) {
            toastFactory.generate("Driver City not specified", Toast.LENGTH_SHORT).show();
            driverCity.requestFocusFromTouch();
        } else {
            submitReferral();
        }
    }

    /**
     * Builds the referral from the current field text and runs it asynchronously; only the success
     * path is overridden here.
     */
    private void submitReferral() {

                ReferDriver referDriver = createDriverReferral();
                new ReferDriverTask(ReferDriverActivity.this, referDriver) {

                    @Override
                    protected void onSuccess(Long referenceId) throws Exception {
                        super.onSuccess(referenceId);

                        Intent i = new Intent(ReferDriverActivity.this, GenericPopup.class);

                        i.putExtra("btn_yes",true);
                        i.putExtra("yes_btn_txt",getBaseContext().getString(R.string.refer_ok));
                        i.putExtra("btn_no", false);
                        i.putExtra("title", getBaseContext().getString(R.string.refer_received));
                        i.putExtra("mess", getBaseContext().getString(R.string.refer_success));
                        i.putExtra("is_cancel", false);
                        // Requested with GENERIC_POPUP_CLOSE so that closing the popup lands in
                        // onActivityResult, which can move on to the history screen.
                        startActivityForResult(i, GENERIC_POPUP_CLOSE);
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

                        // Set after the popup starts, so the caller sees
                        // RESULT_DRIVER_REFERAL_SENT when this screen finishes.
                        setResult(RESULT_DRIVER_REFERAL_SENT);
                    }
                }.execute();
    }

    /**
     * Copies the raw field text; validation already happened in submitDetails.
     */
    private ReferDriver createDriverReferral() {
        ReferDriver referDriver = new ReferDriver();
        referDriver.setDriverName(driverName.getText().toString());
        referDriver.setDriverCity(driverCity.getText().toString());
        referDriver.setDriverPhone(driverPhone.getText().toString());
        return referDriver;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode 1 on CONFIRM_SMS_SENDING makes the profile widget show its waiting screen.
        if (requestCode == CONFIRM_SMS_SENDING) {
            if (resultCode == 1) {
                profileWidget.launchWaitingScreen();
            }
        } else if (requestCode == WAIT_FOR_SMS_ACTIVITY) {
            // Passes RESULT_CUSTOMER_UPDATED back to whoever started this activity.
            if (resultCode == ProfileActivity.RESULT_CUSTOMER_UPDATED) {
                setResult(ProfileActivity.RESULT_CUSTOMER_UPDATED);
            }
        } else if (requestCode == GENERIC_POPUP_CLOSE && profileWidget.getVisibility() != View.VISIBLE){
            Intent i = new Intent(ReferDriverActivity.this, ReferHistoryActivity.class);
            startActivity(i);
            finish();
        } else if(requestCode == ProfileWidget.PROFILE_POPUP_CLOSE){

            {
                    profileWidget.setVisibility(View.GONE);
                    ll_driver_form.setVisibility(View.VISIBLE);
                    submitButtonLayout.setVisibility(View.VISIBLE);
                    referButtons.setVisibility(View.VISIBLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * These callbacks keep their own progressDialog, shown in onCreateLoader and dismissed in both
     * onLoadFinished and onLoaderReset.
     */
    LoaderManager.LoaderCallbacks<ReferInfo> referInfo = new LoaderManager.LoaderCallbacks<ReferInfo>() {
        private ProgressDialog progressDialog;

        @Override
        public Loader<ReferInfo> onCreateLoader(int id, Bundle args) {
            progressDialog = ProgressDialogFactory.show(ReferDriverActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(ReferDriverActivity.this));
            return new GetReferInfo(ReferDriverActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<ReferInfo> loader, ReferInfo driverReferInfo) {
            // A non-zero amount, such as currency "USD" with 50, shows "USD 50" and fills the
            // message list; a zero amount hides the value and leaves the list unfilled.
            if (driverReferInfo != null) {
                if(driverReferInfo.getReferAmt() != 0) {
                    tv_earn.setText(driverReferInfo.getCurrency() + " " + driverReferInfo.getReferAmt());
                    tv_earn.setVisibility(View.VISIBLE);
                    tv_refer_earn.setText(R.string.refer_driver_and_earn);
                    infoFiller.fill(adapterInfo,driverReferInfo.getMessages());
                } else {
                    tv_earn.setVisibility(View.GONE);
                    tv_refer_earn.setText(R.string.refer_driver_title);
                }
            } else if (driverReferInfo == null) {
                // A null result is what loadInBackground returns on any exception; the toast tells
                // missing connectivity apart from other errors, and the activity then finishes.
                int stringResId = R.string.unknown_api_error;
                if (!IsNetworkConnected.isConnectedToInternet(getBaseContext())) {
                    stringResId = R.string.network_error;
                }
                toastFactory.generate(stringResId, Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed before finish, so it closes while its activity is still
            // alive.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (driverReferInfo == null)
                finish();

        }

        @Override
        public void onLoaderReset(Loader<ReferInfo> loader) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }
    };

    public static class GetReferInfo extends RoboAsyncTaskLoader<ReferInfo> {

        @Inject
        private ReferDriverManager driverManager;

        public GetReferInfo(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad on every start means each start fetches fresh data; no result is cached or
            // redelivered here.
            forceLoad();
        }

        @Override
        public ReferInfo loadInBackground() {
            ReferInfo detailsOfOrder = null;
            // Any exception is logged and becomes a null result, which onLoadFinished treats as
            // failure.
            try {
                detailsOfOrder = driverManager.getReferInfo();
            } catch (Exception e) {
                Log.e(getClass().getName(), "Problem during downloading order", e);
                e.printStackTrace();
            }
            return detailsOfOrder;
        }
    }

    public boolean isValidEmailId(String name){

        if(name.length() == 0)
            return false;

        String emailRegex = "^\\D.+@.+\\.[a-z]+";

        Pattern emailPat = Pattern.compile(emailRegex);

        Matcher matcher = emailPat.matcher(name);
        return matcher.matches();
    }
}
