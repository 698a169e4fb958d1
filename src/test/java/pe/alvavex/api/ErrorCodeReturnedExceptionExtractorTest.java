/*
 * Checks how ErrorCodeReturnedExceptionExtractor turns an HTTP error reply into an exception, both
 * for a JSON body from the server and for a body that is not JSON.
 */
package pe.alvavex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorCodeReturnedExceptionExtractorTest {

    @Test
    public void errorReplyGivesStatusCodeAndMessage() throws Exception {
        BasicHttpResponse unknownUser = new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "Unauthorized");
        // A JSON body with both error fields, so the test expects the status, code and message to
        // be copied as they are.
        unknownUser.setEntity(new StringEntity("{\"error_code\":1408,\"error_message\":\"Usuario no registrado\"}", "UTF-8"));
        ErrorCodeReturnedException ex = new ErrorCodeReturnedExceptionExtractor().parse(unknownUser);
        assertEquals(401, ex.getHttpStatusCode());
        assertEquals(1408, ex.getErrorCode());
        assertEquals("Usuario no registrado", ex.getServerMessage());

        BasicHttpResponse gatewayPage = new BasicHttpResponse(HttpVersion.HTTP_1_1, 502, "Bad Gateway");
        gatewayPage.setEntity(new StringEntity("<html><body>Bad Gateway</body></html>", "UTF-8"));
        // An HTML gateway page: the status is still kept, while the error code falls to -1 and the
        // message stays null.
        ErrorCodeReturnedException unrecognised = new ErrorCodeReturnedExceptionExtractor().parse(gatewayPage);
        assertEquals(502, unrecognised.getHttpStatusCode());
        assertEquals(-1, unrecognised.getErrorCode());
        assertNull(unrecognised.getServerMessage());
    }

}
