/*
 * Robolectric tests for the fare screen, which is opened from the map's menu. A geocoder shadow
 * reports one known address, so the user starts in Lima, Peru. The tests check the country and
 * city labels, whether the tab header shows, and the text of each fare row as the user switches to
 * hourly packages, to another city and to another country. `open`, `chooseCountry`, `text`, `rows`
 * and `row` do the navigation and read the views. The static `KNOWN` list of the shadow is the
 * only state shared between tests, and `setUp` rebuilds it every time.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.UserLocationAndHourlyPackages;

import stubs.backend.Backend;

/** Rate card: the city fares and hourly packages of the fare service, by country and city. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DestinationActivityTest.PhoneGeocoder.class)
public class FareInfoActivityTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        // `KNOWN` is static, so it is cleared first. Otherwise addresses left by an earlier test
        // would stay, including the locality the second test changes.
        DestinationActivityTest.PhoneGeocoder.KNOWN.clear();
        Address a = new Address(new Locale("es", "PE"));
        a.setAddressLine(0, "Jirón Cuzco 300");
        a.setLatitude(-12.0553);
        a.setLongitude(-77.0452);
        a.setLocality("Lima");
        a.setCountryName("Peru");
        a.setCountryCode("PE");
        // The one known address puts the user in Lima, Peru. The first test's "Peru" and "Lima"
        // labels and its visible tab header depend on it.
        DestinationActivityTest.PhoneGeocoder.KNOWN.add(a);
    }

    @Test
    public void rateCardsAndHourlyPackagesOfTheUsersCityThenOfAnotherCityAndCountry() {
        FareInfoActivity card = open();
        ListView list = (ListView) card.findViewById(android.R.id.list);
        assertEquals("Peru", text(card, R.id.tv_country_selected_value));
        assertEquals("Lima", text(card, R.id.tv_city_selected_value));
        assertEquals(View.VISIBLE, card.findViewById(R.id.cabTabHeaderLayout).getVisibility());
        assertEquals("Económico\nSedán compacto\nDay\nS/. 4\nFIRST 2 km\n+\nS/. 1.50\nPER KM\n+\nS/. 7\nMIN. FARE\nDetails\n", row(list, 0));
        // Lima's rate card has three fare rows. The count comes from the wrapped adapter, so
        // header and footer views are not included.
        assertEquals(3, rows(list).getCount());

        // The hour button switches the rows to hourly packages. In row 1 only the second price
        // changes with the package: S/. 60 by default, S/. 200 once the 8-hour package is tapped.
        card.findViewById(R.id.btn_hour).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.fareHoursLayout).getVisibility());
        assertEquals("Regular\nSedán\nDay\nS/. 5\nFIRST 2 km\n+\nS/. 60\nPER KM\n+\nS/. 30\nEXTRA HOUR\nDetails\n", row(list, 1));
        card.findViewById(R.id.hours_8_layout).performClick();
        assertEquals("Regular\nSedán\nDay\nS/. 5\nFIRST 2 km\n+\nS/. 200\nPER KM\n+\nS/. 30\nEXTRA HOUR\nDetails\n", row(list, 1));

        card.findViewById(R.id.selectCityBlockLayout).performClick();
        // The city chooser is a separate popup screen. Its result only reaches the card after
        // `MapScreen.giveBack`.
        PopupChooseCity chooser = Screens.next(card, PopupChooseCity.class);
        ListView cities = (ListView) chooser.findViewById(R.id.fareCityList);
        assertEquals("Arequipa", cities.getAdapter().getItem(1));
        ManualSelectAddressActivityTest.tap(cities, 1);
        MapScreen.giveBack(chooser, card);
        assertEquals("Arequipa", text(card, R.id.tv_city_selected_value));
        // For Arequipa the tab header is hidden and only two rows remain, with lower prices than
        // Lima's (S/. 3 first 2 km against S/. 4).
        assertEquals(View.GONE, card.findViewById(R.id.cabTabHeaderLayout).getVisibility());
        assertEquals(2, rows(list).getCount());
        assertEquals("Económico\nSedán compacto\nDay\nS/. 3\nFIRST 2 km\n+\nS/. 1.20\nPER KM\n+\nS/. 6\nMIN. FARE\nDetails\n", row(list, 0));

        // Choosing Ecuador also sets Quito as the city without a second chooser. Quito has a
        // single row, priced in US$ with only the first 1 km included.
        chooseCountry(card, "Ecuador");
        assertEquals("Ecuador", text(card, R.id.tv_country_selected_value));
        assertEquals("Quito", text(card, R.id.tv_city_selected_value));
        assertEquals(View.GONE, card.findViewById(R.id.cabTabHeaderLayout).getVisibility());
        assertEquals("Económico\nSedán compacto\nDay\nUS$ 1.50\nFIRST 1 km\n+\nUS$ 0.60\nPER KM\n+\nUS$ 2\nMIN. FARE\nDetails\n", row(list, 0));
        assertEquals(1, rows(list).getCount());
    }

    @Test
    public void backToTheUsersCountryTheTabsFollowItsCityNotTheCountryBefore() {
        // The Address was just created in `setUp`, so this change only affects this test. The user
        // now starts in Arequipa, where the header is hidden.
        DestinationActivityTest.PhoneGeocoder.KNOWN.get(0).setLocality("Arequipa");
        FareInfoActivity card = open();
        assertEquals("Arequipa", text(card, R.id.tv_city_selected_value));
        assertEquals(View.GONE, card.findViewById(R.id.cabTabHeaderLayout).getVisibility());

        chooseCountry(card, "Ecuador");
        // After going to Ecuador and back, the city returns to the user's Arequipa rather than
        // Lima. The header stays hidden because it follows that city.
        chooseCountry(card, "Peru");
        assertEquals("Arequipa", text(card, R.id.tv_city_selected_value));
        assertEquals(View.GONE, card.findViewById(R.id.cabTabHeaderLayout).getVisibility());
    }

    /** The rate card from the map screen's menu, once the user's city is known and its fares have loaded. */
    private static FareInfoActivity open() {
        final DestinationActivity map = MapScreen.open();
        // Waits until the map knows the user's city before opening the fare screen, because the
        // screen starts from that city.
        Screens.waitUntil(() -> !UserLocationAndHourlyPackages.getUserLocationCity(map).isEmpty());
        map.findViewById(R.id.menu_item_fare_info).performClick();
        FareInfoActivity card = Screens.next(map, FareInfoActivity.class);
        final ListView list = (ListView) card.findViewById(android.R.id.list);
        // Waits until the wrapped adapter holds at least one row, so callers can read rows at
        // once.
        Screens.waitUntil(() -> rows(list).getCount() > 0);
        return card;
    }

    private static void chooseCountry(FareInfoActivity card, String country) {
        card.findViewById(R.id.selectCountryBlockLayout).performClick();
        PopupChooseCity chooser = Screens.next(card, PopupChooseCity.class);
        ListView countries = (ListView) chooser.findViewById(R.id.fareCityList);
        // The chooser must list exactly two countries. The tap below picks index 0 when the wanted
        // name is item 0, and index 1 otherwise.
        assertEquals(2, countries.getAdapter().getCount());
        // Example: asking for "Peru" when item 0 is "Ecuador" taps position 1. Any name other than
        // these two would still tap position 1.
        ManualSelectAddressActivityTest.tap(countries, country.equals(countries.getAdapter().getItem(0)) ? 0 : 1);
        MapScreen.giveBack(chooser, card);
    }

    private static String text(FareInfoActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static ListAdapter rows(ListView list) {
        // ListView wraps its adapter in a HeaderViewListAdapter once header or footer views are
        // added. Unwrapping it gives the fare rows alone, with positions starting at 0.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String row(ListView list, int position) {
        // Builds the row view fresh, with no recycled view, and flattens its texts. The expected
        // values in the tests are newline-separated in layout order.
        return Screens.texts(rows(list).getView(position, null, list));
    }
}
