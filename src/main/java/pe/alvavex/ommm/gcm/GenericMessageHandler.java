/*
 * Handles a free-text push. It takes the body from "msg" over "long_message", takes the title from
 * "title", and prefixes the title with the order id when one is present. The message is saved as a
 * "GENERIC" record, and the notification opens GenericActivity with the title and text as extras.
 */
package pe.alvavex.ommm.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import java.util.Date;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.activities.GenericActivity;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.notifications.NotificationCreator;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class GenericMessageHandler extends GcmMessageHandler {

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private OrderManager orderManager;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {

        String longMess = intent.getStringExtra("long_message");
        String title = "";
        String orderID = intent.getStringExtra("order_id");

        // When both extras are present, "msg" wins. When neither is present, longMess stays null.
        if (intent.hasExtra("msg"))
            longMess = intent.getStringExtra("msg");
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title");

        System.out.println("HANDLE MESSAGE " + longMess);
        System.out.println("HANDLE TITLE " + title);
        System.out.println("HANDLE ORDER ID " + orderID);

        // Example: order_id "123" and title "Hi" give the booking label, then " 123 :Hi". An empty
        // or missing id leaves the title unchanged.
        if (orderID != null && !orderID.equals("")) {
            title = getContext().getString(R.string.notif_message_booking_id) + " " + orderID + " :" + title;
        }

        Date messDate = new Date();

        Intent notificationIntent = new Intent(getContext(), GenericActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", longMess);

        NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
        // The order id is stored as received, which may be null.
        notificationCreatorInDB.createNewMessage(title, longMess, messDate, "GENERIC", "", "", orderID, "");

        // FLAG_UPDATE_CURRENT with request code 0 overwrites the title and message extras of any
        // pending GenericActivity intent, so the shown notification always opens with the newest
        // text.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.showMessageNotification(0, title, longMess, pendingIntent);

        notificationManager.notify(0, notification);

        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }
}
