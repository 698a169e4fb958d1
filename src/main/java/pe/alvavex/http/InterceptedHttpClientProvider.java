/*
 * Builds a new DefaultHttpClient on every getClient call. When an interceptor was injected, it is
 * added so that it sees each request sent through that client.
 */
package pe.alvavex.http;

import com.google.inject.Inject;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class InterceptedHttpClientProvider implements HttpClientProvider {
 
    private HttpRequestInterceptor interceptor;
   
    @Inject
    public InterceptedHttpClientProvider(HttpRequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }
    
    @Override
    public HttpClient getClient() {
    	DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        // A null interceptor yields a plain client with no extra request processing.
        if (interceptor != null){
        	defaultHttpClient.addRequestInterceptor(interceptor);
        }
        return defaultHttpClient;
    }
    
}
