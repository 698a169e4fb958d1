/*
 * Covers three screens that post a photo through the Facebook SDK: FreeTravelActivity,
 * CouponActivity and OptionsActivity. setUp resets the Backend and StandInAccount and logs the
 * customer in, so each screen can load the customer's code. Each test chooses, through
 * StandInAccount.hand, whether publishing is granted, waits for the screen to load, taps the
 * button found by its label through tapTwice, and then checks the posts StandInAccount recorded
 * and the latest toast.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.StandInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/**
 * publishWithFacebook through the Facebook stand-in: the first tap signs the user in to Facebook
 * (the stand-in answers without a login screen, so no activity result comes back), the next tap
 * posts the photo captioned with the customer's code, or asks for publishing and is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPhotoPostTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        StandInAccount.reset();
        // Logged in before each screen is built, so the screens can ask the server for the
        // customer's code.
        CouponCustomer.logIn();
    }

    @Test
    public void freeTravelPostsThePhotoWithTheCustomersCode() {
        // The last argument, true here and false in the refusal test, decides whether publishing
        // is granted.
        StandInAccount.hand("fb-1", "Ana Pérez", "ana@mail.example", "fb-token-1", true);
        FreeTravelActivity freeTravel = Robolectric.buildActivity(FreeTravelActivity.class).setup().get();
        TextView code = (TextView) freeTravel.findViewById(R.id.et_coupon_code);
        // The code arrives asynchronously; the caption is built from it.
        Screens.waitUntil(() -> code.length() > 0);

        // The button has no id, so it is found by its exact label.
        tapTwice(CouponCustomer.withText(freeTravel.getWindow().getDecorView(), "Facebook"));
        Screens.waitUntil(() -> StandInAccount.posted().size() == 1);

        // The caption is posted under "name", with the photo under "picture".
        assertEquals("Ride with my coupon code ANAPE1!", StandInAccount.posted().get(0).getString("name"));
        assertTrue(StandInAccount.posted().get(0).containsKey("picture"));
        assertEquals("PUBLICADO", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponsScreenCaptionsThePhotoWithTheCustomersCode() {
        StandInAccount.hand("fb-1", "Ana Pérez", "ana@mail.example", "fb-token-1", true);
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        // Loading is over once the list is visible and the latest dialog has been shown and
        // closed.
        Screens.waitUntil(() -> coupons.findViewById(R.id.lst_coupon).getVisibility() == View.VISIBLE
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        tapTwice(CouponCustomer.withText(coupons.getWindow().getDecorView(), "Share on Facebook"));
        Screens.waitUntil(() -> StandInAccount.posted().size() == 1);

        assertEquals("Ride with my coupon code ANAPE1!", StandInAccount.posted().get(0).getString("name"));
    }

    @Test
    public void optionsPostsNothingWhenTheUserRefusesToLetItPublish() {
        StandInAccount.hand("fb-1", "Ana Pérez", "ana@mail.example", "fb-token-1", false);
        // This screen is built with an explicit intent.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)).setup().get();
        TextView code = (TextView) options.findViewById(R.id.txt_code);
        Screens.waitUntil(() -> code.length() > 0);

        tapTwice(CouponCustomer.withText(options.getWindow().getDecorView(), "Publish on Facebook"));

        // With publishing refused, nothing is posted and no toast appears.
        assertTrue(StandInAccount.posted().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Signs in with the first tap, then taps again once the session is open. */
    private static void tapTwice(View facebook) {
        facebook.performClick();
        // The second tap only counts once the first tap's session is open.
        Screens.waitUntil(() -> Session.getActiveSession().isOpened());
        facebook.performClick();
        Screens.waitUntil(() -> true);
    }
}
