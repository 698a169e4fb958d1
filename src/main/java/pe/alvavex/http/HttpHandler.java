/*
 * Offers JSON-oriented helpers for GET, PUT, POST and DELETE on top of HttpClientWrapper. A body,
 * when given, is sent as UTF-8 text with an application/json content type. GET results come back
 * as strings or are parsed into org.json objects and arrays. The wrapper throws on non-2xx
 * statuses, so each helper only handles successful responses. It either reads the body into a
 * string or consumes it so the connection is released.
 */
package pe.alvavex.http;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler
{
    public static final String APPLICATION_JSON = "application/json";
    public static final String UTF_8 = "UTF-8";
    private HttpClientWrapper httpClientWrapper;

    /**
     * This is setter injection: the wrapper stays null until the injector calls it, so an
     * HttpHandler built with new fails on every request with a NullPointerException.
     */
    @Inject
    public void setHttpClientWrapper(HttpClientWrapper httpClientWrapper) {
        this.httpClientWrapper = httpClientWrapper;
    }

    public JSONObject getJSONFromWebservice(String uri) throws JSONException, IOException {
    	// Throws JSONException when the body is not a JSON object, for example when the top level
    	// is an array.
    	return new JSONObject(this.getStringEntityFromWebservice(uri));
    }

	public JSONArray getJSONArrayFromWebservice(String uri) throws JSONException, IOException {
		return new JSONArray(this.getStringEntityFromWebservice(uri));
	}
    
		
	public void executePut(String uri, String body) throws IOException {
		HttpPut httpPut = new HttpPut(uri);
		if(body!=null){
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			entity.setContentType(APPLICATION_JSON);
	    	httpPut.setEntity(entity);
		}
		HttpResponse httpResponse = httpClientWrapper.execute(httpPut);
		HttpEntity responseEntity = httpResponse.getEntity();
		// A response such as a 204 may carry no entity, so it is checked before consuming.
		if(responseEntity!=null){
			responseEntity.consumeContent();
		}
	}
	
	public String executePutResult(String uri, String body) throws IOException {
		HttpPut httpPut = new HttpPut(uri);
		if(body!=null){
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			entity.setContentType(APPLICATION_JSON);
			httpPut.setEntity(entity);
		}
		HttpResponse httpResponse = httpClientWrapper.execute(httpPut);
		// The body is read into a string first, because consumeContent then discards whatever
		// remains of the stream.
		String content = EntityUtils.toString(httpResponse.getEntity());
		httpResponse.getEntity().consumeContent();
		return content;
	}
	
	public String executePost(String uri, String body) throws IOException {
		HttpPost httpPost = new HttpPost(uri);
		if(body!=null){
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			entity.setContentType(APPLICATION_JSON);
	    	httpPost.setEntity(entity);
		}
    	HttpResponse httpResponse = httpClientWrapper.execute(httpPost);
		String content = EntityUtils.toString(httpResponse.getEntity());
		httpResponse.getEntity().consumeContent();
		return content;
	}
	
	/**
	 * A null body sends the DELETE with no entity.
	 */
	public String executeDelete(String uri, String body) throws IOException{
		// HttpDelete cannot hold an entity, so this anonymous entity-enclosing request reports the
		// DELETE method in order to carry a body.
		HttpEntityEnclosingRequestBase httpDelete = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return HttpDelete.METHOD_NAME;
			}
		};
		// The base class has no URI constructor, so the URI is set here, and URI.create throws
		// IllegalArgumentException on a malformed string.
		httpDelete.setURI(URI.create(uri));
		if(body!=null){
			StringEntity entity = new StringEntity(body, HTTP.UTF_8);
			entity.setContentType(APPLICATION_JSON);
			httpDelete.setEntity(entity);
		}
		HttpResponse httpResponse = httpClientWrapper.execute(httpDelete);
		String content = EntityUtils.toString(httpResponse.getEntity());
		httpResponse.getEntity().consumeContent();
		return content;
	}
	
	/**
	 * The response body is not read; it is consumed to release the connection.
	 */
	public void executeDelete(String uri) throws IOException{
		HttpDelete httpDelete = new HttpDelete(uri);
		HttpResponse httpResponse = httpClientWrapper.execute(httpDelete);
		HttpEntity responseEntity = httpResponse.getEntity();
		if(responseEntity!=null){
			responseEntity.consumeContent();
		}
	}
    
	public String getStringEntityFromWebservice(String uri) throws IOException {
		HttpGet request = new HttpGet(uri);
		request.setHeader("Content-Type", "application/json");
		HttpResponse response = httpClientWrapper.execute(request);
		final HttpEntity entity = response.getEntity();
        // The body is decoded with the charset the entity declares, or ISO-8859-1 when it declares
        // none.
        return EntityUtils.toString(entity);
	}
	
}
