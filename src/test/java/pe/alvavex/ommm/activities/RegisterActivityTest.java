/*
 * Drives the sign-up screens end to end on Robolectric against the Backend test server. Each test
 * fills the form fields, may apply a coupon, taps the sign-up button and then checks three places:
 * the popup shown, the customer record the server stored, and the session and profile kept on the
 * phone, read through the injector. Results travel back up the chain of screens only when hand
 * passes them, so each caller's finishing is asserted after its own hand call. The Facebook test
 * starts step two directly with a provider and token instead of coming from the log-in screen.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.AccountManager;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Registering by email from the log-in screen's new-account link, with a coupon checked on the way. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Application-wide RoboGuice injector, read after each flow to reach the LoginPreferences,
     * PreferencesStorage and AccountManager instances the screens wrote to.
     */
    private Injector injector;

    @Before
    public void setUp() {
        // The test server and the Facebook account helper are started and reset before every test,
        // so each test begins from the same state.
        Backend.start();
        Backend.reset();
        StandInAccount.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newAccountWithACheckedCouponIsCreatedAndStored() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.txt_new_account).performClick();
        // The new-account link has to start RegisterActivity from the log-in screen, so that its
        // result can later flow back to that screen.
        RegisterActivity register = Screens.next(login, RegisterActivity.class);

        fill(register, "Luis Quispe", "912345678", "luis@mail.example", "clave1234");
        type(register, R.id.txt_coupon_code, "bienvenido");
        register.findViewById(R.id.lyt_coupon_apply).performClick();
        // The coupon check answers asynchronously, so the test waits for the valid-coupon row to
        // appear before it signs up.
        Screens.waitUntil(() -> register.findViewById(R.id.lyt_coupon_valid).getVisibility() == View.VISIBLE);
        register.findViewById(R.id.btnSignUpRight).performClick();

        GenericPopup created = Screens.next(register, GenericPopup.class);
        assertTrue(Screens.texts(created.getWindow().getDecorView()).contains("Your profile was created."));
        String server = Backend.customer("luis@mail.example");
        // The server keeps the phone with the +51 prefix, so the typed 912345678 is stored as
        // +51912345678, while the profile on the phone below keeps it as typed.
        assertTrue(server, server.contains("\"phone\":\"+51912345678\"") && server.contains("\"name\":\"Luis Quispe\""));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        PreferencesStorage stored = injector.getInstance(PreferencesStorage.class);
        assertEquals("Luis Quispe", stored.getName());
        assertEquals("luis@mail.example", stored.getEmailID());
        assertEquals("912345678", stored.getPhoneNumber());
        assertEquals("10.00", injector.getInstance(AccountManager.class).account().getCurrentBalance());

        // Closing the popup finishes it with a result. hand delivers that result to register,
        // whose handling finishes it, and register's own result in turn finishes the log-in
        // screen.
        created.findViewById(R.id.btn_yes).performClick();
        hand(created, register);
        assertTrue(register.isFinishing());
        hand(register, login);
        assertTrue(login.isFinishing());
    }

    @Test
    public void invalidFieldsBadCouponAndAnEmailAlreadyRegistered() throws Exception {
        SignedIn.ana();
        // Built directly rather than from the log-in screen, so there is no caller to hand results
        // to. Ana already exists on the server through SignedIn.ana.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();

        // The form's own check rejects the email "ana@mail". The tooltip names the Email field and
        // no screen is started.
        fill(register, "Ana Pérez", "987654321", "ana@mail", "clave1234");
        register.findViewById(R.id.btnSignUpRight).performClick();
        assertTrue(Screens.texts(register.findViewById(R.id.tooltip)).contains("Email"));
        // The condition holds at once, so this acts as a settle step before asserting that the
        // click started nothing.
        Screens.waitUntil(() -> true);
        assertNull(shadowOf(register).peekNextStartedActivity());

        type(register, R.id.txt_coupon_code, "NOEXISTE");
        register.findViewById(R.id.lyt_coupon_apply).performClick();
        EditText coupon = register.findViewById(R.id.txt_coupon_code);
        // A rejected code shows up as an error on the field that carries the server's code (1412),
        // and the valid-coupon row stays hidden.
        Screens.waitUntil(() -> coupon.getError() != null);
        assertTrue(coupon.getError().toString(), coupon.getError().toString().contains("(1412)"));
        assertEquals(View.GONE, register.findViewById(R.id.lyt_coupon_valid).getVisibility());

        // Emptying the coupon means the next sign-up carries none. With a well-formed email the
        // request reaches the server, which answers with code 1407 because Ana is already
        // registered.
        type(register, R.id.txt_coupon_code, "");
        type(register, R.id.txt_email, "ana@mail.example");
        register.findViewById(R.id.btnSignUpRight).performClick();
        GenericPopup taken = Screens.next(register, GenericPopup.class);
        String texts = Screens.texts(taken.getWindow().getDecorView());
        assertTrue(texts, texts.contains("El correo ana@mail.example ya está registrado (1407)"));
        taken.findViewById(R.id.btn_yes).performClick();
        // Confirming the error popup sends its result back to register, which then finishes.
        hand(taken, register);
        assertTrue(register.isFinishing());
    }

    @Test
    public void stepTwoRegistersAFacebookUserWithPhoneAndCoupon() throws Exception {
        // Registers the token fb-token-3 on the test server as Rosa's Facebook account, so step
        // two can resolve the provider and token passed to start.
        Backend.facebookUser("fb-token-3", "fb-3", "Rosa Huamán", "rosa@mail.example");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RegisterStepTwoActivity.start(caller, "facebook", "fb-token-3");
        // start is called from a bare activity, and Screens.next picks up the step-two screen it
        // launched.
        RegisterStepTwoActivity stepTwo = Screens.next(caller, RegisterStepTwoActivity.class);

        type(stepTwo, R.id.txt_phone, "923456789");
        // This test uses upper case where the first test used lower case, and both are expected to
        // show the coupon as valid.
        type(stepTwo, R.id.txt_coupon_code, "BIENVENIDO");
        stepTwo.findViewById(R.id.lyt_coupon_apply).performClick();
        Screens.waitUntil(() -> stepTwo.findViewById(R.id.lyt_coupon_valid).getVisibility() == View.VISIBLE);
        stepTwo.findViewById(R.id.btnSignUpRight).performClick();

        GenericPopup created = Screens.next(stepTwo, GenericPopup.class);
        assertTrue(Screens.texts(created.getWindow().getDecorView()).contains("Your profile was created."));
        String server = Backend.customer("rosa@mail.example");
        // Step two only asks for phone and coupon, yet the server record is found under the
        // Facebook account's email and is marked with the facebook provider.
        assertTrue(server, server.contains("\"phone\":\"+51923456789\"") && server.contains("\"provider\":\"facebook\""));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        assertEquals("923456789", injector.getInstance(PreferencesStorage.class).getPhoneNumber());
        assertEquals("10.00", injector.getInstance(AccountManager.class).account().getCurrentBalance());
    }

    /** The log-in screen as a screen whose call got a 401 opens it. */
    private static LoginActivity login() {
        // A plain activity serves as the caller, so LoginActivity is started for a result and its
        // finishing can be observed.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.navigateForResult(caller, true, true);
        return Screens.next(caller, LoginActivity.class);
    }

    /** Gives the finished screen's result back to the screen that started it for a result. */
    private static void hand(Activity finished, Activity caller) {
        // ShadowActivity.receiveResult matches the finished screen's starting intent to the
        // caller's pending request. It then calls the caller's onActivityResult with the finished
        // screen's result code and data, and the wait lets that handling run.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Screens.waitUntil(() -> true);
    }

    /**
     * Fills the four sign-up fields by id, so any screen that has those ids can use it.
     */
    private static void fill(Activity screen, String name, String phone, String email, String password) {
        type(screen, R.id.txt_name, name);
        type(screen, R.id.txt_phone, phone);
        type(screen, R.id.txt_email, email);
        type(screen, R.id.txt_password, password);
    }

    /**
     * Only setText is called, with no key events, so the field's text watchers still see the
     * change.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
