/*
 * Checks the screens that show the app's own content: web pages loaded in a WebView for terms,
 * about us and a given URL, plus the GenericActivity and GenericPopup message screens. WebView
 * loads are read back through Robolectric's ShadowWebView, and popups are checked through the
 * result code they finish with. Only the GenericActivity test uses the server, opening a
 * notification row of the signed-in customer; the other tests build their screens straight from
 * intents.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** The app's own pages: terms, about us, a given web page, and the generic message screens. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void termsFromRegistrationAndAboutUsFromTheMenuShowTheirPageInTheApp() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.termn_conditions).performClick();
        WebContentActivity terms = Screens.next(register, WebContentActivity.class);
        // The terms screen is started with NO_HISTORY, so it leaves the back stack once the user
        // moves on.
        assertTrue((terms.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertEquals("About us", text(terms, R.id.SL_titleText));
        ShadowWebView page = shadowOf((WebView) terms.findViewById(R.id.webview_content));
        assertEquals("http://taxi-app.example/terminos", page.getLastLoadedUrl());
        // A link on the page opens in the same view, not in the browser.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading((WebView) terms.findViewById(R.id.webview_content),
                "http://taxi-app.example/privacidad"));
        // shouldOverrideUrlLoading returned true and the view loaded the link itself, so the last
        // loaded URL is now the privacy page.
        assertEquals("http://taxi-app.example/privacidad", page.getLastLoadedUrl());

        // Built with NO_HISTORY, as the side menu sends it, and it loads the same terms URL.
        Intent fromMenu = new Intent(RuntimeEnvironment.getApplication(), AboutUSActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        AboutUSActivity about = Robolectric.buildActivity(AboutUSActivity.class, fromMenu).setup().get();
        assertEquals("About us", text(about, R.id.SL_titleText));
        assertEquals("http://taxi-app.example/terminos",
                shadowOf((WebView) about.findViewById(R.id.webview_content)).getLastLoadedUrl());
        // The header's back button finishes the screen.
        about.findViewById(R.id.back_btn).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void webViewActivityLoadsTheUrlItIsGiven() {
        // The url extra is the screen's only input, and it is loaded exactly as given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://promo.example/verano");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("https://promo.example/verano",
                shadowOf((WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl());
    }

    @Test
    public void genericActivityShowsTheTitleAndFullMessageWithOneButtonThatCloses() throws Exception {
        // This class has no @Before, so the one test that needs the server starts and resets it
        // itself.
        Backend.start();
        Backend.reset();
        SignedIn.ana();
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        final ListView list = (ListView) notifications.findViewById(R.id.listMessages);
        Screens.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The row of the server's welcome message, sent to all customers.
        View welcome = null;
        // Looks through the visible rows for the one titled Bienvenido; if several match, the last
        // one is kept.
        for (int k = 0; k < list.getChildCount(); k++) {
            if (text(list.getChildAt(k), R.id.tv_mess_title).equals("Bienvenido")) welcome = list.getChildAt(k);
        }
        welcome.findViewById(R.id.btn_action_new_order).performClick();
        // The row's action button opens GenericActivity with the notification's title and its
        // whole message.
        GenericActivity generic = Screens.next(notifications, GenericActivity.class);
        assertEquals("Bienvenido", text(generic, R.id.tv_popup_title));
        assertEquals("Reserva tu taxi en segundos.", text(generic, R.id.tv_popup_mess_not_cancel));
        // Only one closing button is shown, and the two-button layout is hidden.
        assertEquals(View.GONE, generic.findViewById(R.id.twoButtonsLayout).getVisibility());
        assertEquals(View.VISIBLE, generic.findViewById(R.id.oneButtonYESLayout).getVisibility());
        generic.findViewById(R.id.oneButtonYESLayout).performClick();
        assertTrue(generic.isFinishing());
    }

    @Test
    public void genericPopupShowsItsTextsAndOnlyItsYesButtonAnswersYes() {
        // Each button is tried on a fresh popup built from the same intent, because any tap
        // finishes the popup.
        for (int button : new int[] {R.id.btn_yes, R.id.btn_no, R.id.closeLayout}) {
            // As LoginActivity asks an unknown user whether to register.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenericPopup.class)
                    .putExtra(GenericPopup.BTN_YES, true).putExtra(GenericPopup.BTN_NO, true)
                    .putExtra(GenericPopup.BTN_YES_TEXT, "Register").putExtra(GenericPopup.TITLE, "New user")
                    .putExtra(GenericPopup.MESS, "No account exists for luis@mail.example.")
                    .putExtra(GenericPopup.IS_CANCEL, true).putExtra(GenericPopup.IMG, R.drawable.iv_popup_received);
            GenericPopup popup = Robolectric.buildActivity(GenericPopup.class, intent).setup().get();
            assertEquals("New user", text(popup, R.id.tv_popup_title));
            assertEquals("No account exists for luis@mail.example.", text(popup, R.id.tv_popup_mess));
            assertEquals(View.GONE, popup.findViewById(R.id.messNotCancelLayout).getVisibility());
            assertEquals(View.VISIBLE, popup.findViewById(R.id.twoButtonsLayout).getVisibility());
            popup.findViewById(button).performClick();
            assertTrue(popup.isFinishing());
            // Only btn_yes finishes with result code 1. Both the no button and the close area give
            // RESULT_CANCELED.
            assertEquals(button == R.id.btn_yes ? 1 : Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        }
    }

    private static String text(Activity screen, int id) {
        // Searches from the decor view so that views anywhere in the window are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Overload for a list row or any other view subtree.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
