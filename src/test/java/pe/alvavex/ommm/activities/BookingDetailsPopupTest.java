/*
 * Checks BookingDetailsPopup by starting it directly with an intent whose extras use the
 * BookingDetailsConstant keys, with no screens before it. booking() fills the extras that every
 * booking type has; each test adds the extras for its own type, then reads the texts of the whole
 * window through Screens.texts.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.constants.BookingDetailsConstant;

/** The booking details popup, started with the keys BookingDetailsConstant holds: the order it is given, and its close button. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsPopupTest {

    /**
     * Destination, fare, package type and days are left out here, because which of them apply
     * depends on the booking type.
     */
    private static Intent booking(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), BookingDetailsPopup.class)
                .putExtra(BookingDetailsConstant.BOOKING_TYPE, type)
                .putExtra(BookingDetailsConstant.START, "Jirón Junín 100, Lima")
                .putExtra(BookingDetailsConstant.DATE, "12/Dec/2026 07:30 AM")
                .putExtra(BookingDetailsConstant.STATUS, "Accepted")
                .putStringArrayListExtra(BookingDetailsConstant.CAB_TYPES, new ArrayList<String>(Arrays.asList("Economy", "Sedan")));
    }

    @Test
    public void showsThePointToPointOrderItIsGivenAndClosesOnTheCloseButton() {
        Intent intent = booking("p2p").putExtra(BookingDetailsConstant.FINAL, "Avenida José Larco 400, Miraflores")
                .putExtra(BookingDetailsConstant.FARE, "S/. 18.50");
        // setup() takes the activity through create, start and resume, so its views hold the
        // extras' values before they are read.
        BookingDetailsPopup popup = Robolectric.buildActivity(BookingDetailsPopup.class, intent).setup().get();

        // Every view's text ends with a newline, in layout order, close "X" included; the two cab
        // types appear joined by a comma with no space.
        assertEquals("Booking details\nX\nPickup\nJirón Junín 100, Lima\nDestination\nAvenida José Larco 400, Miraflores\n"
                + "Pickup time\n12/Dec/2026 07:30 AM\nCab types\nEconomy,Sedan\nStatus\nAccepted\nFare:\nS/. 18.50\n",
                Screens.texts(popup.getWindow().getDecorView()));
        popup.findViewById(R.id.closeLayout).performClick();
        // The close layout finishes the popup.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aFullDayPackageShowsItsDaysInPlaceOfTheDestinationAndNoFare() {
        // DAYS is put as the int 2, and the popup shows it as "2 DAYS".
        Intent intent = booking("hourly").putExtra(BookingDetailsConstant.PACKAGE_TYPE, "FULL DAY").putExtra(BookingDetailsConstant.DAYS, 2);
        BookingDetailsPopup popup = Robolectric.buildActivity(BookingDetailsPopup.class, intent).setup().get();

        String texts = Screens.texts(popup.getWindow().getDecorView());
        // The message argument prints all the texts if the line is missing.
        assertTrue(texts, texts.contains("\nPackage duration\n2 DAYS\n"));
        // An hourly package hides the fare row.
        assertEquals(View.GONE, popup.findViewById(R.id.fare_layout).getVisibility());
    }
}
