/*
 * Exercises TripActivity against bookings made on the test server. Each test signs in, books from
 * the plaza to Miraflores, moves the order's status on the server, and opens the trip through the
 * single row of the booking history. The tests then check the texts, map markers and route, and
 * the cancel and rating controls. They also check how the screen reacts to a broadcast push, to a
 * route answer held back until after the cab's, and to an order handed over in a parcelled
 * notification intent. Loading and map work finish asynchronously, so every check waits through
 * Screens.waitUntil.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pe.alvavex.entity.Order;
import pe.alvavex.map.ExtendedMapFragment;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.OrderManager;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** The trip screen: one booking, its driver and cab on the map, cancelling and rating it, and its pushes. */
@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {

    /**
     * Application injector, used to sign in and book through the same managers the screens use,
     * and to read orders back.
     */
    private Injector injector;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    private static String text(TripActivity trip, int id) {
        return ((TextView) trip.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(TripActivity trip) {
        // The map comes from the ExtendedMapFragment in the map container, and the markers and
        // polylines are read from it.
        return ((ExtendedMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Opens the booking history and taps its first row. */
    private static TripActivity openFromHistory() {
        AccountSettingsActivity history = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        final ListView list = (ListView) history.findViewById(android.R.id.list);
        // Waits for exactly one row, the booking this test made, then taps it with its real
        // adapter id.
        Screens.waitUntil(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        return Screens.next(history, TripActivity.class);
    }

    @Test
    public void historyRowShowsTheBookingDriverCabRouteAndFollowsThePushes() throws Exception {
        BookingHistoryTest.signIn(injector, "ana@mail.example", null);
        Order order = BookingHistoryTest.book(injector, BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(), "cash", null);
        // The booking is accepted, so the trip gets a driver and cab and the ETA line appears.
        Backend.setOrderStatus(order.getOrderId(), "accepted");

        final TripActivity trip = openFromHistory();
        Screens.waitUntil(() -> trip.findViewById(R.id.trip_eta).getVisibility() == View.VISIBLE);
        assertEquals("Accepted", text(trip, R.id.trip_status));
        assertEquals("Pickup location: Jirón Junín 100, Lima", text(trip, R.id.trip_pickup));
        assertEquals("Destination: Avenida José Larco 400, Miraflores", text(trip, R.id.trip_destination));
        assertTrue(text(trip, R.id.trip_time).startsWith("Pickup time: "));
        assertEquals("Carlos Ramos", text(trip, R.id.trip_driver_name));
        assertEquals("+51900000101", text(trip, R.id.trip_driver_phone));
        assertEquals("Sedán compacto · Blanco · ABC-101", text(trip, R.id.trip_car));
        // The expected form is a distance, a middle dot, then whole minutes, for example "Distance
        // from pickup: 1.2 km · 4 min".
        assertTrue(text(trip, R.id.trip_eta), text(trip, R.id.trip_eta).matches("Distance from pickup: .+ · \\d+ min"));
        // the cab (at cab-101's place) and the pickup, joined by the route the directions service gave
        GoogleMap map = map(trip);
        // Two markers are expected: the cab first at latitude -12.0520 and the pickup second at
        // -12.0453, with one route line of at least two points between them.
        assertEquals(2, map.getMarkers().size());
        assertEquals(-12.0520, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(-12.0453, map.getMarkers().get(1).getPosition().latitude, 1e-6);
        assertEquals(1, map.getPolylines().size());
        assertTrue(map.getPolylines().get(0).getPoints().size() >= 2);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_cancel).getVisibility());

        // The dispatch starts the trip; the push handler broadcasts the order it fetched.
        Backend.setOrderStatus(order.getOrderId(), "arrived");
        Backend.setOrderStatus(order.getOrderId(), "started");
        Intent push = new Intent("pe.alvavex.ommm.START_JOURNEY");
        push.putExtra("order", injector.getInstance(OrderManager.class).getOrderById(order.getOrderId()));
        // The broadcast uses the START_JOURNEY action and the order extra, as the push handler
        // would send them.
        trip.sendBroadcast(push);
        // Once the trip starts, the ETA switches to the destination and cancel disappears. The
        // second marker moves from the pickup at -12.0453 to the destination at -12.1211.
        Screens.waitUntil(() -> text(trip, R.id.trip_eta).startsWith("Distance to destination: "));
        assertEquals("Started", text(trip, R.id.trip_status));
        assertEquals(View.GONE, trip.findViewById(R.id.trip_cancel).getVisibility());
        assertEquals(-12.1211, map.getMarkers().get(1).getPosition().latitude, 1e-6); // cab to destination now
    }

    @Test
    public void theBookedRoutesLateAnswerLeavesTheCabsDistanceAndRoute() throws Exception {
        BookingHistoryTest.signIn(injector, "ana@mail.example", null);
        Order order = BookingHistoryTest.book(injector, BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(), "cash", null);
        Backend.setOrderStatus(order.getOrderId(), "accepted");
        // Requests whose text matches this are kept waiting until release.
        Backend.hold("destination=-12.1211"); // the booked route, pickup to destination, answers after the cab's

        final TripActivity trip = openFromHistory();
        Screens.waitUntil(() -> trip.findViewById(R.id.trip_eta).getVisibility() == View.VISIBLE);
        String fromCab = text(trip, R.id.trip_eta);
        // release lets the held answer through and returns how many requests were waiting, exactly
        // one here.
        assertEquals(1, Backend.release());
        long end = System.currentTimeMillis() + 1000; // time for the answer to reach the phone
        Screens.waitUntil(() -> System.currentTimeMillis() > end);
        // The late pickup-to-destination answer must not replace the ETA text or the route. There
        // is still one polyline, and it starts at the cab's latitude -12.0520, not the pickup's
        // -12.0453.
        assertEquals(fromCab, text(trip, R.id.trip_eta));
        assertEquals(1, map(trip).getPolylines().size());
        assertEquals(-12.0520, map(trip).getPolylines().get(0).getPoints().get(0).latitude, 1e-4); // still from the cab
    }

    @Test
    public void pendingBookingIsCancelledOnTheServer() throws Exception {
        BookingHistoryTest.signIn(injector, "ana@mail.example", null);
        // The booking is never accepted, so the status stays Pending and the driver block is
        // hidden.
        Order order = BookingHistoryTest.book(injector, BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(), "cash", null);

        final TripActivity trip = openFromHistory();
        Screens.waitUntil(() -> text(trip, R.id.trip_status).equals("Pending"));
        assertEquals(View.GONE, trip.findViewById(R.id.trip_driver_block).getVisibility());
        trip.findViewById(R.id.trip_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button cancels the booking on the server. The screen shows
        // Cancelled while the stored order status reads canceled.
        Screens.waitUntil(() -> text(trip, R.id.trip_status).equals("Cancelled"));
        assertEquals("canceled", injector.getInstance(OrderManager.class).getOrderById(order.getOrderId()).getStatus());
        assertEquals(View.GONE, trip.findViewById(R.id.trip_cancel).getVisibility());
    }

    @Test
    public void finishedTripIsRatedAndOpenedFromItsNotificationStaysRated() throws Exception {
        BookingHistoryTest.signIn(injector, "ana@mail.example", null);
        Order order = BookingHistoryTest.book(injector, BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(), "cash", null);
        Backend.setOrderStatus(order.getOrderId(), "accepted");
        // The booking is accepted and then finished, so the trip shows the rating form.
        Backend.setOrderStatus(order.getOrderId(), "finished");

        final TripActivity trip = openFromHistory();
        Screens.waitUntil(() -> text(trip, R.id.trip_status).equals("Finished"));
        ((RatingBar) trip.findViewById(R.id.trip_rating_driver)).setRating(4);
        ((RatingBar) trip.findViewById(R.id.trip_rating_car)).setRating(5);
        ((TextView) trip.findViewById(R.id.trip_rating_comment)).setText("Muy amable");
        trip.findViewById(R.id.trip_rate).performClick();
        // The rate button hiding marks the rating as saved, and the values are then read back from
        // the server's order.
        Screens.waitUntil(() -> trip.findViewById(R.id.trip_rate).getVisibility() == View.GONE);
        Order saved = injector.getInstance(OrderManager.class).getOrderById(order.getOrderId());
        assertEquals(4f, saved.getRatioDriver(), 0);
        assertEquals(5f, saved.getRatioCar(), 0);
        assertEquals("Muy amable", saved.getRatingComment());

        // The finished push's notification hands the order over in its intent, which the platform
        // carries across as a parcel: the trip opened from it shows the rating, not the form again.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class);
        fromNotification.putExtra("order", saved);
        fromNotification.putExtra("order_id", saved.getOrderId());
        // Writing the intent to a Parcel and reading it back forces the Order through its
        // Parcelable code. If the ratings were lost in that round trip, the form would show up
        // empty.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        fromNotification.writeToParcel(parcel, 0);
        // Reading has to start at position 0, where writing began; without rewinding, the read
        // would begin past the data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // recycle returns the parcel to the pool once the intent has been rebuilt.
        parcel.recycle();
        TripActivity reopened = Robolectric.buildActivity(TripActivity.class, delivered).setup().get();
        assertEquals(4f, ((RatingBar) reopened.findViewById(R.id.trip_rating_driver)).getRating(), 0);
        assertEquals(5f, ((RatingBar) reopened.findViewById(R.id.trip_rating_car)).getRating(), 0);
        // The reopened trip shows the ratings 4 and 5 and hides the rate button, so the form is
        // not offered a second time.
        assertEquals(View.GONE, reopened.findViewById(R.id.trip_rate).getVisibility());
    }
}
