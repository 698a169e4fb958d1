/*
 * Handles a marketing push. It follows the same path as the download handler, but stores the "url"
 * extra with the record under type "MARKETING". It then notifies with the short and long messages
 * and marks notifications as unread.
 */
package pe.alvavex.ommm.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;

import java.util.Date;

import pe.alvavex.ommm.activities.NotificationsActivity;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationMessagesCreator;
import pe.alvavex.ommm.notifications.NotificationCreator;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

public class MarketingMessageHandler extends GcmMessageHandler {

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private OrderManager orderManager;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {

        Log.d("MESS", "Receive marketing message");

        String longMess = intent.getStringExtra("long_message");
        String shortMess = intent.getStringExtra("short_message");
        // Null when the push carries no "url" extra; it is stored as is.
        String url = intent.getStringExtra("url");

        Date messDate = new Date();

        Intent notificationIntent = new Intent(getContext(), NotificationsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
        // The short message is the record's title and the long message its body. The URL goes in
        // the link slot that the download handler fills with its store address.
        notificationCreatorInDB.createNewMessage(shortMess, longMess, messDate, "MARKETING", "", url, "", "");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.showMessageNotification(0, shortMess, longMess, pendingIntent);

        notificationManager.notify(0, notification);

        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }
}
