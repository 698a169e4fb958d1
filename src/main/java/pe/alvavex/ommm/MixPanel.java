package pe.alvavex.ommm;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics project token and the events sent when a customer logs in, registers or updates
 * the profile: the customer becomes the identified user, the profile fields are set on the people
 * record and the event is tracked.
 */
public class MixPanel {

	private static final String TOKEN = "YOUR_MIXPANEL_TOKEN";

	public static String getToken() {
		return TOKEN;
	}

	public static void login(Context context, String distinctId, String email, String name, String phone) {
		identifyAndTrack(context, "Login", distinctId, email, name, phone);
	}

	public static void register(Context context, String distinctId, String email, String name, String phone) {
		identifyAndTrack(context, "Register", distinctId, email, name, phone);
	}

	public static void profileUpdate(Context context, String distinctId, String email, String name, String phone) {
		identifyAndTrack(context, "Profile Update", distinctId, email, name, phone);
	}

	private static void identifyAndTrack(Context context, String event, String distinctId, String email, String name, String phone) {
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, getToken());
		// Without an instance the whole event is skipped.
		if (mixpanel == null) {
			return;
		}
		mixpanel.identify(distinctId);
		// Both the event stream and the people record are tied to the same id before anything is
		// sent.
		mixpanel.getPeople().identify(distinctId);

		JSONObject people = new JSONObject();
		JSONObject props = new JSONObject();
		try {
			people.put("$email", email);
			people.put("$name", name);
			people.put("$phone", phone);
			// The phone's local time as Date.toString, sent on every call and not only at sign-up.
			props.put("created_at", Calendar.getInstance().getTime().toString());
			props.put("email", email);
		} catch (JSONException e) {
			Log.e("MixPanel: JSON Exception", e.getMessage());
		}
		mixpanel.getPeople().set(people);
		mixpanel.track(event, props);
		// Sends the queued data now instead of waiting for the library's own schedule.
		mixpanel.flush();
	}

}
