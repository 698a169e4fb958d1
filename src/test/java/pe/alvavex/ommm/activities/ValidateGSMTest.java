/*
 * Runs the ValidateGSM start-up screen against the test server in two cases. When loading
 * succeeds, it stores the properties in MyPreferences, opens DestinationActivity and finishes
 * itself. When the server is in maintenance, it hides the loading view and shows the retry panel
 * with the server's message followed by its code in brackets.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.preferences.MyPreferences;

import roboguice.RoboGuice;

import stubs.backend.Backend;

/** The start-up gate: properties loaded, then the map screen; on a server error, the retry panel. */
@RunWith(RobolectricTestRunner.class)
public class ValidateGSMTest {

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @Test
    public void gateStoresThePropertiesAndOpensTheMap() {
        ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();

        // Screens.next picks up the map screen the gate started during setup.
        DestinationActivity map = Screens.next(gate, DestinationActivity.class);

        MyPreferences preferences = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(MyPreferences.class);
        assertNotNull(preferences.getLoadProperties());
        assertTrue(gate.isFinishing());
        assertNotNull(map.findViewById(R.id.tabs));
    }

    @Test
    public void serverErrorShowsTheRetryPanelWithMessageAndCode() {
        // Puts the server into maintenance with this message before the gate is built, so the
        // gate's first request fails.
        Backend.maintenance("Servicio en mantenimiento");
        final ValidateGSM gate = Robolectric.buildActivity(ValidateGSM.class).setup().get();

        Screens.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gate.findViewById(R.id.lyt_retry).getVisibility() == View.VISIBLE;
            }
        });

        assertEquals(View.GONE, gate.findViewById(R.id.lyt_loading).getVisibility());
        // The message is shown as sent, with the code appended in square brackets.
        assertEquals("Servicio en mantenimiento [1503]",
                ((android.widget.TextView) gate.findViewById(R.id.txt_message_error)).getText().toString());
    }
}
