/*
 * Handles a push that asks the user to download the app. It reads the short and long message
 * extras and saves them as a "DOWNLOAD" record with a store link. It then posts a notification
 * that opens the notifications screen and marks notifications as unread.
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

public class DownloadMessageHandler extends GcmMessageHandler{

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private OrderManager orderManager;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {

        Log.d("MESS", "Receive download message");

        String longMess = intent.getStringExtra("long_message");
        String shortMess = intent.getStringExtra("short_message");

        Date messDate = new Date();

        Intent notificationIntent = new Intent(getContext(), NotificationsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationMessagesCreator notificationCreatorInDB = new NotificationMessagesCreator(context);
        // The short message becomes the title and the long message the body. The record is stamped
        // with the time of receipt and has no order id or status.
        notificationCreatorInDB.createNewMessage(shortMess, longMess, messDate, "DOWNLOAD", "download", "https://play.google.com/store/apps/details?id=pe.alvavex.ommm", "", "");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same
        // activity and replaces its extras instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.showMessageNotification(0, shortMess, longMess, pendingIntent);
        // Notification id 0 is used by every handler shown here, so each new push replaces the
        // previous notification rather than adding another.
        notificationManager.notify(0, notification);

        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }
}
