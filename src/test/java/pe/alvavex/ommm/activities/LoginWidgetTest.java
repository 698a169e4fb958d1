/*
 * Robolectric tests for LoginWidget when it is placed in a plain RoboActivity and initialized with
 * instances from the app's injector. The email test registers Ana first, logs in through the
 * widget, and checks the welcome popup and the stored profile. The Facebook test uses an account
 * with no customer behind it. The widget then opens the phone-number keypad screen, and finishing
 * that screen creates the customer on the backend with the phone and Facebook id.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.facebook.StandInAccount;
import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.gcm.PushRegistrar;
import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.widgets.LoginWidget;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

import stubs.backend.Backend;

/** The LoginWidget control where a screen inflates it, and the phone screen it opens for a new Facebook user. */
@RunWith(RobolectricTestRunner.class)
public class LoginWidgetTest {

    private Injector injector;
    /**
     * The host activity is where the widget starts its screens, so the tests read them from it.
     */
    private Activity host;
    private LoginWidget widget;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        StandInAccount.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        host = Robolectric.buildActivity(RoboActivity.class).setup().get();
        widget = new LoginWidget(host);
        host.setContentView(widget);
        // First log-in in the app is set to false before the widget is initialized.
        injector.getInstance(PreferencesStorage.class).setFirstLoginInApp(false);
        widget.initialize(host, injector.getInstance(PreferencesStorage.class), injector.getInstance(LoginPreferences.class),
                injector.getInstance(PushRegistrar.class), false);
    }

    @Test
    public void emailLogInStoresTheAccount() throws Exception {
        // Only the email test needs a registered customer. The Facebook test's user must stay
        // unknown to the backend.
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "+51987654321", "ana@mail.example", "secreto123", null);

        ((EditText) widget.findViewById(R.id.txt_user)).setText("ana@mail.example");
        ((EditText) widget.findViewById(R.id.txt_password)).setText("secreto123");
        widget.findViewById(R.id.btnSignUpRightLogin).performClick();

        GenericPopup welcome = Screens.next(host, GenericPopup.class);
        assertTrue(Screens.texts(welcome.getWindow().getDecorView()).contains("You are logged in."));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        assertEquals("Ana Pérez", injector.getInstance(PreferencesStorage.class).getName());
        assertEquals("987654321", injector.getInstance(PreferencesStorage.class).getPhoneNumber());
    }

    @Test
    public void newFacebookUserAddsAPhoneNumberOnTheKeypadAndIsRegistered() {
        StandInAccount.hand("fb-4", "Carla Rojas", "carla@mail.example", "fb-token-4", false);
        Backend.facebookUser("fb-token-4", "fb-4", "Carla Rojas", "carla@mail.example");

        // The widget's Facebook button has the id `authButton`, while the log-in screen's has
        // `authButton2`.
        widget.findViewById(R.id.authButton).performClick();
        AddPhoneNumberActivity phone = Screens.next(host, AddPhoneNumberActivity.class);
        // Keys 9,1,2,3,4,5,6,7,8,8 give "9123456788". The final back key removes the last 8,
        // leaving "912345678".
        for (int key : new int[] {R.id.btn_nine, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
                R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_eight, R.id.btn_back}) {
            phone.findViewById(key).performClick();
        }
        assertEquals("912345678", ((EditText) phone.findViewById(R.id.txt_phone)).getText().toString());
        phone.findViewById(R.id.btn_finish).performClick();

        GenericPopup created = Screens.next(phone, GenericPopup.class);
        assertTrue(Screens.texts(created.getWindow().getDecorView()).contains("Your profile was created."));
        String server = Backend.customer("carla@mail.example");
        // The backend's record of the new customer must hold the typed phone and the Facebook id.
        assertTrue(server, server.contains("\"phone\":\"912345678\"") && server.contains("\"facebook_id\":\"fb-4\""));
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
        assertEquals("912345678", injector.getInstance(PreferencesStorage.class).getPhoneNumber());
    }
}
