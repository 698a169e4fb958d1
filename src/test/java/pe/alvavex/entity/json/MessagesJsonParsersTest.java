/*
 * Checks the message parsers: the inbox list in the order the inbox shows it, and the refer terms
 * as a list.
 */
package pe.alvavex.entity.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pe.alvavex.entity.Notification;

@RunWith(RobolectricTestRunner.class)
public class MessagesJsonParsersTest {

    @Test
    public void inboxReplySortsNewestFirstAsTheInboxShowsIt() throws Exception {
        // m3 has a null created_at and no action, url or order_id, and the test expects it to
        // parse and to end up last after the reverse.
        JSONArray reply = new JSONArray("["
                + "{\"id\":\"m1\",\"title\":\"Bienvenido\",\"message\":\"Hola\",\"action\":\"pe.alvavex.ommm.GENERIC\",\"created_at\":1700000000},"
                + "{\"id\":\"m2\",\"title\":\"Tu taxi llego\",\"message\":\"Placa ABC-123\",\"url\":\"https://example.com/o42\","
                + "\"action\":\"pe.alvavex.ommm.ARRIVED\",\"order_id\":\"o42\",\"created_at\":1700003600},"
                + "{\"id\":\"m3\",\"title\":\"Promo\",\"message\":\"10% menos\",\"created_at\":null}]");

        List<Notification> inbox = new JsonArrayParser<Notification>().getParsedArray(reply, new NotificationJsonParser());
        // Sorting by Notification's natural order and then reversing gives the order the test
        // expects, m2, m1, m3, with the later created_at first.
        Collections.sort(inbox);
        Collections.reverse(inbox);

        assertEquals("m2", inbox.get(0).getId());
        assertEquals("Tu taxi llego", inbox.get(0).getTitle());
        assertEquals("Placa ABC-123", inbox.get(0).getMessage());
        assertEquals("https://example.com/o42", inbox.get(0).getUrl());
        assertEquals("pe.alvavex.ommm.ARRIVED", inbox.get(0).getAction());
        assertEquals("o42", inbox.get(0).getOrderId());
        // created_at comes back as the long that was sent, 1700003600, with no scaling.
        assertEquals(1700003600L, inbox.get(0).getCreatedAt());
        assertEquals("m1", inbox.get(1).getId());
        assertEquals("m3", inbox.get(2).getId());
    }

    @Test
    public void referTermsKeepTheServersOrder() throws Exception {
        JSONObject reply = new JSONObject("{\"terms\":[\"El conductor debe ser nuevo\",\"Pago tras su primer mes\"]}");

        // Equality with Arrays.asList checks order as well as content, so the terms must keep the
        // array's order.
        assertEquals(Arrays.asList("El conductor debe ser nuevo", "Pago tras su primer mes"),
                new ReferTermsJsonParser().parse(reply).getTerms());
    }
}
