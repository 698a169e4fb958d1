/*
 * Robolectric test for logging out from the side menu. It signs Ana in, registers a push id by
 * running the GCM service on the registration intent by hand, and stores one notification. It then
 * logs out through the popup and waits until the session and the notification table are both
 * empty. After that it checks the backend record, the local registration id, the profile and the
 * menu. Last, it puts the old token back and expects a 401, which shows the server ended the
 * session.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Injector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.GCMIntentService;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.AccountManager;
import pe.alvavex.ommm.api.LoginResponse;
import pe.alvavex.ommm.database.NotificationDatabaseConnector;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Log-out from the side menu: the server forgets the session and the push id, the app its data. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void logoutFromTheMenuEndsTheSessionHereAndOnTheServer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Injector injector = RoboGuice.getInjector(app);
        // The token and id of this log-in are kept for the final check with the old session.
        LoginResponse ana = SignedIn.ana();
        final LoginPreferences session = injector.getInstance(LoginPreferences.class);
        PreferencesStorage stored = injector.getInstance(PreferencesStorage.class);
        injector.getInstance(PushRegistrar.class).register();
        Intent registration = shadowOf(app).getNextStartedService();
        // The service is not started by Robolectric, so it is built and handed the registration
        // intent directly. This stores a registration id that log-out must clear.
        Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);
        // One stored notification, so the wait below can tell that log-out emptied the table.
        new NotificationDatabaseConnector(app).insertMess("Hola", "Bienvenida", "GENERIC", "", "", "", "", "1");

        final DestinationActivity map = Screens.next(Robolectric.buildActivity(ValidateGSM.class).setup().get(), DestinationActivity.class);
        map.getWindow().findViewById(R.id.menu_item_logout).performClick();
        Screens.next(map, LogoutPopup.class).findViewById(R.id.btn_yes).performClick();
        // Log-out finishes in the background, so the test waits for both the session flag and the
        // notification count.
        Screens.waitUntil(() -> !session.isLoggedIn() && notifications(app) == 0);

        assertFalse(new JSONObject(Backend.customer("ana@mail.example")).has("gcm_registration_id"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertEquals("", stored.getName());
        assertEquals("", stored.getPhoneNumber());
        assertEquals(View.VISIBLE, map.getWindow().findViewById(R.id.menu_item_login).getVisibility());
        assertEquals(View.GONE, map.getWindow().findViewById(R.id.menu_item_logout).getVisibility());
        assertEquals(View.GONE, map.getWindow().findViewById(R.id.menu_item_profile).getVisibility());
        // Restores the old token and id locally. Any account call that succeeds now would mean the
        // server still accepts that session.
        session.setAccount(ana.getToken(), ana.getId());
        try {
            injector.getInstance(AccountManager.class).account();
            fail("the old session still works");
        } catch (ErrorCodeReturnedException e) {
            assertEquals(401, e.getHttpStatusCode());
        }
    }

    /**
     * Opens the notification store, counts every row, and closes the cursor and the store before
     * returning.
     */
    private static int notifications(Application app) {
        NotificationDatabaseConnector rows = new NotificationDatabaseConnector(app);
        rows.open();
        Cursor all = rows.getAllMess();
        int count = all.getCount();
        all.close();
        rows.close();
        return count;
    }
}
