/*
 * Checks phone verification by SMS with SmsProcessor run by hand on the intents the app starts.
 * From the profile, confirming a new number texts a code. An SMS_RECEIVED broadcast carrying a
 * built PDU then verifies the number, and the profile is saved and the screens close in turn. The
 * second test types a wrong code and then the texted one. Robolectric neither runs the started
 * service nor returns activity results by itself, so run and hand do those steps in order.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;
import pe.alvavex.verification.SmsProcessor;

import stubs.backend.Backend;

/** The phone check by SMS: a code texted to the number, the incoming SMS or the typed code checked. */
@RunWith(RobolectricTestRunner.class)
public class PopupSmsTest {

    private Application app;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void profilePhoneCheckTextsTheNumberAndGoesOnToSaveTheProfile() throws Exception {
        SignedIn.ana();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText phone = profile.findViewById(R.id.txt_phone);
        Screens.waitUntil(() -> phone.getText().toString().equals("987654321"));
        phone.setText("912345678");
        // Clearing earlier services makes the next started service the one the confirmation
        // triggers.
        shadowOf(app).clearStartedServices();

        // The confirmation the profile widget asks for before the code is texted.
        profile.startActivityForResult(new Intent(profile, PopupPhoneValidation.class), 78);
        PopupPhoneValidation confirm = Screens.next(profile, PopupPhoneValidation.class);
        confirm.findViewById(R.id.btn_yes).performClick();
        hand(confirm, profile);

        // Running the started service sends the SMS through the shadow SmsManager, where its
        // destination and text can be read.
        run(shadowOf(app).getNextStartedService());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The nine typed digits go out with the country prefix, +51.
        assertEquals("+51912345678", sms.getDestinationAddress());
        PopupSms waiting = Screens.next(profile, PopupSms.class);
        // nothing is saved while the number is not yet verified
        Thread.sleep(1000);
        Screens.waitUntil(() -> true);
        assertNull(shadowOf(waiting).peekNextStartedActivity());
        assertEquals("+51987654321", new JSONObject(Backend.customer("ana@mail.example")).getString("phone"));
        // The texted message itself comes back as the incoming SMS, so the code it holds is the
        // one SmsProcessor issued.
        receiveSms("+51912345678", sms.getText());
        Screens.waitUntil(() -> SmsProcessor.isPhoneVerified(app, "+51912345678"));

        // Once the number is verified, the popup goes on to save the profile and the server now
        // holds the new number.
        GenericPopup saved = Screens.next(waiting, GenericPopup.class);
        assertTrue(Screens.texts(saved.getWindow().getDecorView()).contains(profile.getString(R.string.profile_update)));
        assertEquals("+51912345678", new JSONObject(Backend.customer("ana@mail.example")).getString("phone"));
        saved.findViewById(R.id.btn_yes).performClick();
        hand(saved, waiting);
        assertTrue(waiting.isFinishing());
        // Accepting the saved popup finishes the waiting popup, which starts ProfileActivity as it
        // closes.
        assertEquals(ProfileActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        hand(waiting, profile);
        assertTrue(profile.isFinishing());
        // The profile closes with RESULT_CUSTOMER_UPDATED for its own caller.
        assertEquals(ProfileActivity.RESULT_CUSTOMER_UPDATED, shadowOf(profile).getResultCode());
    }

    @Test
    public void aWrongTypedCodeIsRefusedAndTheTextedOneVerifies() {
        Intent send = new Intent(app, SmsProcessor.class);
        send.putExtra("request_code", 2);
        send.putExtra("mobile_number", "+51912345678");
        // Request code 2 with a number makes the service text a code to it, without any screen
        // involved.
        run(send);
        String texted = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The code is the text after the last space of the message.
        String code = texted.substring(texted.lastIndexOf(' ') + 1);
        Intent intent = new Intent(app, PopupSms.class);
        intent.putExtra("mobile_number", "+51912345678");
        intent.putExtra("country_code", "51");
        PopupSms waiting = Robolectric.buildActivity(PopupSms.class, intent).setup().get();
        // Ten seconds of main-looper time let the popup's delayed start-up tasks run before any
        // code is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(app).clearStartedServices();

        EditText typed = waiting.findViewById(R.id.manualAuthCodeEditText);
        // A wrong code is picked so it can never equal the texted one: 2222 if the code is 1111,
        // otherwise 1111.
        typed.setText(code.equals("1111") ? "2222" : "1111");
        waiting.findViewById(R.id.manualConfirmButton).performClick();
        run(shadowOf(app).getNextStartedService());
        // The refusal arrives as a toast once the service has checked the typed code.
        Screens.waitUntil(() -> "Invalid authorization code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SmsProcessor.isPhoneVerified(app, "+51912345678"));

        typed.setText(code);
        waiting.findViewById(R.id.manualConfirmButton).performClick();
        run(shadowOf(app).getNextStartedService());
        Screens.waitUntil(() -> SmsProcessor.isPhoneVerified(app, "+51912345678"));
    }

    /** Runs the SMS service on the intent the app started it with. */
    private static void run(Intent intent) {
        assertEquals(SmsProcessor.class.getName(), intent.getComponent().getClassName());
        // create() only builds the service, so its handler is then called on this thread by
        // reflection, and its work is done before the test goes on.
        SmsProcessor service = Robolectric.buildService(SmsProcessor.class, intent).create().get();
        try {
            Method handle = SmsProcessor.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // A missing or failing handler fails the test, with the cause kept.
            throw new AssertionError(e);
        }
    }

    /** The platform's SMS_RECEIVED broadcast; the service the app starts for it is run. */
    private void receiveSms(String from, String text) {
        shadowOf(app).clearStartedServices();
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new byte[][] {deliverPdu(from, text)});
        app.sendBroadcast(received);
        // The app's receiver answers the broadcast by starting the service, and it is run once it
        // appears.
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        run(shadowOf(app).getNextStartedService());
    }

    private static void hand(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Waiting on a condition that already holds gives the caller's result handling its turn on
        // the main looper.
        Screens.waitUntil(() -> true);
    }

    /** A GSM SMS-DELIVER PDU from an international number, text in the 7-bit default alphabet. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading '+' is dropped; the 0x91 type below marks the number as international.
        String digits = from.substring(1);
        // A zero-length service-centre address, then 0x04 as the first octet of an SMS-DELIVER,
        // then the count of sender digits.
        out.write(0x00);
        out.write(0x04);
        out.write(digits.length());
        out.write(0x91);
        // Digits are packed two to a byte, low nibble first, and an odd last digit is padded with
        // 0xF. For example "51" becomes 0x15, and the eleventh digit 8 of 51912345678 becomes
        // 0xF8.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write((high << 4) | low);
        }
        // Protocol identifier 0 and data coding 0, which selects the 7-bit default alphabet.
        out.write(0x00);
        out.write(0x00);
        // Seven fixed bytes fill the service-centre time stamp field.
        out.write(new byte[] {0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // The user-data length counts septets, one per character, not output bytes.
        out.write(text.length());
        int bits = 0;
        int buffer = 0;
        // Each character adds 7 bits to the buffer, and whole bytes are written as they fill. For
        // "Hi", H=0x48 is 7 bits; adding i=0x69<<7 gives 0x34C8 and 14 bits, so 0xC8 is written,
        // leaving 0x34 in 6 bits.
        for (char c : text.toCharArray()) {
            buffer |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xFF);
                buffer >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits form a final byte, as 0x34 for "Hi", giving C8 34.
        if (bits > 0) {
            out.write(buffer & 0xFF);
        }
        return out.toByteArray();
    }
}
