/*
 * Tests the app's push service by handing it platform push intents. setUp registers a customer,
 * stores the session, books an order and opens the local notification database before any push.
 * push() builds the receive intent from an action suffix and key/value extras, runs one start
 * command and waits until the service stops itself. assertNotified then checks the row count, the
 * latest notification's title, text, target screen and sound, and the unread flag. The first test
 * sends order-status pushes with the map screen and then the trip screen on top; the second sends
 * each message type.
 */
package pe.alvavex.ommm.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.google.inject.Injector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.ommm.GCMIntentService;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.activities.DestinationActivity;
import pe.alvavex.ommm.activities.GenericActivity;
import pe.alvavex.ommm.activities.NotificationsActivity;
import pe.alvavex.ommm.activities.TripActivity;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.database.NotificationDatabaseConnector;
import pe.alvavex.ommm.notifications.UnreadNotificationsControl;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/**
 * Pushes as the platform hands them to the app's push service: each one the dispatch sends for a
 * booking notifies, stores its local row and marks notifications unread; the order-status ones
 * open the trip screen, or update it while it is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private Application app;
    private String orderId;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        orderId = signInAndBook(RoboGuice.getInjector(app));
        rows(app); // the local database is made before any push writes to it from its own thread
    }

    /** A customer signed in as the app keeps the session, with a cab booked through OrderManager; the order's id. */
    public static String signInAndBook(Injector injector) throws Exception {
        // The registration reply gives the session token under "sso_token" and the customer id
        // under "id".
        JSONObject reply = injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14",
                "es", "PE", "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);
        injector.getInstance(LoginPreferences.class).setAccount(reply.getString("sso_token"), reply.getString("id"));
        Order order = new Order();
        order.setBookingType("p2p");
        order.setPhone("+51987654321");
        order.setStartLocation(new Place("Jirón Junín 100, Lima", -12.0453, -77.0311));
        order.setEndLocation(new Place("Avenida José Larco 400, Miraflores", -12.1211, -77.0297));
        order.setCabTypes(new ArrayList<String>(Arrays.asList("economy")));
        // The id returned for the submitted order is what every push below refers to.
        return injector.getInstance(OrderManager.class).submitNewOrder(order);
    }

    /** Hands a push to the push service, which handles it on its worker thread, and waits until it is done. */
    public static void push(String type, String... extras) {
        // The action is the package prefix plus the given type: "ACCEPTED" becomes
        // "pe.alvavex.ommm.ACCEPTED".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", "pe.alvavex.ommm." + type);
        // Extras come as key, value pairs; an odd count makes the last key read past the end of
        // the array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // One start command with flags 0 and start id 1.
        final GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
        // The push counts as handled once the service has stopped itself.
        Screens.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The local notification rows, newest first, each "title|message|status". */
    public static List<String> rows(Context context) {
        NotificationDatabaseConnector db = new NotificationDatabaseConnector(context);
        db.open();
        Cursor c = db.getAllMess();
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) {
            // Columns 1, 2 and 7 of each row are read as title, message and status.
            out.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(7));
        }
        c.close();
        db.close();
        return out;
    }

    private void onTop(Class<?> screen) {
        // A single running task with the given screen on top, which the push service can see as
        // the screen in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void assertNotified(int rows, String title, String text, Class<?> opens) {
        Screens.waitUntil(() -> rows(app).size() == rows);
        // Every check reads notification id 0, so each push is expected to replace the previous
        // notification under that id.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap opens the given screen class.
        assertEquals(opens.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification_sound), n.sound);
        assertTrue(UnreadNotificationsControl.getUnreadNotification(app));
    }

    @Test
    public void orderStatusPushesOpenThenUpdateTheTripScreen() {
        // Order-status pushes carry the id wrapped as {"$oid": "..."}.
        String oid = "{\"$oid\":\"" + orderId + "\"}";
        onTop(DestinationActivity.class);
        // The backend's order status is set before each push it belongs to.
        Backend.setOrderStatus(orderId, "accepted");
        push("ACCEPTED", "alert", "Carlos Ramos, ABC-101", "title", "Reserva aceptada", "long_message", "Tu taxi va en camino", "order_id", oid);

        // The accepted notification's title is the app's own text, not the push's title extra, and
        // its text is the alert.
        assertNotified(1, "Your taxi is on its way", "Carlos Ramos, ABC-101", TripActivity.class);
        // With the map screen in front, the push starts the trip screen, passing the bare order
        // id.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(orderId, opened.getStringExtra("order_id"));
        TripActivity trip = Robolectric.buildActivity(TripActivity.class, opened).setup().get();
        final TextView status = (TextView) trip.findViewById(R.id.trip_status);
        assertEquals("Accepted", status.getText().toString());

        // From here the trip screen is in front, so the later pushes update it instead of opening
        // a screen.
        onTop(TripActivity.class);
        // Each step: backend status, push type, the label the trip screen then shows, and the
        // title pushed and shown.
        String[][] steps = {{"arrived", "ARRIVED", "Arrived", "Tu taxi llegó"}, {"started", "STARTED", "Started", "Your trip has started"},
                {"finished", "FINISHED", "Finished", "Your trip has finished"}};
        for (int i = 0; i < steps.length; i++) {
            final String[] step = steps[i];
            Backend.setOrderStatus(orderId, step[0]);
            push(step[1], "alert", "Aviso " + step[0], "title", step[3], "long_message", "Reserva " + step[0], "order_id", oid);
            Screens.waitUntil(() -> status.getText().toString().equals(step[2]));
            // One row per push: the accepted push made row 1, so step i makes row i + 2.
            assertNotified(i + 2, step[3], "Aviso " + step[0], TripActivity.class);
            // The newest row is the push's title, its long message and the order status.
            assertEquals(step[3] + "|Reserva " + step[0] + "|" + step[0], rows(app).get(0));
        }
        // No screen was started while the trip screen was in front.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A late push for a status the order has left is dropped.
        push("ACCEPTED", "alert", "Tarde", "title", "Reserva aceptada", "long_message", "Tu taxi va en camino", "order_id", oid);
        // The late push adds no row and leaves the finished notification in place.
        assertNotified(4, "Your trip has finished", "Aviso finished", TripActivity.class);
        assertEquals("Finished", status.getText().toString());
    }

    @Test
    public void messagePushesNotifyWithTheirTextsAndStoreTheirRows() {
        push("ELAPSE", "order_id", "{\"$oid\":\"" + orderId + "\"}");
        assertNotified(1, "No taxi found", "No taxi accepted your booking in time.", NotificationsActivity.class);
        // The elapsed row gets its own title, a longer message than the notification and the
        // status "Not Accepted".
        assertEquals("Booking " + orderId + " elapsed|No taxi accepted your booking in time. Please book again.|Not Accepted", rows(app).get(0));

        // REPUBLISH and the pushes after it pass the bare order id, not the wrapped form.
        push("REPUBLISH", "order_id", orderId);
        assertNotified(2, "Booking republished", "Your booking was sent to drivers again.", NotificationsActivity.class);
        assertEquals("Booking " + orderId + " republished|Your booking was sent to drivers again.|republished", rows(app).get(0));

        push("NOSERVICE", "order_id", orderId);
        assertNotified(3, "No service", "No taxi is available right now.", NotificationsActivity.class);
        assertEquals("No service for booking " + orderId + "|There is no service for your booking right now.|Not Accepted", rows(app).get(0));

        push("GENERIC", "title", "Aviso", "msg", "Hay tráfico en la Vía Expresa", "long_message", "-", "order_id", orderId);
        // A generic push's title is "Booking", the order id and " :" before the push's title, its
        // text comes from "msg", and it opens GenericActivity.
        assertNotified(4, "Booking " + orderId + " :Aviso", "Hay tráfico en la Vía Expresa", GenericActivity.class);

        push("MARKETING", "short_message", "20% menos", "long_message", "Solo hoy en viajes al aeropuerto", "url", "https://www.service.example/promo");
        assertNotified(5, "20% menos", "Solo hoy en viajes al aeropuerto", NotificationsActivity.class);

        push("DOWNLOAD_APP", "short_message", "Nueva versión", "long_message", "Descarga la nueva versión");
        assertNotified(6, "Nueva versión", "Descarga la nueva versión", NotificationsActivity.class);
        // A push about no order stores an empty status.
        assertEquals("Nueva versión|Descarga la nueva versión|", rows(app).get(0));
    }
}
