/*
 * Tests the refer-a-driver screen for a customer whom logIn() registers and logs in. The first
 * test reads the reward and the info list, opens the terms and walks the form through its checks
 * to the confirmation popup, the result code and the history. The history is checked both as
 * reached from the flow and when opened on its own. The second test clears the stored phone and
 * expects the profile form until it is saved, and the driver form only afterwards. logIn is public
 * and static, so it can be called from outside this class.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pe.alvavex.ommm.LoginPreferences;
import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.ApiConnector;
import pe.alvavex.ommm.api.LoginManager;
import pe.alvavex.ommm.api.LoginResponse;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** Refer a driver: reward info, checked form, the reference on the server, terms, and the history. */
@RunWith(RobolectricTestRunner.class)
public class ReferDriverActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // logIn runs after the backend reset, so every test has a freshly registered account.
        logIn();
    }

    /** Registers and logs a customer in through the app's own calls, and stores it as LoginActivity does. */
    public static void logIn() throws Exception {
        // The application's injector supplies the same API and preference classes the screens
        // obtain.
        Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
        injector.getInstance(ApiConnector.CustomerRegistrar.class).register("", "", "device-1", "14", "es", "PE",
                "Robolectric", "Ana Pérez", "987654321", "ana@mail.example", "secreto123", null);
        LoginResponse response = injector.getInstance(LoginManager.class).login("", "", "ana@mail.example",
                "secreto123", "PE", "Robolectric", "device-1", "es", "14");
        // The token and id from the login reply are stored as the session the screens' calls use.
        injector.getInstance(LoginPreferences.class).setAccount(response.getToken(), response.getId());
        PreferencesStorage storage = injector.getInstance(PreferencesStorage.class);
        storage.storeEmailID("ana@mail.example");
        storage.storeName(response.getName());
        // The phone from the login reply is stored; the second test replaces it with "" to take
        // the profile path instead.
        storage.storePhoneNumber(response.getPhone());
    }

    @Test
    public void referralIsCheckedSentAndListedInTheHistory() {
        final ReferDriverActivity refer = Robolectric.buildActivity(ReferDriverActivity.class).setup().get();
        final TextView earn = (TextView) refer.findViewById(R.id.tv_earn_value);
        // The reward amount is shown only after the screen has loaded it, so the check waits for
        // the view to become visible.
        Screens.waitUntil(() -> earn.getVisibility() == View.VISIBLE);
        assertEquals("S/. 20", earn.getText().toString());
        ListView info = (ListView) refer.findViewById(R.id.itemsList);
        // The info list's adapter is wrapped in a HeaderViewListAdapter, so the inner adapter is
        // unwrapped to read its first item.
        assertEquals("Recomienda a un conductor con taxi propio.",
                ((HeaderViewListAdapter) info.getAdapter()).getWrappedAdapter().getItem(0));

        // How it works -> terms
        refer.findViewById(R.id.tv_refer_info).performClick();
        // The terms control starts a PopupTerms screen, which loads three terms.
        refer.findViewById(R.id.terms).performClick();
        PopupTerms terms = Screens.next(refer, PopupTerms.class);
        final ListView termsList = (ListView) terms.findViewById(R.id.itemsList);
        Screens.waitUntil(() -> termsList.getAdapter().getCount() == 3);
        assertEquals("Un conductor solo puede ser recomendado una vez.", termsList.getAdapter().getItem(2));

        // The form checks name, phone (10 digits) and city in turn
        refer.findViewById(R.id.tv_refer_form).performClick();
        View send = refer.findViewById(R.id.submitButtonLayout);
        // An empty form fails on the name first.
        send.performClick();
        assertEquals("Driver Name not specified", ShadowToast.getTextOfLatestToast());
        type(refer, R.id.et_driver_name, "Pedro Rojas");
        // Five digits fail the 10-digit phone check.
        type(refer, R.id.et_driver_phone, "98765");
        send.performClick();
        assertEquals("Please enter a 10 digit driver phone number", ShadowToast.getTextOfLatestToast());
        // "0987654321" has exactly 10 digits, so the next check reached is the city.
        type(refer, R.id.et_driver_phone, "0987654321");
        send.performClick();
        assertEquals("Driver City not specified", ShadowToast.getTextOfLatestToast());
        type(refer, R.id.et_driver_city, "Lima");
        send.performClick();

        // Sent: the confirmation popup, then the history lists the reference as received
        GenericPopup popup = Screens.next(refer, GenericPopup.class);
        assertTrue(Screens.texts(popup.getWindow().getDecorView()).contains("Thanks! We will contact the driver."));
        popup.findViewById(R.id.oneButtonYESLayout).performClick();
        // The popup's result is handed back to the referral screen by hand, which sets
        // RESULT_DRIVER_REFERAL_SENT.
        shadowOf(refer).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), null);
        assertEquals(ReferDriverActivity.RESULT_DRIVER_REFERAL_SENT, shadowOf(refer).getResultCode());

        // The referral screen opens its history screen and finishes itself.
        assertHistory(Screens.next(refer, ReferHistoryActivity.class));
        assertTrue(refer.isFinishing());
        // A history screen opened with no flow behind it lists the same reference.
        assertHistory(Robolectric.buildActivity(ReferDriverHistoryActivity.class).setup().get());
    }

    @Test
    public void aCustomerWithoutAPhoneSavesItsProfileAndThenSeesTheForm() {
        // An empty phone makes the screen ask for the profile first.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesStorage.class).storePhoneNumber("");
        ReferDriverActivity refer = Robolectric.buildActivity(ReferDriverActivity.class).setup().get();
        View profile = refer.findViewById(R.id.profile_widget);
        assertEquals(View.GONE, refer.findViewById(R.id.ll_driver_form).getVisibility());
        final EditText name = (EditText) refer.findViewById(R.id.txt_name);
        // The profile form is prefilled with the stored name.
        Screens.waitUntil(() -> name.getText().toString().equals("Ana Pérez"));
        type(refer, R.id.txt_phone, "987654321");
        refer.findViewById(R.id.btnSignUpRight).performClick();

        GenericPopup popup = Screens.next(refer, GenericPopup.class);
        popup.findViewById(R.id.oneButtonYESLayout).performClick();
        // After the popup's result, the screen swaps the profile for the driver form and stays
        // open.
        shadowOf(refer).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), null);
        assertEquals(View.GONE, profile.getVisibility());
        assertEquals(View.VISIBLE, refer.findViewById(R.id.ll_driver_form).getVisibility());
        assertFalse(refer.isFinishing());
    }

    private static void assertHistory(Activity history) {
        final ListFragment list = (ListFragment) ((android.support.v4.app.FragmentActivity) history)
                .getSupportFragmentManager().findFragmentByTag("drivers_list");
        // Two waits: the adapter has the one reference before the list has drawn its row.
        Screens.waitUntil(() -> list.getListAdapter().getCount() == 1);
        Screens.waitUntil(() -> list.getListView().getChildCount() == 1);
        String row = Screens.texts(list.getListView().getChildAt(0));
        // The row must carry the status "Received" and all three values typed in the form.
        assertTrue(row, row.contains("Received") && row.contains("Pedro Rojas") && row.contains("0987654321")
                && row.contains("Lima"));
        assertFalse(history.isFinishing());
        // With a reference present, the "no history" view is hidden.
        assertEquals(View.GONE, history.findViewById(R.id.no_driver_history).getVisibility());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
