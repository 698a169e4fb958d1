/*
 * Wraps sending an Apache HttpUriRequest behind one execute call whose result type is HttpEntity.
 */
package pe.alvavex.samples;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpConnection {
    public HttpEntity execute(HttpUriRequest httpUriRequest) {
        return null;
    }
}
