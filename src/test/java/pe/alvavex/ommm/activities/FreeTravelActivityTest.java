/*
 * Robolectric test for the menu's free-travel row. After log-in it opens the free-travel screen,
 * waits for the customer's code to load, and checks the code, its description and the text the
 * share button offers.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** The menu's Free travel row: the customer's own code and its description from the server, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class FreeTravelActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void freeTravelRowShowsAndSharesTheCustomersOwnCode() throws Exception {
        DestinationActivity map = CouponCustomer.mapAfterLogIn();
        CouponCustomer.aShareApp();
        View row = map.getWindow().findViewById(R.id.menu_item_free_travel);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        FreeTravelActivity freeTravel = Screens.next(map, FreeTravelActivity.class);
        TextView code = (TextView) freeTravel.findViewById(R.id.et_coupon_code);
        // The code is filled in after a server call, so the test waits for non-empty text before
        // reading it.
        Screens.waitUntil(() -> code.length() > 0);

        assertEquals("ANAPE1", code.getText().toString());
        assertEquals("Comparte tu código: tus amigos reciben S/. 10 en su primer viaje.",
                ((TextView) freeTravel.findViewById(R.id.tv_description)).getText().toString());

        freeTravel.findViewById(R.id.btn_share_right).performClick();
        // The chooser helper gives the chooser's title and the shared text, joined by a newline.
        assertEquals("Share your coupon\nUsa mi código ANAPE1 y recibe 10 soles en tu primer viaje.",
                CouponCustomer.chooser(freeTravel));
    }
}
