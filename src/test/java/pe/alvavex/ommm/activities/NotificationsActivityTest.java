/*
 * Runs the side-menu path to the notification centre against the stub backend and checks both what
 * it lists and where each row's buttons lead. A booked order is moved through two statuses and a
 * DOWNLOAD_APP push is stored locally before the map screen opens. The map's badge counts the
 * stored push, while the inbox lists five server messages, newest first. The test then taps one
 * control on each of four rows and reads the intent that tap started.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.gcm.PushMessagesTest;

import stubs.backend.Backend;

/** The notification centre from the side menu: the server's messages newest first, each row's action opening what it names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Before
    public void setUp() {
        // Starting and then resetting the backend gives each test a server with no customers,
        // orders or messages left from earlier tests.
        Backend.start();
        Backend.reset();
    }

    @Test
    public void menuOpensTheServersMessagesNewestFirstAndEachRowOpensWhatItNames() throws Exception {
        SignedIn.ana();
        String orderId = BookingHistoryTest.book(MapScreen.injector(), BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(),
                "cash", null).getOrderId();
        // Accepted comes before finished, so the two status messages reach the server in that
        // order and the newest-first list shows "Reserva terminada" above "Reserva aceptada".
        Backend.setOrderStatus(orderId, "accepted");
        Backend.setOrderStatus(orderId, "finished");
        PushMessagesTest.rows(RuntimeEnvironment.getApplication()); // the local database, made before the push writes to it
        PushMessagesTest.push("DOWNLOAD_APP", "short_message", "Nueva versión", "long_message", "Descarga la nueva versión");
        // The push is stored off the main thread, so the test waits until exactly one row exists
        // before the map reads the count for its badge.
        Screens.waitUntil(() -> PushMessagesTest.rows(RuntimeEnvironment.getApplication()).size() == 1);

        final DestinationActivity map = MapScreen.open();
        // The badge shows "1" because exactly one push row was stored; the badge text is read from
        // the window because the menu views sit outside the activity's content view.
        Screens.waitUntil(() -> "1".equals(((TextView) map.getWindow().findViewById(R.id.tv_notif_field)).getText().toString()));
        assertEquals(View.VISIBLE, map.getWindow().findViewById(R.id.layoutNotif).getVisibility());
        map.getWindow().findViewById(R.id.menu_item_notif).performClick();
        NotificationsActivity inbox = Screens.next(map, NotificationsActivity.class);
        final ListView list = (ListView) inbox.findViewById(R.id.listMessages);
        // Five rows: the booking's three status messages (received, accepted, finished) and two
        // more messages that the reset server already holds; the locally pushed "Nueva versión" is
        // not one of the titles.
        Screens.waitUntil(() -> list.getCount() == 5);

        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.tv_mess_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Reserva terminada", "Reserva aceptada", "Reserva recibida", "20% menos al aeropuerto", "Bienvenido"), titles);
        assertEquals(View.GONE, inbox.findViewById(R.id.layout_noMessages).getVisibility());

        // Row 0 is the finished booking, whose action starts a fresh booking on the map screen
        // instead of reopening the trip.
        Intent newBooking = tap(inbox, row(list, 0), R.id.btn_action_new_order);
        assertEquals(DestinationActivity.class.getName(), newBooking.getComponent().getClassName());
        assertTrue(newBooking.getBooleanExtra("new_booking", false));
        // Row 1, the accepted booking, opens that order's trip, carried as its order_id extra.
        Intent trip = tap(inbox, row(list, 1), R.id.btn_action_new_order);
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(orderId, trip.getStringExtra("order_id"));
        Intent generic = tap(inbox, row(list, 2), R.id.btn_action_new_order);
        assertEquals(GenericActivity.class.getName(), generic.getComponent().getClassName());
        assertEquals("Reserva recibida", generic.getStringExtra(GenericActivity.TITLE));
        assertEquals("Recibimos tu reserva, te avisamos cuando un conductor la acepte.", generic.getStringExtra(GenericActivity.MESSAGE));
        // Row 3 is the sponsored message, so its image is tapped rather than the action button.
        Intent page = tap(inbox, row(list, 3), R.id.iv_mess_sponsored);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.service.example/promo", page.getStringExtra("url"));
    }

    /** The list's row as it shows when scrolled to (the screen holds only the first ones). */
    private static View row(ListView list, int position) {
        // Passing a null convertView makes the adapter build the row from scratch, so rows beyond
        // those laid out on screen can still be inspected.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent tap(NotificationsActivity inbox, View row, int button) {
        row.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the
        // activity that its own click started.
        return shadowOf(inbox).getNextStartedActivity();
    }
}
