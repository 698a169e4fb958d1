/*
 * Tests the coupon list opened from the map menu's promotion row. Every test first resets the
 * Backend and StandInAccount. The first test checks an empty list, a blank code refused in a
 * dialog, a padded lower-case code accepted and shown in capitals, and its detail screen. The
 * second test makes the server forget the session and checks that the screen sends the user to
 * login while the app drops its session. message() reads the text of the latest dialog, which must
 * be showing.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.StandInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** The menu's Promotion row: the customer's coupons from the server, adding one, its detail; a refused session. */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        StandInAccount.reset();
    }

    @Test
    public void promotionRowListsAddsAndOpensTheCustomersCoupons() throws Exception {
        // Starts the app through the gate to the map, then logs in and refreshes the menu.
        DestinationActivity map = CouponCustomer.mapAfterLogIn();
        View row = map.getWindow().findViewById(R.id.menu_item_promotion);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        CouponActivity coupons = Screens.next(map, CouponActivity.class);
        ListView list = (ListView) coupons.findViewById(R.id.lst_coupon);
        // The adapter is set only once the server answers; the customer has no coupons yet.
        Screens.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        EditText code = (EditText) coupons.findViewById(R.id.et_coupon_code);
        // A single space is refused with a dialog, without adding anything to the list.
        code.setText(" ");
        coupons.findViewById(R.id.btn_add).performClick();
        assertEquals("Ingrese un código válido", message());

        // Surrounding spaces and lower case are accepted; the row shows the code in capitals.
        code.setText(" bienvenido ");
        coupons.findViewById(R.id.btn_add).performClick();
        Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
        // The expected message begins with a space, exactly as the screen shows it.
        assertEquals(" Se agrego el código", message());
        assertEquals("1\nBIENVENIDO\n10\n", Screens.texts(list.getAdapter().getView(0, null, list)));

        // A click on row 0 opens that coupon's detail screen.
        list.performItemClick(null, 0, 0);
        CouponDetailActivity detail = Screens.next(coupons, CouponDetailActivity.class);
        CouponCustomer.assertDetail(detail);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsToLogIn() throws Exception {
        DestinationActivity map = CouponCustomer.mapAfterLogIn();
        Backend.reset(); // the server forgets every session, Ana's with it

        map.getWindow().findViewById(R.id.menu_item_promotion).performClick();
        CouponActivity coupons = Screens.next(map, CouponActivity.class);

        // The refused coupon request sends the user to LoginActivity.
        Screens.next(coupons, LoginActivity.class);
        LoginPreferences session = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(LoginPreferences.class);
        // The session is cleared asynchronously, so the test polls for it.
        Screens.waitUntil(() -> !session.isLoggedIn());
        // The menu shows the login item again once the session is gone.
        assertEquals(View.VISIBLE, map.getWindow().findViewById(R.id.menu_item_login).getVisibility());
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
    }
}
