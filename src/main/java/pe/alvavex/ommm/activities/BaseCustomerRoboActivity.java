package pe.alvavex.ommm.activities;

import roboguice.activity.RoboActivity;

import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

/**
 * Plain injected screen; it sets no content view, so subclasses may still request window features. Checks for unread notifications each time the screen returns to the foreground.
 */
public class BaseCustomerRoboActivity extends RoboActivity {

	@Override
	protected void onResume() {
		super.onResume();

		// Called after the superclass has resumed, on every return to the foreground.
		UnreadNotificationsControl.checkUnreadNotification(this);
	}
}
