/*
 * Shows a finished booking's receipt through the booking history screen and checks each amount on
 * it. The booking is corporate with the BIENVENIDO promotion, and the driver waits four minutes
 * before the trip starts. Only the fare comes from the server; each other amount on the receipt is
 * derived from it in the test.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.OrderManager;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** A finished booking's receipt, opened from its row in the booking history. */
@RunWith(RobolectricTestRunner.class)
public class OrdersResumeActivityTest {

    private Injector injector;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void receiptIconShowsFarePromotionWaitingCorporateCreditAndCharge() throws Exception {
        BookingHistoryTest.signIn(injector, "ana@mail.example", "BIENVENIDO");
        Order order = BookingHistoryTest.book(injector, BookingHistoryTest.plaza(), BookingHistoryTest.miraflores(), "corporate", "BIENVENIDO");
        for (String status : new String[] {"accepted", "arrived", "started", "finished"}) {
            // The wait is recorded just before the started status is set, in the same loop, so the
            // finished order carries 4 waiting minutes in its receipt.
            if (status.equals("started")) Backend.driverWaited(order.getOrderId(), 4);
            Backend.setOrderStatus(order.getOrderId(), status);
        }

        AccountSettingsActivity history = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        final ListView list = (ListView) history.findViewById(android.R.id.list);
        // The history counts its laid-out rows; the one booking gives exactly one.
        Screens.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.img_receipt).performClick();
        OrdersResumeActivity receipt = Screens.next(history, OrdersResumeActivity.class);

        // The fare is read back from the server instead of fixed here, so the test holds whatever
        // fare the backend computes for the route.
        double fare = injector.getInstance(OrderManager.class).getOrderById(order.getOrderId()).getReceipt().getFare();
        assertEquals("Jirón Junín 100, Lima", text(receipt, R.id.lbl_origin));
        assertEquals("Avenida José Larco 400, Miraflores", text(receipt, R.id.lbl_destin));
        assertEquals(String.valueOf(fare), text(receipt, R.id.lbl_tarifa));
        assertEquals("-10.0", text(receipt, R.id.lbl_promo));
        // Waiting shows as 4.0, one unit per minute waited.
        assertEquals("4.0", text(receipt, R.id.txt_waiting)); // amounts show as decimals, like the fare
        assertEquals(true, text(receipt, R.id.lbl_waiting).endsWith("\n4 min."));
        // The corporate account covers the fare plus waiting minus the promotion, shown negative
        // and rounded to cents. For a fare of 12.5 that is 12.5 + 4 - 10 = 6.5, and
        // Math.round(650.0) / 100.0 negated gives "-6.5".
        assertEquals(String.valueOf(-Math.round((fare + 4 - 10) * 100) / 100.0), text(receipt, R.id.lbl_corporate_credit));
        // With the corporate credit covering the rest, nothing is left to charge the customer.
        assertEquals("0.0", text(receipt, R.id.lbl_cobrar));
        // These rows are only checked as shown; each one appears because its amount is present on
        // this booking.
        for (int row : new int[] {R.id.lyt_data, R.id.lyt_promotion, R.id.lyt_waiting, R.id.lyt_corporate_credit}) {
            assertEquals(View.VISIBLE, receipt.findViewById(row).getVisibility());
        }
    }
}
