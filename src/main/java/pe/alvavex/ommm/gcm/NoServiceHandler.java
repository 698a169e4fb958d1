/*
 * Handles a push saying an order found no service. It fetches the order by id and saves a
 * "TRANSACTIONAL" record with localized title and body and the status "Not Accepted", which
 * OrdersListFragment refuses to open. It then posts the no-service notification and broadcasts the
 * NOSERVICE action carrying the order, which makes a resumed OrdersListFragment reload.
 */
package pe.alvavex.ommm.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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

public class NoServiceHandler extends GcmMessageHandler {

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private OrderManager orderManager;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {

        Log.d("MESS", "Receive no service");
        Intent notificationIntent = new Intent(getContext(), NotificationsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String orderID = intent.getStringExtra("order_id");
        // Any exception from this lookup leaves handleMessage before the record, the notification
        // or the broadcast is created.
        Order order = orderManager.getOrderById(orderID);

        Date messDate = new Date();
        NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
        // String.valueOf passes the id as text, so MessageFormat inserts it without number
        // grouping, and a missing id appears as "null".
        notificationCreatorInDB.createNewMessage(MessageFormat.format(context.getResources().getString(R.string.notif_mess_title_no_service), String.valueOf(orderID)), context.getResources().getString(R.string.notif_mess_no_service), messDate, "TRANSACTIONAL", "new_order", "", orderID, "Not Accepted");

        // The same order object goes into both the notification intent and the broadcast, so both
        // receivers get the fetched copy rather than just the id.
        notificationIntent.putExtra("order", order);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.getNoServiceNotification(pendingIntent);

        notificationManager.notify(0, notification);
        // The broadcast is sent after the notification is posted, so listeners reload while it is
        // already showing.
        Intent broadcastIntent = new Intent("pe.alvavex.ommm.NOSERVICE");
        broadcastIntent.putExtra("order", order);

        getContext().sendBroadcast(broadcastIntent);

        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }


}
