package pe.alvavex.ommm.activities;

import roboguice.activity.RoboFragmentActivity;

import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

/**
 * Injected screen with support loaders. Checks for unread notifications each time the screen returns to the foreground.
 */
public class BaseCustomerRoboFragmentActivity extends RoboFragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Follows super.onResume, so every return to the foreground triggers the check.
		UnreadNotificationsControl.checkUnreadNotification(this);
	}
}
