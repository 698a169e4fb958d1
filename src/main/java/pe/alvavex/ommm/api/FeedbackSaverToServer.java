/*
 * Sends customer feedback and callback requests to the server and turns each reply into a Feedback
 * through the injected parser. Both methods follow the same path. They build a flat JSON object,
 * post it with the shared HttpHandler, parse the reply text as a JSON object and hand it to
 * FeedbackJsonParser. A malformed reply surfaces as JSONException, and a failure raised by the
 * HTTP call propagates as IOException.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import pe.alvavex.entity.Feedback;
import pe.alvavex.http.HttpHandler;

/**
 * Guice keeps one instance per injector, so every caller shares the same injected handler and
 * parser.
 */
@Singleton
public class FeedbackSaverToServer {
	@Inject
	private HttpHandler httpHandler;
	@Inject
	private FeedbackJsonParser feedJsonParser;



	public Feedback saveToServer (float rating, String important, String additional) throws IOException, JSONException {

		// The rating is sent as a JSON string, not a number; for example 4.5f becomes "4.5".
		JSONStringer json = new JSONStringer().object().key("rating").value(Float.toString(rating)).key("important_factor").value(important).key("additional_info").value(additional).endObject();
		String jsonToSend = json.toString();
		Log.i("FEED", jsonToSend);

		String resultFromWebservice = httpHandler.executePost("https://api.service.example/customers/feedback", jsonToSend);
		Log.i("FEED", resultFromWebservice);

		// The reply must be a single JSON object; a JSON array or plain text throws JSONException
		// here.
		JSONObject jsonArray = new JSONObject(resultFromWebservice);
		Feedback updatedUser = feedJsonParser.parse(jsonArray);

		return updatedUser;
	}

	public Feedback updateToServer (String id, String phone) throws IOException, JSONException {

		JSONStringer json = new JSONStringer().object().key("id").value(id).key("phone_no").value(phone).endObject();
		String jsonToSend = json.toString();

		String resultFromWebservice = httpHandler.executePost("https://api.service.example/customers/feedback_call_back", jsonToSend);
		Log.i("FEED", resultFromWebservice);
		JSONObject jsonArray = new JSONObject(resultFromWebservice);
		Feedback updatedUser = feedJsonParser.parse(jsonArray);

		return updatedUser;
	}





}
