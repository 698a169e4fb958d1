/*
 * Handles a push saying an order was accepted. The order_id extra is a JSON object whose "$oid"
 * field holds the real id, and the order is fetched with that id. Work continues only if the
 * fetched status is "accepted", ignoring case. In that case it records the message, posts a
 * notification and sets the unread flag. Then it either opens TripActivity directly or, when that
 * screen is already on top, broadcasts ACCEPTED so the open screen can update.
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

public class OrderAcceptedHandler extends GcmMessageHandler {

   @Inject
   private NotificationCreator notificationCreator;

   @Inject
   private NotificationManager notificationManager;
   @Inject
   private OrderManager orderManager;

   @Override
   public void handleMessage(Intent intent, Context context) throws Exception {

      String shortMess = intent.getStringExtra("alert");
      String shortTitle = intent.getStringExtra("title");
      String longMess = intent.getStringExtra("long_message");

      System.out.println(shortMess + "  " + shortTitle + "  " + longMess);


      // Two intents to the same screen. This one is started directly and needs NEW_TASK because
      // the caller is not an activity. pushIntent is only wrapped in the notification's
      // PendingIntent.
      Intent notificationIntentTrips = new Intent(getContext(), TripActivity.class);
      notificationIntentTrips.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

      final Intent pushIntent = new Intent(getContext(), TripActivity.class);

      String orderId = intent.getStringExtra("order_id");

      // Example: an order_id of {"$oid":"abc"} yields "abc". A value that is not JSON, or lacks
      // "$oid", throws JSONException out of handleMessage.
      JSONObject json = new JSONObject(orderId);
      orderId = json.getString("$oid");

      Log.i("OrderAcceptedHandler ORDER ID ", orderId);

      Order order = orderManager.getOrderById(orderId);

      // A missing order, or one no longer in the "accepted" state, ends the handler with no
      // record, notification or navigation.
      if (order != null && "accepted".equalsIgnoreCase(order.getStatus())) {

         Date messDate = new Date();
         NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
         notificationCreatorInDB.createNewMessage(shortTitle, longMess, messDate, "TRANSACTIONAL", "view_booking", "", orderId, "accepted");

         notificationIntentTrips.putExtra("order", order);
         notificationIntentTrips.putExtra("order_id", orderId);

         pushIntent.putExtra("order", order);
         pushIntent.putExtra("order_id", orderId);

         PendingIntent pendingIntent = PendingIntent.getActivity(
                 getContext(), 0, pushIntent,
                 PendingIntent.FLAG_UPDATE_CURRENT);

         // The "alert" extra is the notification text, while "title" and "long_message" went into
         // the stored record.
         Notification notification = notificationCreator.getOrderAcceptedNotification(pendingIntent, shortMess);

         notificationManager.notify(0, notification);
         // Built here but sent only in the branch below where the trip screen is already on top.
         Intent broadcastIntent = new Intent("pe.alvavex.ommm.ACCEPTED");
         broadcastIntent.putExtra("order", order);


         UnreadNotificationsControl.setUnreadNotification(getContext(), true);


         try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Reads the top task to see which activity is in front. Any failure here, such as an
            // empty task list, is caught and printed, so the record and notification stand but
            // neither the launch nor the broadcast happens.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            Log.i("TAG", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName() + "   Package Name :  " +
                    componentInfo.getPackageName());

            // open the trip screen unless it is already on top; then just notify it
            if (!TripActivity.class.getName().equalsIgnoreCase(taskInfo.get(0).topActivity.getClassName())) {

               // Started with the handler's context parameter; the NEW_TASK flag set above allows
               // this outside an activity.
               context.startActivity(notificationIntentTrips);

            } else
               getContext().sendBroadcast(broadcastIntent);

         } catch (Exception e) {
            e.printStackTrace();
         }

      }


   }


}
