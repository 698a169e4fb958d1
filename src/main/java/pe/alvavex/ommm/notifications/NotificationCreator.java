/*
 * Builds the app's status-bar notifications for order events and free-form messages, but does not
 * post them. Each public method picks a title and body text from string resources or from its
 * arguments. It then applies the same settings: the app icon, auto-cancel, the caller's
 * PendingIntent, a bundled sound and the default vibration. Callers must post the returned
 * Notification themselves.
 */
package pe.alvavex.ommm.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;

import pe.alvavex.ommm.R;

public class NotificationCreator {
	
	/**
	 * RoboGuice injects this Context. Every method reads strings or the package name from it, so
	 * an instance created with new would fail on first use.
	 */
	@Inject
	private Context context;
	
	/**
	 * The cab number becomes the body text under the accepted-order title.
	 */
	public Notification getOrderAcceptedNotification(PendingIntent pendingIntent, String cabnum) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.accepted_order_notification_header), cabnum, pendingIntent);
	}
	
	
	public Notification getOrderStartedNotification(PendingIntent pendingIntent, String cabnum) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.journey_started_notification_header), cabnum, pendingIntent);
	}
	
	public Notification getOrderFinishedNotification(PendingIntent pendingIntent, String cabnum) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.journey_finished_notification_header), cabnum, pendingIntent);
	}

	
	/**
	 * Unlike the cab events, the body here is a fixed resource message rather than a caller value.
	 */
	public Notification getOrderElapsedNotification(PendingIntent pendingIntent) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.elapsed_order_notification_header),
				context.getString(R.string.elapsed_short_message), pendingIntent);
	}
	
	public Notification getOrderRepublishedNotification(PendingIntent pendingIntent) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.republished_order_notification_header), 
				context.getString(R.string.republished_message), pendingIntent);
	}
	
	public Notification getNoServiceNotification(PendingIntent pendingIntent) {
		return showNotification(0, R.drawable.app_icon,
				context.getString(R.string.no_service_order_notification_header), 
				context.getString(R.string.no_service_message), pendingIntent);
	}

	private Notification showNotification(int id, int icon, String text, String cabnum, PendingIntent pendingIntent) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		Notification notification = notificationBuilder
				.setSmallIcon(icon)
				.setContentTitle(text)
				.setContentText(cabnum)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
                .getNotification();
		
		Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);
		notification.sound = sound;
		
		// OR-ing adds vibration while keeping any default flags already set.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		

		return notification;
	}
	
	
	
	/**
	 * Uses the same settings as showNotification but takes a caller-chosen title and message, for
	 * text not tied to an order event.
	 */
	public Notification showMessageNotification(int id, String title, String message, PendingIntent pendingIntent) {
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
                .getNotification();
		
		Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);
		notification.sound = sound;
		
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		

		return notification;
	}


}
