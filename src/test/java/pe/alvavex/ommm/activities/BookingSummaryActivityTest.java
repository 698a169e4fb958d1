/*
 * Drives a booking from the map screen into the cab-type summary and checks it against the fare
 * service and the rate card. The first test opens the map, logs in and sets a trip. It then
 * compares summary rows with the order manager's own estimate for the same trip, selects types,
 * reads the Premium details and follows the selection back into the map's label and the booking's
 * order. The second test holds the fare request across a recreation of the summary, and the third
 * expects an error toast while the backend is in maintenance.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import pe.alvavex.entity.Order;
import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.api.PreOrder;
import pe.alvavex.utils.DecimalFormating;

import stubs.backend.Backend;

/** Booking summary: the trip's fare per cab type, one type's rate card, the chosen types back to the booking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show the three cab types
public class BookingSummaryActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        // Each test starts from a reset backend, so a hold or maintenance mode set by another test
        // is not in force here.
        Backend.reset();
    }

    @Test
    public void summaryShowsTheTripsFaresAndTheChosenTypesGoIntoTheBooking() throws Exception {
        DestinationActivity map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        MapScreen.trip(map);

        map.findViewById(R.id.lyt_type_car).performClick();
        BookingSummaryActivity summary = Screens.next(map, BookingSummaryActivity.class);
        final ListView list = (ListView) summary.findViewById(R.id.cab_types_list);
        // The rows only exist once the fare reply has filled the list; row() searches drawn
        // children only, so calling it before this wait would throw.
        Screens.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);

        // The same trip is rebuilt and priced directly through OrderManager, so the expected
        // Económico fare comes from the app's own calculation rather than a fixed number; get(0)
        // is taken to be the Económico type.
        PreOrder trip = new PreOrder();
        trip.setBookingType("p2p");
        trip.setOrigin(MapScreen.PLAZA);
        trip.setDestination(MapScreen.MIRAFLORES);
        ApproximatedFareForType economy = MapScreen.injector().getInstance(OrderManager.class).getApproximatedOrderData(trip).getTypes().get(0);
        Calendar pickup = Calendar.getInstance();
        // A missing extra gives 0, the epoch, whose hour depends on the default time zone.
        pickup.setTimeInMillis(summary.getIntent().getLongExtra("pickup_time", 0));
        // Day rates apply from 06:00 inclusive to 22:00 exclusive: a pickup at 21:59 uses the day
        // cost and one at 22:00 uses the night cost.
        boolean day = pickup.get(Calendar.HOUR_OF_DAY) >= 6 && pickup.get(Calendar.HOUR_OF_DAY) < 22;
        assertEquals("S/. " + DecimalFormating.getStringFormatted(day ? economy.getApproxCostDay() : economy.getApproxCostNight()),
                text(row(list, "Económico"), R.id.tv_cab_fare_per_km));
        // Premium is checked against fixed per-km rates, the same 3.20 by day and 3.60 by night
        // that its detail screen shows below.
        assertEquals("S/. " + (day ? "3.20" : "3.60"), text(row(list, "Premium"), R.id.tv_cab_fare_per_km));

        row(list, "Regular").findViewById(R.id.btnSelectCab2).performClick();
        // The condition is already true, so this call only gives the screen a turn to handle the
        // click before the next one.
        Screens.waitUntil(() -> true);
        row(list, "Premium").findViewById(R.id.btnSelectCab2).performClick();
        Screens.waitUntil(() -> true);
        // The "more" area of a row opens the detail screen for that row's type, here Premium.
        row(list, "Premium").findViewById(R.id.car_more_layout).performClick();
        BookingCabDetailsActivity details = Screens.next(summary, BookingCabDetailsActivity.class);
        // Premium's rate card: models, per-km rates by day and night, minimum fares by day and
        // night, and the waiting charge per minute.
        assertEquals("SUV", text(details, R.id.cabDetailModels));
        assertEquals("S/. 3.20", text(details, R.id.tv_cab_day_fare_per_km));
        assertEquals("S/. 3.60", text(details, R.id.tv_cab_night_fare_per_km));
        assertEquals("S/. 15", text(details, R.id.tv_cab_day_fare_min));
        assertEquals("S/. 18", text(details, R.id.tv_cab_night_fare_min));
        assertEquals("S/. 1", text(details, R.id.tv_cab_wt_fare_per_min));
        details.findViewById(R.id.closeLayout).performClick();

        // Submitting hands the selection back to the map, whose label joins the display names with
        // ", ".
        summary.findViewById(R.id.btnSubmitLayout).performClick();
        MapScreen.giveBack(summary, map);
        assertEquals("Económico, Premium", text(map, R.id.tv_car_types));
        MapScreen.next(map);
        Intent booking = shadowOf(map).getNextStartedActivity();
        Order order = booking.getParcelableExtra("order");
        // Compared as sets because only membership of the type codes is checked, not their order;
        // the order carries lowercase codes while the label shows display names.
        assertEquals(new HashSet<String>(Arrays.asList("economy", "premium")), new HashSet<String>(order.getCabTypes()));
    }

    @Test
    public void aSummaryTurnedBeforeItsFaresArriveStillShowsThem() throws Exception {
        DestinationActivity map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        MapScreen.trip(map);
        // The fare reply is held so that it can only arrive after the summary has been recreated.
        Backend.hold("/services/fare");
        map.findViewById(R.id.lyt_type_car).performClick();
        Screens.waitUntil(() -> shadowOf(map).peekNextStartedActivity() != null);

        // The summary is built from the very intent the map started, so it gets the same extras as
        // in the real flow.
        ActivityController<BookingSummaryActivity> summary =
                Robolectric.buildActivity(BookingSummaryActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        // Recreating, as on a configuration change, destroys the instance that sent the fare
        // request while the request is still held.
        summary.recreate();
        // The test expects release to report exactly one held request.
        assertEquals(1, Backend.release());

        final ListView list = (ListView) summary.get().findViewById(R.id.cab_types_list);
        // The recreated instance still fills its three rows once the held reply is let through.
        Screens.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
    }

    @Test
    public void aFailedFareRequestSaysSo() throws Exception {
        DestinationActivity map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        MapScreen.trip(map);
        // The expected toast is the app's generic unknown_api_error string, not the maintenance
        // text given here.
        Backend.maintenance("En mantenimiento");
        map.findViewById(R.id.lyt_type_car).performClick();

        BookingSummaryActivity summary = Screens.next(map, BookingSummaryActivity.class);
        Screens.waitUntil(() -> summary.getString(R.string.unknown_api_error).equals(ShadowToast.getTextOfLatestToast()));
        // The list stays hidden when the fare request fails.
        assertEquals(View.GONE, summary.findViewById(R.id.cab_types_list).getVisibility());
    }

    /**
     * Finds a drawn row by the text in its R.id.name view; a missing row fails with an
     * AssertionError that names it.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.name))) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(Object in, int id) {
        // Accepts either a View or an Activity; any other object fails the cast, and the found
        // view must be a TextView.
        View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
