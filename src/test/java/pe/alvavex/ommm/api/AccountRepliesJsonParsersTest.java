/*
 * Feeds fixed JSON replies to the account parsers and checks the objects they return, including
 * how JSON nulls, missing keys and phone numbers with a +51 prefix are treated.
 */
package pe.alvavex.ommm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.entity.Feedback;

/**
 * Robolectric supplies Android's working org.json classes, which the plain android.jar of unit
 * tests only stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRepliesJsonParsersTest {

    @Test
    public void signInRegistrationAndSignOutReplies() throws Exception {
        LoginResponse login = new LoginResponseJsonParser().parse(new JSONObject("{\"id\":\"c1\",\"info\":\"Logged in\","
                + "\"sso_token\":\"tok-1\",\"success\":true,\"name\":\"Ana Torres\",\"email\":\"ana@example.com\",\"phone\":\"+51987654321\"}"));
        assertEquals("c1", login.getId());
        assertEquals("tok-1", login.getToken());
        assertTrue(login.isSuccess());
        assertEquals("Ana Torres", login.getName());
        assertEquals("ana@example.com", login.getEmail());
        // The parser drops the leading +51, so the twelve-character "+51987654321" comes back as
        // the nine digits "987654321".
        assertEquals("987654321", login.getPhone());

        RegistrationResponse registered = new RegistrationResponseJsonParser().parse(new JSONObject("{\"id\":\"c9\",\"sso_token\":\"tok-9\"}"));
        assertEquals("c9", registered.getId());
        assertEquals("tok-9", registered.getToken());
        // A reply with no sso_token gives an empty string rather than null.
        assertEquals("", new RegistrationResponseJsonParser().parse(new JSONObject("{}")).getToken());

        LogoutResponse logout = new LogoutResponseJsonParser().parse(new JSONObject("{\"info\":\"Logged out\",\"success\":true}"));
        assertEquals("Logged out", logout.getInfo());
        assertTrue(logout.isSuccess());
    }

    @Test
    public void accountAndFeedbackReplies() throws Exception {
        AccountResponse account = new AccountResponseJsonParser().parse(new JSONObject("{\"id\":\"c1\",\"email\":\"ana@example.com\","
                + "\"name\":null,\"phone\":\"+51987654321\",\"current_balance\":\"15.50\"}"));
        assertEquals("c1", account.getId());
        assertEquals("ana@example.com", account.getEmail());
        // A JSON null for name becomes "", not null or the text "null".
        assertEquals("", account.getName());
        assertEquals("987654321", account.getPhone());
        // The balance keeps the string exactly as sent, both decimals included.
        assertEquals("15.50", account.getCurrentBalance());

        // The feedback id is read from the "_id" key, not "id".
        Feedback feedback = new FeedbackJsonParser().parse(new JSONObject("{\"_id\":\"f1\",\"phone\":\"987654321\"}"));
        assertEquals("f1", feedback.getId());
        assertEquals("987654321", feedback.getPhone());
    }
}
