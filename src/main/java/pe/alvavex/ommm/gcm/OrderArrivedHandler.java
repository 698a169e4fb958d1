/*
 * Handles a push about an order's arrival. It reads the order id from the message and loads the
 * order. It acts only when that order's status is "arrived", in any letter case. It then stores
 * the message text, posts a notification that opens TripActivity, and flags unread notifications.
 * If TripActivity is not the top activity it is started; otherwise an ARRIVED_JOURNEY broadcast
 * hands it the order.
 */
package pe.alvavex.ommm.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.activities.TripActivity;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.notifications.NotificationCreator;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class OrderArrivedHandler extends GcmMessageHandler{
	
	@Inject
	private OrderManager orderManager;
	
	@Inject
	private NotificationCreator notificationCreator;
	
	@Inject
	private NotificationManager notificationManager;
	
	@Override
	public void handleMessage(Intent message, Context context)
			throws Exception {
		
		String orderMessage = message.getStringExtra("alert");
		String titleMessage = message.getStringExtra("title");
		String long_message = message.getStringExtra("long_message");
		//create new intent
		Intent cameAlreadyIntent = new Intent(getContext(), TripActivity.class);
		// NEW_TASK is required because startActivity is later called on a plain Context, and
		// REORDER_TO_FRONT brings an existing TripActivity forward.
		cameAlreadyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		Intent intent = new Intent(getContext(), TripActivity.class);
		
		String orderId = message.getStringExtra("order_id");
		
		System.out.println("ORDER STARTED HANDLER - HANDLE MESSAGE " +orderId);
		// the order id arrives as a JSON object holding the id under "$oid"
		JSONObject json = new JSONObject(orderId);
		// An order_id of {"$oid":"X"} yields X; anything else makes the JSON calls throw out of
		// handleMessage before the lookup.
		orderId = json.getString("$oid");
		
		final Order order = orderManager.getOrderById(orderId);
		
		// A null order or any other status ends the method with nothing stored or shown.
		if(order != null && "arrived".equalsIgnoreCase(order.getStatus())){
			
			Date messDate = new Date();
			
			NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
			
			notificationCreatorInDB.createNewMessage(titleMessage, long_message,messDate,"TRANSACTIONAL","view_booking","",orderId,"arrived");
			
			cameAlreadyIntent.putExtra("order", order);
			cameAlreadyIntent.putExtra("order_id", orderId);
			
			intent.putExtra("order", order);
			intent.putExtra("order_id", orderId);
			
			// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent that already
			// exists gets these new extras.
			final PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = notificationCreator.showMessageNotification(0,titleMessage,orderMessage,pendingIntent);
			notificationManager.notify(0,notification);
			
			final Intent shortIntent = new Intent("pe.alvavex.ommm.ARRIVED_JOURNEY");
			shortIntent.putExtra("order", order);
			
			UnreadNotificationsControl.setUnreadNotification(getContext(), true);
			
			 try {
			     ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			     List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

			     ComponentName componentInfo = taskInfo.get(0).topActivity;
			     Log.i("TAG", "CURRENT Activity ::"
			       + taskInfo.get(0).topActivity.getClassName() + "   Package Name :  "+componentInfo.getPackageName());
			     
			     // getRunningTasks(1) returns at most the foreground task. If the list is empty,
			     // get(0) throws and the catch only prints it. The stored message and the
			     // notification stay.
			     if(!TripActivity.class.getName().equalsIgnoreCase(taskInfo.get(0).topActivity.getClassName())){
			    	 context.startActivity(cameAlreadyIntent);
			     }else{
			    	 getContext().sendBroadcast(shortIntent);
			     }
			 } catch (Exception e) {
			     e.printStackTrace();
			 }
			
		}
		
	}

	

}
