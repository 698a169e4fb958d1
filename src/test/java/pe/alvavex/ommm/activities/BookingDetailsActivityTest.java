/*
 * Drives the booking-details screen under Robolectric against the local Backend, reached from the
 * map screen through the MapScreen helpers. Each move to a new screen goes through Screens.next.
 * The first test follows a booking with a coupon: how the form's fields switch the confirm view on
 * and off, a refused and then an accepted code, and the popup compared with the order the server
 * saved. The other two tests send the user through LoginActivity, for a missing or a stale
 * session, and check that the booking still goes through afterwards.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.CouponManager;
import pe.alvavex.ommm.api.OrderManager;

import stubs.backend.Backend;

/** Book a cab: the contact details, an optional coupon, the order saved on the server, the received popup. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsActivityTest {

    @Before
    public void setUp() {
        // Start, then reset, so every test begins with a backend that holds no sessions, orders or
        // coupons from an earlier one.
        Backend.start();
        Backend.reset();
    }

    @Test
    public void bookingWithACouponSavesTheOrderAndThePopupShowsIt() throws Exception {
        DestinationActivity map = MapScreen.open();
        // Logging in before the trip is set lets the map's next step open booking details
        // directly; without a session it opens LoginActivity, as the second test shows.
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        MapScreen.trip(map);
        MapScreen.next(map);
        BookingDetailsActivity details = Screens.next(map, BookingDetailsActivity.class);
        // Name and email come filled from the logged-in account, so the form is already complete
        // and confirm starts clickable.
        assertEquals("Ana Pérez", text(details, R.id.name));
        assertEquals("ana@mail.example", text(details, R.id.bookingDetailEmail));
        View confirm = details.findViewById(R.id.view_confirm_booking);
        assertTrue(confirm.isClickable());

        // Clearing the phone turns confirm off; setText fires the field's text watchers just as
        // typing would.
        type(details, R.id.bookingDetailPhone, "");
        assertFalse(confirm.isClickable());
        type(details, R.id.bookingDetailPhone, "987654321");
        // An address without a domain suffix passes the clickable check and is only refused on the
        // click, through a toast.
        type(details, R.id.bookingDetailEmail, "ana@mail");
        confirm.performClick();
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        type(details, R.id.bookingDetailEmail, "ana@mail.example");
        final EditText promo = (EditText) details.findViewById(R.id.promo);
        // A typed but unapplied coupon code turns confirm off until the code is checked.
        type(details, R.id.promo, "NOEXISTE");
        assertFalse(confirm.isClickable());
        details.findViewById(R.id.lyt_coupon_apply).performClick();
        // The coupon check answers asynchronously, so the test polls until the field carries an
        // error.
        Screens.waitUntil(() -> promo.getError() != null);
        // The server's refusal text, with its code, becomes the field's error, and confirm stays
        // off.
        assertEquals("El código NOEXISTE no existe (1412)", promo.getError().toString());
        assertFalse(confirm.isClickable());

        type(details, R.id.promo, "BIENVENIDO");
        details.findViewById(R.id.lyt_coupon_apply).performClick();
        // An accepted code shows the valid-coupon view and turns confirm back on.
        Screens.waitUntil(() -> details.findViewById(R.id.lyt_coupon_valid).getVisibility() == View.VISIBLE);
        assertTrue(confirm.isClickable());
        confirm.performClick();

        PopupBookingReceived popup = Screens.next(details, PopupBookingReceived.class);
        // The details screen sets RESULT_ORDER_SENT for the map before the popup opens.
        assertEquals(BookingDetailsActivity.RESULT_ORDER_SENT, shadowOf(details).getResultCode());
        Order sent = popup.getIntent().getParcelableExtra("order");
        assertEquals(MapScreen.PLAZA.getDescription(), text(popup, R.id.tv_pickup_value));
        assertEquals(MapScreen.MIRAFLORES.getDescription(), text(popup, R.id.tv_destination_value));
        // The popup formats the sent order's requested pickup time, which is in milliseconds.
        assertEquals(new SimpleDateFormat("dd MMM @ hh:mm aa").format(new Date(sent.getRequestedPickupTime())),
                text(popup, R.id.tv_time_value));

        // The order is read back from the server by the id the popup received. Its pickup time is
        // compared in seconds below, against the sent milliseconds divided by 1000.
        Order saved = MapScreen.injector().getInstance(OrderManager.class).getOrderById(popup.getIntent().getStringExtra("order_id"));
        assertEquals("pending", saved.getStatus());
        assertEquals(MapScreen.PLAZA.getDescription(), saved.getStartLocation().getDescription());
        assertEquals(MapScreen.MIRAFLORES.getDescription(), saved.getEndLocation().getDescription());
        // an asap pickup: each JSON of the order (the request, then the tracking) moves it to three minutes from then
        assertTrue(Math.abs(sent.getRequestedPickupTime() / 1000 - saved.getRequestedPickupTime()) < 60);
        // Compared as sets, so the order in which the server lists the cab types does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("economy", "regular")), new HashSet<String>(saved.getCabTypes()));
        assertEquals("cash", saved.getPayment());
        // The nine digits typed in the form are saved with the +51 prefix.
        assertEquals("+51987654321", saved.getPhone());
        // Applying the code also adds it to the customer's coupon list, where it is the first
        // entry.
        assertEquals("BIENVENIDO", MapScreen.injector().getInstance(CouponManager.class).getCoupons().getCoupons().get(0).getCouponCode());

        popup.findViewById(R.id.tv_ok_booking).performClick();
        // The popup's OK button leads on to AccountSettingsActivity.
        Screens.next(popup, AccountSettingsActivity.class);
    }

    @Test
    public void notLoggedInTheBookingAsksToLogInFirst() throws Exception {
        // The customer exists on the server, but the app holds no session, so the map has to go
        // through login.
        MapScreen.injector().getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);
        DestinationActivity map = MapScreen.open();
        MapScreen.trip(map);
        MapScreen.next(map);

        LoginActivity login = Screens.next(map, LoginActivity.class);
        logIn(login);
        // Handing the login result back to the map lets the map carry on to booking details.
        MapScreen.giveBack(login, map);

        BookingDetailsActivity details = Screens.next(map, BookingDetailsActivity.class);
        assertEquals("ana@mail.example", text(details, R.id.bookingDetailEmail));
        // The order built on the map, with its destination, survives the detour in the intent's
        // "order" extra.
        Order order = details.getIntent().getParcelableExtra("order");
        assertEquals(MapScreen.MIRAFLORES.getDescription(), order.getEndLocation().getDescription());
    }

    @Test
    public void anExpiredSessionLogsInAgainAndThenSendsTheOrder() throws Exception {
        DestinationActivity map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        MapScreen.trip(map);
        MapScreen.next(map);
        BookingDetailsActivity details = Screens.next(map, BookingDetailsActivity.class);
        // Replaces the stored session after the screen has opened, so the send made on confirm is
        // refused.
        MapScreen.injector().getInstance(LoginPreferences.class).setAccount("caducado", "x");
        details.findViewById(R.id.view_confirm_booking).performClick();

        // The refused send opens LoginActivity instead of the popup.
        LoginActivity login = Screens.next(details, LoginActivity.class);
        logIn(login);
        MapScreen.giveBack(login, details);
        // Once the login result is handed back, the order is sent again without a second tap on
        // confirm.
        PopupBookingReceived popup = Screens.next(details, PopupBookingReceived.class);
        Order saved = MapScreen.injector().getInstance(OrderManager.class).getOrderById(popup.getIntent().getStringExtra("order_id"));
        assertEquals(MapScreen.MIRAFLORES.getDescription(), saved.getEndLocation().getDescription());
    }

    /** Logs in with the password and closes the welcome popup, as the user does. */
    private static void logIn(LoginActivity login) {
        type(login, R.id.txt_user, "ana@mail.example");
        type(login, R.id.txt_password, "secreto123");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        // A successful login shows a welcome GenericPopup; its yes button closes it, and its
        // result is then handed back to the login screen.
        GenericPopup welcome = Screens.next(login, GenericPopup.class);
        welcome.findViewById(R.id.btn_yes).performClick();
        MapScreen.giveBack(welcome, login);
    }

    /**
     * setText fires the field's text watchers, so the screen reacts as it would to typing.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
