/*
 * Map activity base that, on every resume after the base resume, checks this activity's unread
 * notifications.
 */
package pe.alvavex.ommm.activities;

import pe.alvavex.activities.BaseMapActivity;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class BaseCustomerMapActivity extends BaseMapActivity {
	
	   @Override
		protected void onResume() {
			super.onResume();
			
			UnreadNotificationsControl.checkUnreadNotification(this);
		}
	}
