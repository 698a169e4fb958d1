package pe.alvavex.ommm.activities;

import pe.alvavex.activities.BaseActivity;

import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

/**
 * Base screen with the action bar configurator and support loaders. Checks for unread notifications each time the screen returns to the foreground.
 */
public class BaseCustomerActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after super.onResume, so the check happens on every return to the foreground.
		UnreadNotificationsControl.checkUnreadNotification(this);
	}
}
