/*
 * Robolectric tests for the app feedback screen, run with a logged-in customer. The `send` helper
 * sets the rating, types the text, taps send and returns the popup it opened. The tests then check
 * the JSON the stub backend stored, the popup's title, and the intents its buttons start. A rating
 * of 4 leads to a "Thank you!" popup with Facebook and store links. A rating of 2 leads to a "We
 * are sorry" popup, then a phone screen whose number is sent, then a thanks screen.
 */
package pe.alvavex.ommm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pe.alvavex.ommm.R;
import pe.alvavex.ommm.Screens;

import stubs.backend.Backend;

/** App feedback: factor, rating and text to the server; good marks lead to Facebook and the store, bad ones to a call-back. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        // Logs a customer in through the helper of ReferDriverActivityTest before each test.
        ReferDriverActivityTest.logIn();
    }

    @Test
    public void goodRatingIsSentWithFactorAndTextAndLeadsToFacebookAndStore() {
        final FeedbackActivityNew feedback = Robolectric.buildActivity(FeedbackActivityNew.class).setup().get();
        feedback.findViewById(R.id.btn_send).performClick();
        // With no rating chosen, sending only shows this toast.
        assertEquals("Please choose a rating first.", ShadowToast.getTextOfLatestToast());

        feedback.findViewById(R.id.selectFactorBlockLayout).performClick();
        PopupChooseActivity choose = Screens.next(feedback, PopupChooseActivity.class);
        ListView factors = (ListView) choose.findViewById(R.id.itemsList);
        // Clicks the factor at position 1, "Multiple fare options".
        factors.performItemClick(factors.getChildAt(1), 1, 1);
        // Robolectric does not pass a finished screen's result to its caller by itself, so the
        // chooser's result code and intent are handed back by hand.
        shadowOf(feedback).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("Multiple fare options", ((TextView) feedback.findViewById(R.id.tv_select_factor)).getText().toString());

        PopupFeedbackActivity popup = send(feedback, 4f, "Muy buena app");
        List<String> saved = Backend.feedbacks();
        assertEquals(1, saved.size());
        // The rating float 4f is stored as the string "4.0", followed by the chosen factor and the
        // typed text, in that order.
        assertTrue(saved.get(0), saved.get(0).contains("\"rating\":\"4.0\",\"important_factor\":\"Multiple fare options\",\"additional_info\":\"Muy buena app\""));
        // Sending resets the factor label. The second feedback therefore goes out with an empty
        // `important_factor`.
        assertEquals("Select a reason", ((TextView) feedback.findViewById(R.id.tv_select_factor)).getText().toString());
        // A second feedback without a reason chosen is sent with none.
        send(feedback, 3f, "Bien");
        assertTrue(Backend.feedbacks().get(1), Backend.feedbacks().get(1).contains("\"rating\":\"3.0\",\"important_factor\":\"\""));

        assertEquals("Thank you!", ((TextView) popup.findViewById(R.id.tv_popup_title)).getText().toString());
        // The left button of the thanks popup starts two screens.
        popup.findViewById(R.id.btn_left).performClick();
        // Robolectric hands the started intents back latest first.
        assertView("https://www.facebook.com/ExamplePage", shadowOf(popup).getNextStartedActivity());
        assertEquals(DestinationActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        // A second popup is built from the same intent so the right button can be tested on its
        // own. It opens the store page and finishes the popup.
        PopupFeedbackActivity again = Robolectric.buildActivity(PopupFeedbackActivity.class, popup.getIntent()).setup().get();
        again.findViewById(R.id.btn_right).performClick();
        assertView("market://details?id=pe.alvavex.ommm", shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void lowRatingAsksForAPhoneThatIsSentAsACallBackRequest() {
        FeedbackActivityNew feedback = Robolectric.buildActivity(FeedbackActivityNew.class).setup().get();
        PopupFeedbackActivity popup = send(feedback, 2f, "El taxi tardó");
        assertEquals("We are sorry", ((TextView) popup.findViewById(R.id.tv_popup_title)).getText().toString());

        // On the low-rating popup, `btn_one` opens the phone screen.
        popup.findViewById(R.id.btn_one).performClick();
        final PopupPhoneFeedbackActivity phone = Screens.next(popup, PopupPhoneFeedbackActivity.class);
        ReferDriverActivityTest.type(phone, R.id.et_enter_phone, "912345678");
        phone.findViewById(R.id.btn_ok_call).performClick();

        PopupThanksFeedbackActivity thanks = Screens.next(phone, PopupThanksFeedbackActivity.class);
        assertTrue(Backend.feedbacks().get(0), Backend.feedbacks().get(0).contains("\"rating\":\"2.0\"")
                && Backend.feedbacks().get(0).endsWith("\"phone\":\"912345678\"}"));
        assertEquals("Thank you", ((TextView) thanks.findViewById(R.id.tv_popup_title)).getText().toString());
        thanks.findViewById(R.id.btn_one).performClick();
        // Closing the thanks screen returns to the map.
        assertEquals(DestinationActivity.class.getName(), shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rates, types the text, sends, and follows to the popup the answer opens. */
    private static PopupFeedbackActivity send(Activity feedback, float rating, String text) {
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(rating);
        // `type` sets the EditText's text directly, without key events.
        ReferDriverActivityTest.type(feedback, R.id.et_enter_improvment, text);
        feedback.findViewById(R.id.btn_send).performClick();
        // Which popup opens depends on the server's answer, so the title is checked by each test.
        return Screens.next(feedback, PopupFeedbackActivity.class);
    }

    private static void assertView(String url, Intent intent) {
        // Only the action and the exact data string are compared. A different URL form fails the
        // check.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
