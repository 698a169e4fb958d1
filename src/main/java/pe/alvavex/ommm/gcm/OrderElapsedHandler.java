/*
 * Handles a push saying an order elapsed, with no check on the order's status. It parses the order
 * id, loads the order, and stores a message built from string resources. It then posts a
 * notification that opens NotificationsActivity, broadcasts ELAPSE with the order and flags unread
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

import org.json.JSONObject;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.NotificationsActivity;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.notifications.NotificationCreator;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class OrderElapsedHandler extends GcmMessageHandler{
	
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
		String orderId = message.getStringExtra("order_id");
		
		// the order id arrives as a JSON object holding the id under "$oid"
		JSONObject json = new JSONObject(orderId);
		// An order_id of {"$oid":"X"} yields X; a malformed value throws here, before anything is
		// stored or shown.
		orderId = json.getString("$oid");
		
		final Order order = orderManager.getOrderById(orderId);
		
		Date messDate = new Date();
		
		NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
		
		// MessageFormat puts the parsed id in place of {0} in the title resource; the body
		// resource is used as it is.
		notificationCreatorInDB.createNewMessage(MessageFormat.format(context.getResources().getString(R.string.notif_mess_title_elapsed), String.valueOf(orderId)), context.getResources().getString(R.string.notif_mess_elapsed),messDate,"TRANSACTIONAL","new_order","",orderId,"Not Accepted");
		
		intent.putExtra("order", order);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		final Notification notification = notificationCreator.getOrderElapsedNotification(pendingIntent);
		
		// Id 0 means this notification replaces any earlier one these handlers posted with id 0.
		notificationManager.notify(0,notification);
		
		Intent shortIntent = new Intent("pe.alvavex.ommm.ELAPSE");
		shortIntent.putExtra("order", order);
		
		getContext().sendBroadcast(shortIntent);
		
		UnreadNotificationsControl.setUnreadNotification(getContext(), true);
	}
	

}
