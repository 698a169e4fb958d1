/*
 * Reads a feedback record's id from the "_id" key and its phone from "phone". Both keys are
 * required, so a missing one throws JSONException.
 */
package pe.alvavex.ommm.api;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Feedback;
import pe.alvavex.entity.json.JsonParser;

public class FeedbackJsonParser implements JsonParser<Feedback> {

	public static final String ID = "_id";
	public static final String PHONE = "phone";


	@Override
	public Feedback parse(JSONObject object) throws JSONException {
		Feedback feed = new Feedback();
		feed.setId(object.getString(ID));
		feed.setPhone(object.getString(PHONE));
		return feed;
	}

}
