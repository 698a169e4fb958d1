/*
 * Profile screen that hosts a HeaderWidget and a ProfileWidget fed by the stored preferences. The
 * FROM_NAVIGATE extra picks the header mode: coming from login shows the new-profile title with
 * the widget's help listener, and anything else shows the plain profile title. onActivityResult
 * routes results from SMS confirmation, the SMS wait popup, login and the Play Store back to the
 * widget or closes the screen. A broadcast receiver for the EXIT_APP action finishes the screen
 * and is registered in onCreate and unregistered in onDestroy.
 */
package pe.alvavex.ommm.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.activities.BaseActivity;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.widgets.HeaderWidget;
import pe.alvavex.ommm.widgets.ProfileWidget;
import pe.alvavex.utils.NavigationRequest;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;

@ContentView(R.layout.activity_profile)
public class ProfileActivity extends BaseActivity {

    public static final String FROM_NAVIGATE = "from_navigate";
    public static final String FROM_LOGIN= "from_login";
    public static final String FROM_MENU= "from_menu";
    public static final String VALIDATE= "validate";
    /**
     * Request code PopupSms uses when it starts GenericPopup; its onActivityResult checks for this
     * value.
     */
    public static final int GENERIC_POPUP_CLOSE = 921;
    public static final int WAIT_FOR_SMS_ACTIVITY = 12;

    private static final int CONFIRM_SMS_SENDING = 78;
    /**
     * Result code PopupSms sets after a successful customer signup.
     */
    public static final int RESULT_CUSTOMER_UPDATED = 922;
    public static final int RESULT_CUSTOMER_CREATED = 923;
    private static final String TAG = "ProfileActivity";
    @InjectView(R.id.profile_widget)
	private ProfileWidget profileWidget;
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;
    @Inject
    private PreferencesStorage preferencesStorage;
    private String from;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        from = getIntent().getStringExtra(FROM_NAVIGATE);
        // Called on the constant, so a missing extra (null) falls safely into the else branch.
        if (FROM_LOGIN.equalsIgnoreCase(from)){
            headerWidget.initialize(this, "single_mode", true,
                    new ArrayList<>(Arrays.asList(getResources().getString(R.string.profile_new))),null,
                    profileWidget.clickHelpListener, 0, true, false);
        }else{
            headerWidget
                    .initialize(this, "single_mode", true,
                            new ArrayList<>(Arrays.asList(getResources().getString(R.string.profile_title))), null, null);
        }
        profileWidget.initialize(this, preferencesStorage);

        exitReceiver = new ExitReceiver();
        registerReceiver(exitReceiver, new IntentFilter("pe.alvavex.ommm.EXIT_APP"));
    }

	@Override
	protected void onResume() {
		super.onResume();
	}


    @Override
    public void onBackPressed(){
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG+": onActivityResult: ","Request Code: "+ requestCode + ", Result Code: "+ resultCode );
		if (requestCode == CONFIRM_SMS_SENDING) {
			if (resultCode == 1) {
				profileWidget.launchWaitingScreen();
			}
		}else if (requestCode == WAIT_FOR_SMS_ACTIVITY) {
            // Passes the signup result on to this screen's own caller before closing.
            if (resultCode == RESULT_CUSTOMER_UPDATED) {
                //come back to the parent screen
                setResult(RESULT_CUSTOMER_UPDATED);
                finish();
            }
        }else if (requestCode == RESULT_CUSTOMER_UPDATED) {
                //come back to the parent screen
                finish();
        }else if (requestCode == RESULT_CUSTOMER_CREATED) {
            //come back to the parent screen
            setResult(RESULT_CUSTOMER_CREATED);
            finish();
        }else if (requestCode == NavigationRequest.REQUEST_LOGIN) {
			// A failed or cancelled login closes the profile screen; a successful one refreshes
			// the widget.
			if (resultCode == RESULT_OK) {
                profileWidget.refreshCallback();
			} else {
				finish();
			}
        } else if (requestCode == NavigationRequest.REQUEST_PLAY_STORE) {
            profileWidget.loadProperties(true);
        } else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    private ExitReceiver exitReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(exitReceiver);
    }

    /**
     * Inner, non-static class, so finish() closes this ProfileActivity when the exit broadcast
     * arrives.
     */
    private class ExitReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(ExitReceiver.class.getName(), " handleReceiver");
            finish();
        }
    }

}
