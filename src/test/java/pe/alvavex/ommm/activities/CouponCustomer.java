package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.ommm.api.LoginResponse;

/** For the coupon screens' tests: Ana, registered on the backend and logged in as the app keeps her. */
final class CouponCustomer {

    /**
     * Only static helpers; not instantiated.
     */
    private CouponCustomer() {
    }

    /** Registers and logs Ana in through the app's managers and stores her session as LoginActivity does. */
    static LoginResponse logIn() throws Exception {
        LoginResponse response = MapScreen.logIn("Ana Pérez", "ana@mail.example");
        // The flag and the broadcast make the map rebuild its menu for a logged-in customer.
        // Idling the main looper delivers the broadcast before this returns.
        MapScreen.injector().getInstance(PreferencesStorage.class).setMenuRefresh(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("pe.alvavex.ommm.REORDER_MENU"));
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    /** The app started (gate, then the map screen), then Ana logs in: the map screen with its menu. */
    static DestinationActivity mapAfterLogIn() throws Exception {
        // Starting from the gate, as the app does, lands on the map screen.
        DestinationActivity map = Screens.next(Robolectric.buildActivity(ValidateGSM.class).setup().get(), DestinationActivity.class);
        logIn();
        return map;
    }

    /** The detail screen, once loaded from the server, shows the BIENVENIDO coupon. */
    static void assertDetail(CouponDetailActivity detail) {
        TextView title = (TextView) detail.findViewById(R.id.txt_title);
        // The detail loads asynchronously; the title stays empty until the reply.
        Screens.waitUntil(() -> title.length() > 0);
        assertEquals("Coupon details\nBienvenida\nBIENVENIDO\nS/. 10 de descuento en tus viajes\nValid until\n2099-12-31\n",
                Screens.texts(detail.getWindow().getDecorView()));
    }

    /** Puts a messaging app on the phone that takes plain-text shares. */
    static void aShareApp() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.whatsapp";
        app.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registered for ACTION_SEND with text/plain, so the share finds exactly this app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }

    /** The chooser the screen started: its title and the text it offers the share app, one a line. */
    static String chooser(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share must be addressed to that package, not left to the chooser alone.
        assertEquals("com.whatsapp", share.getPackage());
        // Title, a newline, then the text; a missing extra shows as "null".
        return chooser.getStringExtra(Intent.EXTRA_TITLE) + "\n" + share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The visible view under root showing exactly this text (buttons without an id). */
    static View withText(View root, String text) {
        // Depth first, exact match; the first view found, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
