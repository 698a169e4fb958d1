/*
 * Tests the booking history, AccountSettingsActivity, reached from the map's side menu. setUp
 * resets the Backend and takes the application's RoboGuice injector. The static helpers use that
 * injector to register a session the way the app stores one and to submit orders straight through
 * OrderManager, so the screens find data already waiting on the server. One test checks the order,
 * text and status of each row; the other checks the empty view, and a refused session that goes
 * through login and back to a refilled list.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.google.inject.Injector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.OrderManager;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Booking history from the side menu: the customer's orders from the server, newest first, with their status. */
@RunWith(RobolectricTestRunner.class)
public class BookingHistoryTest {

    /**
     * The application's injector, taken afresh in each setUp and handed to the static helpers.
     */
    private Injector injector;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        // Taken from the application, so the test and the screens reach the same managers and
        // preferences.
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /** Registers a customer (with a coupon code, or null) on the server and keeps the session as the app does after signing in. */
    static void signIn(Injector injector, String email, String coupon) throws Exception {
        // The reply carries the sso_token and id that make up the stored session.
        JSONObject reply = injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14",
                "es", "PE", "Robolectric", "Ana Pérez", "+51987654321", email, "secreto123", coupon);
        LoginPreferences preferences = injector.getInstance(LoginPreferences.class);
        preferences.isNewVersion(); // this version has run before: the start-up gate keeps the session
        // Marked as not new, so the start-up gate keeps the session instead of treating this as a
        // first run.
        preferences.setNewVersion(false);
        // Token first, then customer id, the pair that later requests use.
        preferences.setAccount(reply.getString("sso_token"), reply.getString("id"));
    }

    /** Books an economy cab now through the app's OrderManager, as the booking screen sends it; the order, with its id. */
    static Order book(Injector injector, Place from, Place to, String payment, String coupon) throws Exception {
        Order order = new Order();
        order.setBookingType("p2p");
        order.setName("Ana Pérez");
        order.setPhone("+51987654321");
        order.setEmailId("ana@mail.example");
        order.setPayment(payment);
        order.setCoupon(coupon);
        order.setStartLocation(from);
        order.setEndLocation(to);
        order.setCabTypes(new ArrayList<String>(Arrays.asList("economy")));
        // Requested for now, in milliseconds.
        order.setPickupTimeRequested(System.currentTimeMillis());
        // The id the server gives back is stored on the order so tests can change its status and
        // find its row.
        order.setOrderId(injector.getInstance(OrderManager.class).submitNewOrder(order));
        return order;
    }

    static Place plaza() {
        // A description, then latitude and longitude in Lima.
        return new Place("Jirón Junín 100, Lima", -12.0453, -77.0311);
    }

    static Place miraflores() {
        return new Place("Avenida José Larco 400, Miraflores", -12.1211, -77.0297);
    }

    /** The history rows' texts, one row a string. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // getChildCount counts only the rows laid out, not every adapter item, so the test reads
        // what is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(Screens.texts(list.getChildAt(i)));
        }
        return rows;
    }

    @Test
    public void menuOpensTheOrdersNewestFirstWithTheirStatus() throws Exception {
        signIn(injector, "ana@mail.example", null);
        Order first = book(injector, plaza(), miraflores(), "cash", null);
        Order second = book(injector, miraflores(), plaza(), "cash", null);
        // Booked in this sequence, the third order is the newest.
        Order third = book(injector, plaza(), miraflores(), "cash", null);
        Backend.setOrderStatus(first.getOrderId(), "accepted"); // the dispatch gives it a cab, then the trip ends
        Backend.setOrderStatus(first.getOrderId(), "finished");
        // The third order is left as booked and shows as Searching.
        Backend.setOrderStatus(second.getOrderId(), "accepted");

        // Because signIn stored a session, the gate opens the map, not the login screen.
        ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();
        DestinationActivity map = Screens.next(gate, DestinationActivity.class);
        map.getWindow().findViewById(R.id.menu_item_book_history).performClick();
        AccountSettingsActivity history = Screens.next(map, AccountSettingsActivity.class);
        final ListView list = (ListView) history.findViewById(android.R.id.list);
        // Rows come from an asynchronous request, so the test waits until all three are laid out.
        Screens.waitUntil(() -> list.getChildCount() == 3);

        SimpleDateFormat day = new SimpleDateFormat("dd/MMM/yyyy"), time = new SimpleDateFormat("hh:mm aa");
        List<String> expected = new ArrayList<String>();
        String[] statuses = {"Searching", "Accepted", "Finished"};
        // Newest first: the third order is Searching, the second Accepted, the first Finished.
        Order[] orders = {third, second, first};
        for (int i = 0; i < 3; i++) {
            Order o = orders[i];
            // A row shows the id from its nineteenth character on, for example the last six
            // characters of a 24-character id, with the date and the time on separate lines.
            expected.add("Point to point\n" + statuses[i] + "\n" + o.getOrderId().substring(18) + "\n"
                    + day.format(o.getRequestedPickupTime()) + "\n" + time.format(o.getRequestedPickupTime()) + "\n"
                    + o.getStartLocation().getDescription() + "\n" + o.getEndLocation().getDescription() + "\n");
        }
        assertEquals(expected, rows(list));
        // The last row, the finished first order, shows the receipt image.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.img_receipt).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.no_bookings).getVisibility());
    }

    @Test
    public void noOrdersShowTheEmptyViewAndAnExpiredSessionLeadsToLogInThenBackToTheList() throws Exception {
        signIn(injector, "ana@mail.example", null);
        final AccountSettingsActivity empty = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // A signed-in customer with no orders gets the no-bookings view once the request returns.
        Screens.waitUntil(() -> empty.findViewById(R.id.no_bookings).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) empty.findViewById(android.R.id.list)).getCount());

        book(injector, plaza(), miraflores(), "cash", null);
        // Books an order, then swaps in a session that the server refuses.
        injector.getInstance(LoginPreferences.class).setAccount("caducado", "x");
        final AccountSettingsActivity expired = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        // Waits until the refused request has started another screen.
        Screens.waitUntil(() -> shadowOf(expired).peekNextStartedActivity() != null);
        // The latest dialog is already closed when login opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        LoginActivity login = Screens.next(expired, LoginActivity.class);

        // Logging in again brings the list back with the customer's order.
        ReferDriverActivityTest.type(login, R.id.txt_user, "ana@mail.example");
        ReferDriverActivityTest.type(login, R.id.txt_password, "secreto123");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        GenericPopup welcome = Screens.next(login, GenericPopup.class);
        welcome.findViewById(R.id.btn_yes).performClick();
        // Hands the results back twice, popup to login, then login to history, which loads the
        // list again.
        MapScreen.giveBack(welcome, login);
        MapScreen.giveBack(login, expired);
        final ListView list = (ListView) expired.findViewById(android.R.id.list);
        // The single row is the order booked before the session was swapped.
        Screens.waitUntil(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, expired.findViewById(R.id.no_bookings).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
