/*
 * Keeps a single unread-notification flag in the private prefs_notifications preferences file, so
 * the flag survives restarts and can be read from any Context.
 */
package pe.alvavex.ommm.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pe.alvavex.ommm.activities.NotificationsActivity;

public class UnreadNotificationsControl {
	
	
	/**
	 * commit() writes synchronously and blocks the caller until the value is stored. A null
	 * Boolean would fail when it is unboxed for putBoolean.
	 */
	public static void setUnreadNotification(Context context, Boolean isNotificationUnread) {
		SharedPreferences sp = context.getSharedPreferences("prefs_notifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_unread_notification", isNotificationUnread);
		editor.commit(); 
	}
	
	public static Boolean getUnreadNotification(Context context) {
		Boolean isUnread = false;
		SharedPreferences sp = context.getSharedPreferences("prefs_notifications", Context.MODE_PRIVATE);
		// Returns false until the flag has been set for the first time.
		return sp.getBoolean("is_unread_notification", false);
	}
	
	/** If there is any unread received notification, builds an intent for the list of notifications. */ 
	public static void checkUnreadNotification(Context context) {
		Boolean isUnreadNotification = UnreadNotificationsControl.getUnreadNotification(context);
		if (isUnreadNotification) {
			Intent intent = new Intent(context, NotificationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} 
	}
	
	

}
