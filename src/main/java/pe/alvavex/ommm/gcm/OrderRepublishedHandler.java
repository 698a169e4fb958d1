/*
 * Handles a push saying an order was republished. It looks the order up by the raw order_id extra.
 * It stores a message built from string resources and posts a notification that opens
 * NotificationsActivity. It then broadcasts REPUBLISH with the order and flags unread
 * notifications.
 */
package pe.alvavex.ommm.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import java.text.MessageFormat;
import java.util.Date;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.NotificationsActivity;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.notifications.NotificationCreator;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class OrderRepublishedHandler extends GcmMessageHandler{
	
	@Inject
	private OrderManager orderManager;
	
	@Inject
	private NotificationCreator notificationCreator;
	
	@Inject
	private NotificationManager notificationManager;
	
	@Override
	public void handleMessage(Intent message, Context context)
			throws Exception {
		final Intent intent = new Intent(getContext(), NotificationsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The id is used exactly as received, with no JSON unwrapping, for the lookup and the
		// stored message.
		final String orderId = message.getStringExtra("order_id");
		final Order order = orderManager.getOrderById(orderId);
	
		Date messDate = new Date();
		
		NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
		
		// String.valueOf turns a null id into the text "null", which MessageFormat puts in place
		// of {0} in the title.
		notificationCreatorInDB.createNewMessage(MessageFormat.format(context.getResources().getString(R.string.notif_mess_title_republished), String.valueOf(orderId)), context.getResources().getString(R.string.notif_mess_republished),messDate,"TRANSACTIONAL","view_booking","",orderId,"republished");
		
		intent.putExtra("order", order);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		final Notification notification = notificationCreator.getOrderRepublishedNotification(pendingIntent);
		// Id 0 replaces any notification these handlers posted earlier with the same id.
		notificationManager.notify(0,notification);
		
		Intent shortIntent = new Intent("pe.alvavex.ommm.REPUBLISH");
		shortIntent.putExtra("order", order);
		
		getContext().sendBroadcast(shortIntent);
		UnreadNotificationsControl.setUnreadNotification(getContext(), true);
	}

}
