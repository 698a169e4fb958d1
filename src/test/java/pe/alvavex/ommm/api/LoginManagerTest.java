/*
 * The first test registers a customer, logs in, saves the session and checks that the token
 * travels on the next call. The second checks how an unknown email surfaces as an exception.
 */
package pe.alvavex.ommm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.api.ErrorCodeReturnedException;
import pe.alvavex.ommm.LoginPreferences;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/**
 * Logs in through the app's own HTTP stack (LoginManager over HttpHandler and the token
 * interceptor) against the replacement backend, reached at the code's own https URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    /**
     * Obtained from RoboGuice for the Robolectric application, so each manager comes wired as the
     * app wires it.
     */
    private Injector injector;

    @Before
    public void setUp() {
        // start() does nothing after its first call in the JVM, and reset() then clears customers
        // and sessions so each test begins with an empty server.
        Backend.start();
        Backend.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginGivesTheTokenThatLaterRequestsCarry() throws Exception {
        // The server is empty after reset, so the customer has to be registered before any login.
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);

        LoginResponse response = injector.getInstance(LoginManager.class).login("", "", "ana@mail.example",
                "secreto123", "PE", "Robolectric", "device-1", "es", "14");

        assertTrue(response.isSuccess());
        assertEquals("Ana Pérez", response.getName());
        assertEquals("987654321", response.getPhone());
        // The login goes out before any token is stored, so no Authorization header is sent.
        assertFalse(Backend.lastHeaders().containsKey("Authorization"));
        assertEquals("application/json", Backend.lastHeaders().get("Accept"));

        // Saving the token and id makes the next request carry the token, which the backend reads
        // as the bare Authorization value.
        injector.getInstance(LoginPreferences.class).setAccount(response.getToken(), response.getId());
        AccountResponse account = injector.getInstance(AccountManager.class).account();

        assertEquals(response.getToken(), Backend.lastHeaders().get("Authorization"));
        assertEquals("ana@mail.example", account.getEmail());
        assertEquals(response.getId(), account.getId());
    }

    @Test
    public void unknownUserFailsWithTheServersCodeAndMessage() throws Exception {
        try {
            injector.getInstance(LoginManager.class).login("", "", "nadie@mail.example", "secreto123", "PE",
                    "Robolectric", "device-1", "es", "14");
            fail("login of an unknown user succeeded");
        } catch (ErrorCodeReturnedException e) {
            // The backend answers 401 with code 1408 for an email it doesn't know, and the
            // exception exposes status, code and message separately.
            assertEquals(401, e.getHttpStatusCode());
            assertEquals(1408, e.getErrorCode());
            assertEquals("No hay una cuenta con el correo nadie@mail.example", e.getServerMessage());
        }
    }
}
