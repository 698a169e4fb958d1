/*
 * Tests the map screen that the ValidateGSM screen leads to. Covered are addresses read from the
 * map centre into the pickup and destination widgets, recentring on location fixes, cab markers
 * and the closest-cab hint, cab-type tabs and the fare line, and the stored user location. The
 * platform geocoder is replaced by PhoneGeocoder, which answers with the nearest of the addresses
 * the test registers, so any map centre resolves to one of three known places. setUp clears and
 * refills that static list. open() reaches DestinationActivity through the start screen and keeps
 * its map fragment for drag() and centre().
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pe.alvavex.fare.ApproximatedFareForType;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;
import pe.alvavex.ommm.fragments.MapFragmentWithCenteredMarker;

import stubs.backend.Backend;

/** The map screen the start opens: addresses from the map, location fixes, cabs, cab types and fares. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DestinationActivityTest.PhoneGeocoder.class)
public class DestinationActivityTest {

    /** The phone's geocoder: answers with the nearest of the addresses it knows (set by the test). */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static because the shadow is built by the framework and cannot be handed the list; it
         * outlives each test, hence the clear in setUp.
         */
        static final List<Address> KNOWN = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A linear scan by straight-line distance; on a tie the earlier address wins, and
            // maxResults is not used.
            Address nearest = null;
            float best = Float.MAX_VALUE;
            for (Address a : KNOWN) {
                // distanceBetween writes the metres into the first element of the array it is
                // given.
                float[] d = new float[1];
                Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), d);
                // Example: a centre at the second known address's latitude, a fraction of a metre
                // off in longitude, is far closer to it than to the first address about 1.1 km
                // south.
                if (d[0] < best) {
                    best = d[0];
                    nearest = a;
                }
            }
            // An empty list, not null, when no address is known.
            return nearest == null ? new ArrayList<Address>() : Collections.singletonList(nearest);
        }
    }

    private DestinationActivity map;
    private MapFragmentWithCenteredMarker fragment;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        PhoneGeocoder.KNOWN.clear();
        // The tests expect this first address to be the opening pickup, so the map's starting
        // centre must resolve nearest to it.
        known("Jirón Cuzco 300", -12.0553, -77.0452);
        known("Jirón Junín 100", -12.0453, -77.0452);
        known("Avenida José Larco 400", -12.1211, -77.0297);
    }

    private static void known(String line, double latitude, double longitude) {
        // Locality and country name are what the last test reads back as the user's stored city
        // and country.
        Address a = new Address(new Locale("es", "PE"));
        a.setAddressLine(0, line);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        a.setLocality("Lima");
        a.setCountryName("Peru");
        a.setCountryCode("PE");
        PhoneGeocoder.KNOWN.add(a);
    }

    private void open() {
        // setup() runs the start screen through its lifecycle; Screens.next then takes the map
        // screen it leads to.
        ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();
        map = Screens.next(gate, DestinationActivity.class);
        // The fragment's touch view receives the fake drag gestures, and its map is moved and read
        // by the helpers.
        fragment = (MapFragmentWithCenteredMarker) map.getSupportFragmentManager().findFragmentById(R.id.mapfragment);
    }

    private String text(int widget) {
        // Each address widget keeps its text in an inner view with the id R.id.address.
        return ((TextView) map.findViewById(widget).findViewById(R.id.address)).getText().toString();
    }

    private void waitText(final int widget, final String expected) {
        Screens.waitUntil(() -> expected.equals(text(widget)));
    }

    /** The user drags the map until its centre is there (the map ignores moves for a moment after the app moves it). */
    private void drag(final LatLng to, final int widget, final String expected) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later, 50 px lower, are sent to the touch view as the
        // user's gesture before the camera is moved.
        fragment.mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fragment.mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 60, 0));
        Screens.waitUntil(() -> {
            // The camera move is repeated on every check rather than once, so a move the map
            // ignores is simply made again until the address matches.
            fragment.getMap().moveCamera(CameraUpdateFactory.newLatLng(to));
            return expected.equals(text(widget));
        });
    }

    private LatLng centre() {
        return fragment.getMap().getCameraPosition().target;
    }

    private void fix(double latitude, double longitude, long time) {
        // A GPS fix with 5 m accuracy; the same milliseconds are given as wall time and, times
        // 1,000,000, as elapsed nanoseconds.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager passes the fix to the listeners the screen registered.
        shadowOf(lm).simulateLocation(l);
        Screens.waitUntil(() -> true);
    }

    @Test
    public void movingTheMapSetsThePickupThenTheDestinationAddress() {
        open();
        waitText(R.id.pickup_address, "Jirón Cuzco 300");

        // straight north: only the latitude changes
        drag(new LatLng(-12.0453, -77.0451853), R.id.pickup_address, "Jirón Junín 100");

        // Confirming the pickup shows the destination widget.
        map.findViewById(R.id.submitBtn).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.destination_address).getVisibility());
        // Tapping the destination's text makes it the widget the map fills, starting from the
        // current centre, still at the second address.
        map.findViewById(R.id.destination_address).findViewById(R.id.address).performClick();
        waitText(R.id.destination_address, "Jirón Junín 100");
        drag(new LatLng(-12.1211, -77.0297), R.id.destination_address, "Avenida José Larco 400");

        // Moving the map for the destination leaves the pickup's text and stored latitude as they
        // were.
        assertEquals("Jirón Junín 100", text(R.id.pickup_address));
        assertEquals(-12.0453, ((pe.alvavex.widget.AddressWidget) map.findViewById(R.id.pickup_address)).getPlace().getLatitude(), 1e-6);

        // In the driver's form a place shows one unit above the layout's size, however often one comes
        pe.alvavex.widget.AddressWidget pickup = (pe.alvavex.widget.AddressWidget) map.findViewById(R.id.pickup_address);
        TextView address = (TextView) pickup.findViewById(R.id.address);
        float size = address.getTextSize();
        // Two calls with true must enlarge the text only once: one scaled-density unit, 1 sp in
        // pixels, above the layout size.
        pickup.onNewPlace(pickup.getPlace(), true);
        pickup.onNewPlace(pickup.getPlace(), true);
        assertEquals(size + map.getResources().getDisplayMetrics().scaledDensity, address.getTextSize(), 0.01);
    }

    @Test
    public void aFixRecentresTheMapUntilTheUserMovesItAndTheButtonRecentres() {
        open();
        long t = System.currentTimeMillis();
        // A first fix moves the map there, and the pickup follows the new centre.
        fix(-12.0453, -77.0452, t);
        Screens.waitUntil(() -> Math.abs(centre().latitude + 12.0453) < 1e-6);
        waitText(R.id.pickup_address, "Jirón Junín 100");

        drag(new LatLng(-12.1211, -77.0297), R.id.pickup_address, "Avenida José Larco 400");
        // A fix a minute later is ignored for centring, because the user moved the map by hand.
        fix(-12.0553, -77.0452, t + 60000);
        assertEquals(-12.1211, centre().latitude, 1e-6);

        // The my-location button centres on the latest fix, even though that fix did not move the
        // map.
        map.findViewById(R.id.icon_my_location).performClick();
        assertEquals(-12.0553, centre().latitude, 1e-6);
        waitText(R.id.pickup_address, "Jirón Cuzco 300");
    }

    @Test
    public void cabsShowOnTheMapAndTheClosestCabHintGivesItsDistance() {
        open();
        // the four cabs of the server, besides the hidden pickup and destination markers
        Screens.waitUntil(() -> fragment.getMap().getMarkers().size() == 6);
        fix(-12.0500, -77.0350, System.currentTimeMillis());
        Screens.waitUntil(() -> map.findViewById(R.id.hint).getVisibility() == View.VISIBLE);
        float[] d = new float[1];
        // The expected hint is the distance from the fix to the cab at -12.052, -77.035, about 220
        // m, cut to whole metres by the cast to long.
        Location.distanceBetween(-12.0500, -77.0350, -12.052, -77.035, d);
        assertEquals((long) d[0] + " m", ((TextView) map.findViewById(R.id.hint).findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void cabTypesComeFromTheFareServiceAndTheFareLineShowsTheNightEstimate() {
        open();
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) map.findViewById(R.id.tabs)).getChildAt(0);
        // Four tabs: the three cab types the fare service returns plus "Any".
        Screens.waitUntil(() -> tabs.getChildCount() == 4);
        // Screens.texts is expected to give each tab's text followed by a line break.
        assertEquals("Económico\nRegular\nPremium\nAny\n", Screens.texts(tabs));
        // what only the fare service tells: the city's currency
        assertEquals("S/.", ((ApproximatedFareForType) tabs.getChildAt(0).getTag()).getCurrency());

        // pickup tomorrow at 23:00, at night rates
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.findViewById(R.id.lyt_time).performClick();
        Intent calendar = shadowOf(map).getNextStartedActivity();
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, 1);
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        // The time picker's reply is fed back with request code 1; only hour and minute are set,
        // so seconds and milliseconds keep their current values.
        shadowOf(map).receiveResult(calendar, 1, new Intent().putExtra("selectedTime", night.getTimeInMillis()).putExtra("today", false));

        waitText(R.id.pickup_address, "Jirón Cuzco 300");
        map.findViewById(R.id.submitBtn).performClick();
        map.findViewById(R.id.destination_address).findViewById(R.id.address).performClick();
        // The destination starts at the unchanged centre, the first address.
        waitText(R.id.destination_address, "Jirón Cuzco 300");
        drag(new LatLng(-12.1211, -77.0297), R.id.destination_address, "Avenida José Larco 400");
        map.findViewById(R.id.submitBtn).performClick();

        // 7.5 km: Económico 5 + 1.8/km, Regular 6 + 2.4/km (the types "Any" stands for)
        final TextView fare = (TextView) map.findViewById(R.id.tv_fare);
        // Derived from the listed rates at a route a little over 7.5 km: 5 + 1.8 × 7.505 ≈ 18.51
        // and 6 + 2.4 × 7.505 ≈ 24.01, so "Any" shows a range from the cheapest to the dearest
        // type.
        Screens.waitUntil(() -> fare.getText().toString().equals("Fare: S/. 18.51 - 24.01"));
        // Tab index 2 is Premium by the order asserted above; a single type gives a single fare
        // instead of a range.
        tabs.getChildAt(2).performClick();
        assertEquals("Fare: S/. 36.01", fare.getText().toString());
    }

    @Test
    public void theFirstAddressStoresWhereTheUserIsAndTheCountriesWithHourlyPackages() {
        open();
        waitText(R.id.pickup_address, "Jirón Cuzco 300");
        // The country is stored only after the first address resolves, hence the wait before
        // reading it.
        Screens.waitUntil(() -> !UserLocationAndHourlyPackages.getUserLocationCountry(map).isEmpty());

        assertEquals("Peru", UserLocationAndHourlyPackages.getUserLocationCountry(map));
        assertEquals("Lima", UserLocationAndHourlyPackages.getUserLocationCity(map));
        // The countries with hourly packages come back as a one-element list.
        assertEquals(Arrays.asList("Peru"), UserLocationAndHourlyPackages.getCountriesWithHourlyPackages(map));
    }
}
