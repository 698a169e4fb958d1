/*
 * Robolectric tests for logging in by email and by Facebook, for the error cases, and for the
 * forgotten-password link. `setUp` registers Ana on the stub backend through the app's own
 * registrar. Most tests open the log-in screen through `afterA401`. `answer` works through a
 * confirmation popup by building it, tapping a button, handing the result back, and building
 * whatever screen comes next. `injector` is shared with the assertions that read
 * `LoginPreferences` and `PreferencesStorage` after log-in.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.facebook.StandInAccount;
import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Log-in by email or Facebook from the side menu, and the forgotten-password link. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The application's RoboGuice injector. It is used to register the test customer and to read
     * the stored session and profile.
     */
    private Injector injector;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // Facebook accounts handed to StandInAccount by one test must not carry over to the next,
        // so it is reset here.
        StandInAccount.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        // Ana is registered with the phone "+51987654321". The log-in assertions later expect
        // "987654321", without the +51 prefix.
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);
    }

    @Test
    public void emailLogInFromTheMenuStoresTheAccountAndShowsTheLoggedInMenu() {
        // ValidateGSM is started first, and the map is the screen it starts next.
        DestinationActivity map = Screens.next(Robolectric.buildActivity(ValidateGSM.class).setup().get(), DestinationActivity.class);
        LoginActivity login = openLogin(map);
        // Clears the started services so the next one read is the push registration started by
        // this log-in.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        type(login, R.id.txt_user, "ana@mail.example");
        type(login, R.id.txt_password, "secreto123");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();

        GenericPopup welcome = popup(login);
        assertTrue(Screens.texts(welcome.getWindow().getDecorView()).contains("You are logged in."));
        LoginPreferences prefs = injector.getInstance(LoginPreferences.class);
        assertTrue(prefs.isLoggedIn());
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("LoginPreferences", 0);
        // The stored `customer_id` must be 24 characters long.
        assertEquals(24, session.getString("customer_id", "").length());
        PreferencesStorage stored = injector.getInstance(PreferencesStorage.class);
        assertEquals("Ana Pérez", stored.getName());
        assertEquals("ana@mail.example", stored.getEmailID());
        assertEquals("987654321", stored.getPhoneNumber());
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A successful log-in starts the push registration service.
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", push.getAction());
        // After log-in the menu hides Login and shows Logout and Profile.
        assertEquals(View.GONE, map.getWindow().findViewById(R.id.menu_item_login).getVisibility());
        assertEquals(View.VISIBLE, map.getWindow().findViewById(R.id.menu_item_logout).getVisibility());
        assertEquals(View.VISIBLE, map.getWindow().findViewById(R.id.menu_item_profile).getVisibility());
    }

    @Test
    public void wrongPasswordUnknownUserAndInvalidEmail() {
        LoginActivity login = afterA401();

        type(login, R.id.txt_user, "ana@mail");
        type(login, R.id.txt_password, "secreto123");
        // With "ana@mail" as user the button is not clickable. A click anyway starts no screen.
        assertFalse(login.findViewById(R.id.btnSignUpRightLogin).isClickable());
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        Screens.waitUntil(() -> true);
        assertEquals(null, shadowOf(login).peekNextStartedActivity());

        type(login, R.id.txt_user, "ana@mail.example");
        type(login, R.id.txt_password, "otra");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        String wrong = Screens.texts(popup(login).getWindow().getDecorView());
        // The error popup shows the server's message with its code in brackets, and the session
        // stays logged out.
        assertTrue(wrong, wrong.contains("Login error") && wrong.contains("La contraseña no es correcta (1406)"));
        assertFalse(injector.getInstance(LoginPreferences.class).isLoggedIn());

        type(login, R.id.txt_user, "luis@mail.example");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        // An unknown email gets a popup offering to register. Yes leads to RegisterActivity with
        // both the Facebook button and the password field shown.
        Activity register = answer(login, R.id.btn_yes, "No account exists for luis@mail.example.");
        assertTrue(register instanceof RegisterActivity);
        assertEquals(View.VISIBLE, register.findViewById(R.id.btn_facebook).getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.lyt_password).getVisibility());
    }

    @Test
    public void aFailedPropertiesLoadAfterTheLogInClosesTheWaitingDialog() {
        LoginActivity login = afterA401();
        // Holds the `load_properties` request so the test can switch the backend to maintenance
        // between the log-in call and that load.
        Backend.hold("load_properties");
        type(login, R.id.txt_user, "ana@mail.example");
        type(login, R.id.txt_password, "secreto123");
        login.findViewById(R.id.btnSignUpRightLogin).performClick();
        // Waits until the log-in request itself has reached the backend. Only then is the held
        // properties load released, and it fails with the maintenance message.
        Screens.waitUntil(() -> String.valueOf(Backend.lastRequest()).endsWith("/customers/login"));
        Backend.maintenance("En mantenimiento");
        Backend.release();

        Screens.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("En mantenimiento"));
        // Once the failure toast has shown, the waiting dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void facebookLogInOfAKnownUserStoresTheAccount() {
        // Hands over a Facebook account whose token the backend also knows for Ana. The Facebook
        // button then logs her in.
        StandInAccount.hand("fb-1", "Ana Pérez", "ana@mail.example", "fb-token-1", false);
        Backend.facebookUser("fb-token-1", "fb-1", "Ana Pérez", "ana@mail.example");
        LoginActivity login = afterA401();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        login.findViewById(R.id.authButton2).performClick();

        assertTrue(Screens.texts(popup(login).getWindow().getDecorView()).contains("You are logged in."));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        assertEquals("Ana Pérez", injector.getInstance(PreferencesStorage.class).getName());
        // The phone comes from the account registered in `setUp`, not from Facebook, which gives
        // none.
        assertEquals("987654321", injector.getInstance(PreferencesStorage.class).getPhoneNumber());
        assertEquals("com.google.android.c2dm.intent.REGISTRATION",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void unknownFacebookUserRegistersInFacebookMode() {
        StandInAccount.hand("fb-2", "Luis Quispe Mamani", "luis@mail.example", "fb-token-2", false);
        Backend.facebookUser("fb-token-2", "fb-2", "Luis Quispe Mamani", "luis@mail.example");
        LoginActivity login = afterA401();

        login.findViewById(R.id.authButton2).performClick();
        RegisterActivity register = (RegisterActivity) answer(login, R.id.btn_yes, "No account exists for luis@mail.example.");

        // In Facebook mode the name and password fields are hidden (GONE). The Facebook button is
        // INVISIBLE, so it still takes up its space.
        assertEquals(View.GONE, register.findViewById(R.id.lyt_name).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.lyt_password).getVisibility());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.btn_facebook).getVisibility());
        // Only a phone number is typed. Name and email come from the Facebook account.
        type(register, R.id.txt_phone, "912345678");
        register.findViewById(R.id.btnSignUpRight).performClick();
        assertTrue(Screens.texts(popup(register).getWindow().getDecorView()).contains("Your profile was created."));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        assertEquals("luis@mail.example", injector.getInstance(PreferencesStorage.class).getEmailID());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        LoginActivity login = afterA401();
        type(login, R.id.txt_user, "ana@mail.example");

        login.findViewById(R.id.txt_forgot_password).performClick();
        // The confirmation popup repeats the typed email before the reset mail is sent.
        Activity sent = answer(login, R.id.btn_yes, "ana@mail.example");

        assertTrue(Screens.texts(sent.getWindow().getDecorView())
                .contains("Te enviamos un correo a ana@mail.example con los pasos para cambiar tu contraseña"));
        // Exactly one mail is sent, addressed to the typed email.
        assertEquals(1, Backend.outbox().size());
        assertTrue(Backend.outbox().get(0).startsWith("To: ana@mail.example"));
    }

    /** The log-in screen as a screen whose call got a 401 opens it. */
    private static LoginActivity afterA401() {
        // A bare Activity stands for any screen that received a 401 and sends the user to log in.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.navigateForResult(caller, true, true);
        return Screens.next(caller, LoginActivity.class);
    }

    /**
     * Opens the popup the activity started, checks it shows the text, taps the button and hands
     * its result back, then returns the next screen that started, whichever it is.
     */
    private static Activity answer(Activity from, int button, String shows) {
        // Starting the popup may be queued, so the test waits for the started intent before taking
        // it.
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent asked = shadowOf(from).getNextStartedActivity();
        // Robolectric records started intents but does not create their activities. The popup is
        // built here from the intent's component class.
        Activity popup = Robolectric.buildActivity(classOf(asked), asked).setup().get();
        String texts = Screens.texts(popup.getWindow().getDecorView());
        assertTrue(texts, texts.contains(shows));
        popup.findViewById(button).performClick();
        // The popup's result is returned to the caller under the original request intent, as the
        // platform would.
        shadowOf(from).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The caller reacts to the result by starting another screen, which is again built by
        // hand.
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static LoginActivity openLogin(DestinationActivity map) {
        View row = map.getWindow().findViewById(R.id.menu_item_login);
        // The Login row must be visible, which it is only while logged out.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        return Screens.next(map, LoginActivity.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static GenericPopup popup(Activity from) {
        return Screens.next(from, GenericPopup.class);
    }
}
