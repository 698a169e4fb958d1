/*
 * Checks the sliding menu of the map screen by opening it with the header button, reading its rows
 * in order and tapping each row to see which intent it starts. rows and choose both assert the
 * menu's open and closed state through layer, which climbs from a menu row to the enclosing
 * SlidingMenu. Logged out, the list ends with Log in; after SignedIn.ana it gains the account rows
 * and ends with Log out. Share and contact go through a chooser, and chosen unwraps it to the
 * inner intent.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** The side menu on the map screen's header: its rows logged out and logged in, each opening its screen or intent. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Before
    public void setUp() {
        // Each test gets a started, reset test server before the map screen is opened.
        Backend.start();
        Backend.reset();
    }

    @Test
    public void loggedOutMenuOffersLogInReferralFeedbackAboutUsAndTheAppsLinks() {
        DestinationActivity map = MapScreen.open();
        // The rows are compared as one string in on-screen order, each followed by a newline, so
        // adding, removing or reordering any row changes it.
        assertEquals("New booking\nRefer a driver\nShare the app\nFeedback\nContact us\nFacebook\nAbout us\nLog in\n", rows(map));

        Intent login = choose(map, R.id.menu_item_login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_back", false));
        Intent about = choose(map, R.id.menu_item_about_us);
        assertEquals(AboutUSActivity.class.getName(), about.getComponent().getClassName());
        // NO_HISTORY keeps the about page out of the back stack once the user leaves it.
        assertTrue((about.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        Intent share = chosen(choose(map, R.id.menu_item_share), "Share the app");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Book your taxi with this app: https://play.google.com/store/apps/details?id=pe.alvavex.ommm",
                share.getStringExtra(Intent.EXTRA_TEXT));
        Intent facebook = choose(map, R.id.menu_item_facebook);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://page/100000000000000", facebook.getDataString());

        // New booking on the map screen itself only closes the menu.
        choose(map, R.id.menu_item_new_book);
        // Feedback is tapped directly rather than through choose, because choose pops the started
        // intent with getNextStartedActivity before Screens.next could open the screen.
        map.findViewById(R.id.menu_btn).performClick();
        map.getWindow().findViewById(R.id.menu_item_feedback).performClick();
        FeedbackActivityNew feedback = Screens.next(map, FeedbackActivityNew.class);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.ratingBar).getVisibility());
    }

    @Test
    public void loggedInMenuOffersTheAccountsScreensAndMailsSupportWithTheName() throws Exception {
        SignedIn.ana();
        DestinationActivity map = MapScreen.open();
        assertEquals("New booking\nBooking history\nNotifications\nPromotions\nFree rides\nProfile\nRefer a driver\nShare the app\n"
                + "Feedback\nContact us\nFacebook\nAbout us\nLog out\n", rows(map));

        // The Booking history row opens AccountSettingsActivity, which is the screen the trip
        // tests use as the booking list.
        assertEquals(AccountSettingsActivity.class.getName(), choose(map, R.id.menu_item_book_history).getComponent().getClassName());
        assertEquals(NotificationsActivity.class.getName(), choose(map, R.id.menu_item_notif).getComponent().getClassName());
        assertEquals(CouponActivity.class.getName(), choose(map, R.id.menu_item_promotion).getComponent().getClassName());
        assertEquals(FreeTravelActivity.class.getName(), choose(map, R.id.menu_item_free_travel).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), choose(map, R.id.menu_item_profile).getComponent().getClassName());
        assertEquals(ReferDriverActivity.class.getName(), choose(map, R.id.menu_item_refer).getComponent().getClassName());
        // The contact chooser has an empty title. chosen compares through String.valueOf, so a
        // missing title would read as "null" and fail.
        Intent mail = chosen(choose(map, R.id.menu_item_contact), "");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@support.example", mail.getDataString());
        // The subject ends with the signed-in customer's name, taken from Ana's session.
        assertEquals("Soporte Acme pasajero Ana Pérez", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Opens the menu with the header's button and lists the rows it shows. */
    private static String rows(Activity screen) {
        // Opens the menu, reads it, and closes it again while asserting GONE, so the next step
        // finds the menu closed.
        screen.findViewById(R.id.menu_btn).performClick();
        String rows = Screens.texts(layer(screen));
        screen.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.GONE, layer(screen).getVisibility());
        return rows;
    }

    /** Opens the menu, taps the row (which closes the menu) and gives the intent it started, if any. */
    private static Intent choose(Activity screen, int row) {
        screen.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, layer(screen).getVisibility());
        // Rows are looked up from the window. Tapping one closes the menu, which the next
        // assertion checks.
        screen.getWindow().findViewById(row).performClick();
        assertEquals(View.GONE, layer(screen).getVisibility());
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only the intent its own row started.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent chosen(Intent chooser, String title) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        // Returns the intent the chooser wraps, which is the one the chosen app receives.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static View layer(Activity screen) {
        // Climbs from the New booking row through its parents until it reaches the SlidingMenu,
        // whose visibility stands for the whole menu.
        View view = screen.getWindow().findViewById(R.id.menu_item_new_book);
        while (!(view instanceof SlidingMenu)) view = (View) view.getParent();
        return view;
    }
}
