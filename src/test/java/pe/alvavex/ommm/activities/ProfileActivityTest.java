/*
 * Covers the side-menu profile against the stub backend: loading from the server, saving an edit,
 * and two failures. In the first test the edit reaches both the server and local preferences. A
 * token the server no longer knows sends the user to log in. A maintenance answer shows its
 * message in a popup but keeps the session.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.inject.Injector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** The profile from the side menu: loaded from the server, edited, saved there and here. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private Injector injector;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    @Test
    public void profileFromTheMenuLoadsFromTheServerAndSavesAnEdit() throws Exception {
        SignedIn.ana();
        PreferencesStorage stored = injector.getInstance(PreferencesStorage.class);
        // The local name differs from the server's "Ana Pérez", so the later wait proves the field
        // was filled from the server and not from preferences.
        stored.storeName("Ana");
        // The start-up gate is passed first, as at launch, and then the map screen it opens.
        DestinationActivity map = Screens.next(Robolectric.buildActivity(ValidateGSM.class).setup().get(), DestinationActivity.class);
        // The menu lives in the window outside the content view, so it is searched from the
        // window.
        map.getWindow().findViewById(R.id.menu_item_profile).performClick();
        ProfileActivity profile = Screens.next(map, ProfileActivity.class);

        EditText name = profile.findViewById(R.id.txt_name);
        Screens.waitUntil(() -> name.getText().toString().equals("Ana Pérez"));
        assertEquals("ana@mail.example", ((EditText) profile.findViewById(R.id.txt_email)).getText().toString());
        assertEquals("987654321", ((EditText) profile.findViewById(R.id.txt_phone)).getText().toString());

        name.setText("Ana María Pérez");
        ((EditText) profile.findViewById(R.id.txt_phone)).setText("999888777");
        // btnSignUpRight is the profile's save button, so this click sends the edit.
        profile.findViewById(R.id.btnSignUpRight).performClick();

        GenericPopup saved = Screens.next(profile, GenericPopup.class);
        String texts = Screens.texts(saved.getWindow().getDecorView());
        assertTrue(texts, texts.contains(profile.getString(R.string.profile_update)));
        JSONObject server = new JSONObject(Backend.customer("ana@mail.example"));
        assertEquals("Ana María Pérez", server.getString("name"));
        // The server keeps the number with the +51 country prefix, while local storage keeps the
        // nine digits as typed.
        assertEquals("+51999888777", server.getString("phone"));
        assertEquals("Ana María Pérez", stored.getName());
        assertEquals("999888777", stored.getPhoneNumber());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsToLogIn() throws Exception {
        SignedIn.ana();
        // A token and id the server does not know stand for a session it has ended.
        injector.getInstance(LoginPreferences.class).setAccount("old-token", "old-id");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // Opening the profile with that session must lead straight to LoginActivity.
        Screens.next(profile, LoginActivity.class);
    }

    @Test
    public void aServerErrorShowsItsPopupAndDoesNotAskToLogIn() throws Exception {
        SignedIn.ana();
        // Every request now gets a maintenance error carrying this message.
        Backend.maintenance("En mantenimiento");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        GenericPopup error = Screens.next(profile, GenericPopup.class);
        assertTrue(Screens.texts(error.getWindow().getDecorView()).contains("En mantenimiento"));
        // Waiting for the latest dialog to close means the checks below see the screen after its
        // loading has ended.
        Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(profile).peekNextStartedActivity());
        // The error leaves the stored session in place and starts no other screen, unlike the
        // unknown token above.
        assertTrue(injector.getInstance(LoginPreferences.class).isLoggedIn());
    }
}
