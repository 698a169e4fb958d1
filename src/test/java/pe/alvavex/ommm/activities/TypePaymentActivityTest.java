/*
 * Walks the payment-type screen from the map. It picks the second type and its second cost centre
 * with a comment, returns to the map, and then pushes a booking far enough to read the Order
 * passed to BookingDetailsActivity. The map's payment line is checked before and after, and the
 * order's payment, cost-centre id and comment must match the choices made.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pe.alvavex.entity.Order;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** Payment type: the types and cost centres of the properties, back to the map and into the order. */
@RunWith(RobolectricTestRunner.class)
public class TypePaymentActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void corporatePaymentWithCostCentreComesBackToTheMapAndGoesIntoTheOrder() throws Exception {
        DestinationActivity map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        TextView paymentLine = (TextView) map.findViewById(R.id.txt_type_payment);
        assertEquals("Efectivo", paymentLine.getText().toString());

        map.findViewById(R.id.lyt_type_payment).performClick();
        TypePaymentActivity screen = Screens.next(map, TypePaymentActivity.class);
        final ListView types = (ListView) screen.findViewById(R.id.lst_type_payment);
        // The two types arrive asynchronously. In this data, position 1 is the corporate type.
        Screens.waitUntil(() -> types.getAdapter().getCount() == 2);
        tap(types, 1);
        final ListView centres = (ListView) screen.findViewById(R.id.lst_cost_center);
        Screens.waitUntil(() -> {
            // Advances the main looper's clock by 100 ms on each check, so work posted with a
            // delay can run before the visibility is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return centres.getVisibility() == View.VISIBLE;
        });
        assertEquals(2, centres.getAdapter().getCount());
        tap(centres, 1);
        ((EditText) screen.findViewById(R.id.txt_comment)).setText("Visita a cliente");
        screen.findViewById(R.id.submitBtn).performClick();

        assertTrue(screen.isFinishing());
        // giveBack passes the finished screen's result to the map, which then shows "Corporativo -
        // Operaciones" on the payment line.
        MapScreen.giveBack(screen, map);
        assertEquals("Corporativo - Operaciones", paymentLine.getText().toString());

        MapScreen.choose(map, R.id.pickup_address, MapScreen.PLAZA);
        // Two steps on the map are needed before it starts the booking details screen.
        MapScreen.next(map);
        MapScreen.next(map);
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        Order order = details.getParcelableExtra("order");
        assertEquals("corporate", order.getPayment());
        assertEquals("cc2", order.getCostCenterId());
        assertEquals("Visita a cliente", order.getCostCenterComment());
    }

    private static void tap(ListView list, int position) {
        // Takes the row view straight from the adapter and uses the position as the id, so the
        // list does not need to have laid out its rows.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
