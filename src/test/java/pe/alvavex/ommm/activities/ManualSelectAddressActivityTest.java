/*
 * Robolectric tests for the address picker opened from the map's address widgets. `setUp` opens
 * the map, logs in and submits one trip, whose two addresses make up the recent list. The tests
 * switch between the recent, popular, travel and favourite tabs, choose cities through the chooser
 * popup, type into the Places search, and go back to the map with a result. The favourite test
 * adds a starred place and removes it again. `tap`, `items` and `selectButton` are package-level
 * helpers; FareInfoActivityTest also calls `tap`.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.Place;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.OrderManager;
import pe.alvavex.ommm.fragments.MapFragmentWithCenteredMarker;

import stubs.backend.Backend;

/** Address search from the map's widgets: the lists per city, the city chooser, Places autocomplete, back to the map. */
@RunWith(RobolectricTestRunner.class)
public class ManualSelectAddressActivityTest {

    /**
     * The trip's start and end addresses, each followed by a newline as `items` joins them.
     */
    private static final String RECENT = "Jirón Cuzco 300\nAvenida Arequipa 2500\n";

    private DestinationActivity map;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        map = MapScreen.open();
        MapScreen.logIn("Ana Pérez", "ana@mail.example");
        // A point-to-point trip from Jirón Cuzco 300 to Avenida Arequipa 2500. Submitting it is
        // what fills the recent list.
        Order trip = new Order();
        trip.setBookingType("p2p");
        trip.setStartLocation(new Place("Jirón Cuzco 300", -12.0553, -77.0452));
        trip.setEndLocation(new Place("Avenida Arequipa 2500", -12.0900, -77.0340));
        trip.setPickupTimeRequested(System.currentTimeMillis());
        MapScreen.injector().getInstance(OrderManager.class).submitNewOrder(trip);
    }

    private ManualSelectAddressActivity openPicker(int widget) {
        // Each address widget on the map has its own `search_address` view. Which widget is
        // clicked decides which address the picker returns.
        map.findViewById(widget).findViewById(R.id.search_address).performClick();
        final ManualSelectAddressActivity picker = Screens.next(map, ManualSelectAddressActivity.class);
        // The picker shows a loading layout while its lists load. Callers get it only after that
        // layout is no longer visible.
        Screens.waitUntil(() -> picker.findViewById(R.id.lyt_loading).getVisibility() != View.VISIBLE);
        return picker;
    }

    @Test
    public void popularPlacesOfTheChosenCityAndAnAutocompletedPlaceGoBackToTheMap() {
        final ManualSelectAddressActivity picker = openPicker(R.id.pickup_address);
        assertEquals(RECENT, items((ListView) picker.findViewById(R.id.placesListRecent)));

        picker.findViewById(R.id.layout_popular).performClick();
        // Position 1 in the city list is Arequipa. `chooseCity` checks that position 0 is Lima.
        chooseCity(picker, 1);
        assertEquals("Arequipa", ((TextView) picker.findViewById(R.id.tv_select_city)).getText().toString());
        final ListView popular = (ListView) picker.findViewById(R.id.placesListPopular);
        Screens.waitUntil(() -> popular.getAdapter() != null);
        assertEquals("Plaza de Armas de Arequipa, Calle Mercaderes 110\nAeropuerto de Arequipa, Avenida Aviación 1\n", items(popular));

        picker.findViewById(R.id.layout_travel).performClick();
        final ListView travel = (ListView) picker.findViewById(R.id.placesListTravel);
        Screens.waitUntil(() -> travel.getAdapter() != null);
        // Of Arequipa's two popular places, only the airport appears in the travel tab.
        assertEquals("Aeropuerto de Arequipa, Avenida Aviación 1\n", items(travel));
        // a city chosen on the travel tab reloads the popular places too, whatever tab opens between
        chooseCity(picker, 0);
        picker.findViewById(R.id.layout_recent).performClick();
        picker.findViewById(R.id.layout_travel).performClick();
        picker.findViewById(R.id.layout_popular).performClick();
        // Lima's popular list includes Estadio Nacional. Waiting for it shows the reload happened
        // after the city change.
        Screens.waitUntil(() -> popular.getAdapter() != null && items(popular).contains("Estadio Nacional"));

        EditText search = (EditText) picker.findViewById(R.id.et_pickup_search);
        search.performClick();
        final ListView found = (ListView) picker.findViewById(R.id.placesListSearch);
        search.setText("mi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of idle time, the two-letter text "mi" has still produced no search
        // list.
        assertNull(found.getAdapter());
        search.setText("miraf");
        Screens.waitUntil(() -> {
            // Each check advances the main looper by 200 ms, so delayed search work can run before
            // the adapter is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return found.getAdapter() != null;
        });
        assertEquals("Parque Central de Miraflores, Avenida José Larco 400, Miraflores, Lima, Perú\n", items(found));
        // The click goes to the row's `mainClickLayout`, not to the row itself.
        found.getAdapter().getView(0, null, found).findViewById(R.id.mainClickLayout).performClick();
        final EditText reference = (EditText) picker.findViewById(R.id.txtReference);
        Screens.waitUntil(() -> reference.getText().length() > 0);
        assertEquals("400 Parque Central de Miraflores", reference.getText().toString());
        // After the pick, the search field and the reference field hold the place's address parts
        // in different orders.
        assertEquals("Avenida José Larco, Miraflores 400", search.getText().toString());

        // The screen's own Select button is found by `selectButton`, because each row also has a
        // button with an id.
        selectButton(picker.getWindow().getDecorView()).performClick();
        assertTrue(picker.isFinishing());
        MapScreen.giveBack(picker, map);
        TextView pickup = (TextView) map.findViewById(R.id.pickup_address).findViewById(R.id.address);
        assertEquals("Avenida José Larco, Miraflores 400", pickup.getText().toString());
        MapFragmentWithCenteredMarker fragment = (MapFragmentWithCenteredMarker) map.getSupportFragmentManager().findFragmentById(R.id.mapfragment);
        // The map's camera target must be exactly the chosen place's coordinates.
        Screens.waitUntil(() -> new LatLng(-12.1211, -77.0297).equals(fragment.getMap().getCameraPosition().target));
    }

    @Test
    public void theStarAddsAFavouriteOnTheServerAndTakesItOffAgain() {
        // Lima was chosen on an earlier visit to the picker, which keeps it in its preferences.
        map.getSharedPreferences(ManualSelectAddressActivity.SET_PLACE_CITY, 0).edit()
                .putString(ManualSelectAddressActivity.PLACE_CITY, "Lima").commit();
        final ManualSelectAddressActivity picker = openPicker(R.id.pickup_address);
        picker.findViewById(R.id.layout_popular).performClick();
        final ListView popular = (ListView) picker.findViewById(R.id.placesListPopular);
        Screens.waitUntil(() -> popular.getAdapter() != null);
        // Position 3 of Lima's popular places is Estadio Nacional.
        assertEquals("Estadio Nacional, Paseo de la República 1200", popular.getAdapter().getItem(3));

        popular.getAdapter().getView(3, null, popular).findViewById(R.id.btn_star).performClick();
        final ListView favourites = (ListView) picker.findViewById(R.id.placesListFavourite);
        // The favourite is saved on the server, so the test waits for the favourite list to hold
        // one entry.
        Screens.waitUntil(() -> favourites.getAdapter().getCount() == 1);
        picker.findViewById(R.id.layout_fav).performClick();
        assertEquals("Estadio Nacional, Paseo de la República 1200\n", items(favourites));
        picker.findViewById(R.id.layout_recent).performClick();
        // Starring a popular place leaves the recent list unchanged.
        assertEquals(RECENT, items((ListView) picker.findViewById(R.id.placesListRecent)));

        picker.findViewById(R.id.layout_fav).performClick();
        favourites.getAdapter().getView(0, null, favourites).findViewById(R.id.btn_star).performClick();
        // Tapping the star of the only favourite removes it, and the list becomes empty.
        Screens.waitUntil(() -> favourites.getAdapter().getCount() == 0);
    }

    private static void chooseCity(ManualSelectAddressActivity picker, int position) {
        final View city = picker.findViewById(R.id.selectCityLayout);
        assertEquals(View.VISIBLE, city.getVisibility());
        // The click listener is attached after the cities load, so the test waits for it before
        // clicking.
        Screens.waitUntil(city::hasOnClickListeners);
        city.performClick();
        PopupChooseActivity chooser = Screens.next(picker, PopupChooseActivity.class);
        ListView cities = (ListView) chooser.findViewById(R.id.itemsList);
        assertEquals("Lima", cities.getAdapter().getItem(0));
        tap(cities, position);
        MapScreen.giveBack(chooser, picker);
    }

    static void tap(ListView list, int position) {
        // Builds the row's view fresh and passes the position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String items(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // Joins the string form of every item, each followed by a newline. An empty adapter gives
        // "".
        for (int i = 0; i < adapter.getCount(); i++) out.append(adapter.getItem(i)).append('\n');
        return out.toString();
    }

    /** The screen's own Select button (the rows have one each too, with an id). */
    static View selectButton(View view) {
        // Matches a Button without an id whose text is exactly "Select". Depth-first search
        // returns the first match.
        if (view instanceof Button && view.getId() == View.NO_ID && "Select".contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = selectButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Returns null when no such button exists anywhere under the view.
        return null;
    }
}
