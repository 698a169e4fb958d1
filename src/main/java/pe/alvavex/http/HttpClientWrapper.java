/*
 * Runs an HTTP request on a client taken from the provider. Any status outside the 2xx range
 * becomes an exception that the extractor builds from the response, so callers only receive
 * successful responses.
 */
package pe.alvavex.http;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import pe.alvavex.api.ErrorCodeReturnedExceptionExtractor;

public class HttpClientWrapper {
 
    private HttpClientProvider httpClientProvider;
	private ErrorCodeReturnedExceptionExtractor errorCodeReturnedExceptionExtractor;
   
    @Inject
    public HttpClientWrapper(HttpClientProvider httpClientProvider, ErrorCodeReturnedExceptionExtractor errorCodeReturnedExceptionExtractor) {
        this.httpClientProvider = httpClientProvider;
        this.errorCodeReturnedExceptionExtractor = errorCodeReturnedExceptionExtractor;
    }
    
    public HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException {
    	// A client is fetched on every call, so with InterceptedHttpClientProvider each request
    	// gets a new DefaultHttpClient.
    	HttpClient httpClient = httpClientProvider.getClient();
    	HttpResponse httpResponse = httpClient.execute(httpUriRequest);
    	int statusCode = httpResponse.getStatusLine().getStatusCode();
		// Only 200–299 passes: for example, 204 is returned, while 301 or 404 throws.
		if(statusCode < 200 || statusCode >= 300){
			Log.e(this.getClass().getName(), "Error code returned "+statusCode);
				throw errorCodeReturnedExceptionExtractor.parse(httpResponse);
		}
    	return httpResponse;
    }
    
}
