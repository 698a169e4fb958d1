/*
 * Signs a customer up against the stub backend, stores the session, and then runs push
 * registration from start to end. PushRegistrar starts a service, and the test feeds that started
 * intent to GCMIntentService. It then checks that the same id is stored on the device, saved on
 * the server's customer and flagged as registered.
 */
package pe.alvavex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Injector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.ommm.GCMIntentService;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.api.ApiConnector;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Push registration once a customer is logged in: GCM's id is sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {

    @Before
    public void setUp() {
        // Starts the stub backend and resets it before each test.
        Backend.start();
        Backend.reset();
    }

    @Test
    public void theGcmIdReachesTheServerAndTheAppMarksItselfRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Injector injector = RoboGuice.getInjector(app);
        JSONObject account = injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14",
                "es", "PE", "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);
        // Stores the token and id from the signup reply, since registration is tested with a
        // customer logged in.
        injector.getInstance(LoginPreferences.class).setAccount(account.getString("sso_token"), account.getString("id"));

        injector.getInstance(PushRegistrar.class).register();
        Intent registration = shadowOf(app).getNextStartedService();
        // The service is built and its intent handled directly, on the test thread.
        Robolectric.buildService(GCMIntentService.class, registration).create().get().onHandleIntent(registration);

        // The id the handled intent carried must match both what GCMRegistrar stored and what the
        // backend saved for that email.
        String id = registration.getStringExtra("registration_id");
        assertEquals(id, GCMRegistrar.getRegistrationId(app));
        assertEquals(id, new JSONObject(Backend.customer("ana@mail.example")).getString("gcm_registration_id"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }
}
