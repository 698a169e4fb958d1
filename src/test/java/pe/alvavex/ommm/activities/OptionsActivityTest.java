/*
 * Exercises OptionsActivity against the stub backend for a logged-in customer set up by
 * CouponCustomer. The screen first loads the share code, a zero balance and an empty coupon list.
 * Adding goes through CouponAddPopup, and its result is handed back by hand so the screen can
 * answer with a GenericPopup. A valid code adds a row and raises the balance, and an expired one
 * is refused with the server's message. The test then opens a coupon's detail and shares the code.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** OptionsActivity: code, balance and coupons from the server, adding through CouponAddPopup, a coupon's detail, sharing. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        CouponCustomer.logIn();
        CouponCustomer.aShareApp();
    }

    @Test
    public void optionsListsAddsOpensAndSharesTheCustomersCoupons() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)).setup().get();
        TextView balance = (TextView) options.findViewById(R.id.txt_balance);
        ListView list = (ListView) options.findViewById(R.id.lst_coupon);
        // The adapter is only set once the server's answer arrives, so the checks below wait for
        // it.
        Screens.waitUntil(() -> list.getAdapter() != null);
        assertEquals("ANAPE1", ((TextView) options.findViewById(R.id.txt_code)).getText().toString());
        assertEquals("0.0", balance.getText().toString());
        assertEquals(0, list.getAdapter().getCount());

        String added = add(options, "bienvenido");
        // The popup's text is also the assertion message, so a failure shows what the screen
        // actually said.
        assertTrue(added, added.contains("Success\nYour coupon was added."));
        Screens.waitUntil(() -> list.getAdapter().getCount() == 1);
        // A coupon row reads as its upper-cased code, then its amount: the lower-case "bienvenido"
        // comes back as BIENVENIDO worth 10.
        assertEquals("BIENVENIDO\n10\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        assertEquals("10.0", balance.getText().toString());

        String refused = add(options, "verano");
        // The server refuses VERANO, and the popup repeats its message and error code as given.
        assertTrue(refused, refused.contains("Coupon error\nEl código VERANO venció (1412)"));

        // A null view and zero id are enough because the list's click handling only needs position
        // 0.
        list.performItemClick(null, 0, 0);
        CouponCustomer.assertDetail(Screens.next(options, CouponDetailActivity.class));

        options.findViewById(R.id.btn_share_left).performClick();
        assertEquals("Share your coupon\nUse my coupon code ANAPE1 on your first taxi ride.", CouponCustomer.chooser(options));
    }

    /** Types the code in CouponAddPopup, says yes, and returns the texts of the popup the screen answers with. */
    private static String add(OptionsActivity options, String code) {
        options.findViewById(R.id.btn_code_add).performClick();
        CouponAddPopup popup = Screens.next(options, CouponAddPopup.class);
        ((EditText) popup.findViewById(R.id.txt_edit)).setText(code);
        popup.findViewById(R.id.btn_yes).performClick();
        // Robolectric does not send a finished activity's result to its caller, so the popup's
        // code and data are delivered to the options screen here.
        shadowOf(options).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        GenericPopup answer = Screens.next(options, GenericPopup.class);
        // The whole decor view is read so the title and body of the popup both appear in one
        // string.
        return Screens.texts(answer.getWindow().getDecorView());
    }
}
