/*
 * Supplies the HttpClient that HttpClientWrapper fetches afresh for each request.
 */
package pe.alvavex.http;

import org.apache.http.client.HttpClient;

public interface HttpClientProvider {
	HttpClient getClient();
}
