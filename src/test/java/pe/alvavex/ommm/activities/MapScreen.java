package pe.alvavex.ommm.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.inject.Injector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.entity.Place;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.LoginManager;
import pe.alvavex.ommm.api.LoginResponse;
import pe.alvavex.widget.AddressWidget;

import roboguice.RoboGuice;

/** What the booking tests do on the map screen as its user would (not a test). */
final class MapScreen {

    /**
     * Both places are plain fixtures; MIRAFLORES's coordinates are where the map camera is
     * expected to end.
     */
    static final Place PLAZA = new Place("Plaza de Armas, Jirón Junín 100", -12.0453, -77.0311);
    static final Place MIRAFLORES = new Place("Parque Central de Miraflores, Avenida José Larco 400", -12.1211, -77.0297);

    private MapScreen() {
    }

    /** The start-up gate (a new install logs out), then the map screen it opens. */
    static DestinationActivity open() {
        // The gate logs out on a new install before it opens the map screen.
        ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();
        return Screens.next(gate, DestinationActivity.class);
    }

    static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /** Registers a customer on the server and keeps the log-in as LoginActivity does. */
    static LoginResponse logIn(String name, String email) throws Exception {
        Injector injector = injector();
        // The same password, "secreto123", is used to log in right after registering.
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", name, "+51987654321", email, "secreto123", null);
        LoginResponse response = injector.getInstance(LoginManager.class).login("", "", email, "secreto123", "PE",
                "Robolectric", "device-1", "es", "14");
        // The token, id and profile are kept as after a log-in, and the first-log-in flag is
        // cleared.
        injector.getInstance(LoginPreferences.class).setAccount(response.getToken(), response.getId());
        PreferencesStorage storage = injector.getInstance(PreferencesStorage.class);
        storage.storeEmailID(email);
        storage.storeName(response.getName());
        storage.storePhoneNumber(response.getPhone());
        storage.setFirstLoginInApp(false);
        return response;
    }

    /** Opens the address picker from the widget and hands back the place it returns. */
    static void choose(DestinationActivity map, int widget, Place place) {
        final AddressWidget field = (AddressWidget) map.findViewById(widget);
        field.getSearchAddress().performClick();
        // the widget's own look-up of the map centre ends before the user has picked a place
        Screens.waitUntil(() -> field.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // The picker intent is taken from the map, and its "image" extra is returned under
        // ADDRESS_TYPE with the chosen place.
        Intent picker = shadowOf(map).getNextStartedActivity();
        Intent data = new Intent().putExtra("extra_place", place)
                .putExtra(DestinationActivity.ADDRESS_TYPE, picker.getStringExtra("image"));
        // The result is delivered by hand, then the main looper is idled so the work it posts runs
        // before the caller reads the widget.
        shadowOf(map).receiveResult(picker, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's result, as the phone hands it back to the screen that started it. */
    static void giveBack(Activity from, Activity to) {
        // The from-screen's own intent stands for the request it answers; the looper is idled so
        // the result's effects show.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pickup, the destination step, destination, and the trip's fares loaded. */
    static void trip(final DestinationActivity map) {
        choose(map, R.id.pickup_address, PLAZA);
        // The destination widget is filled only after the step between pickup and destination.
        next(map);
        choose(map, R.id.destination_address, MIRAFLORES);
        // The trip is ready only once the fare progress bar is no longer visible.
        Screens.waitUntil(() -> map.findViewById(R.id.fare_progress_bar).getVisibility() != View.VISIBLE);
    }

    static void next(DestinationActivity map) {
        map.findViewById(R.id.submitBtn).performClick();
        // Idles the main looper so what the click posts runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
