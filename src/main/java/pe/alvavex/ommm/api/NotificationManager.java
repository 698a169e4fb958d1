/*
 * Fetches every notification for the current user as a JSON array and maps each element to a
 * Notification. HttpHandler is injected, but both parsers are created directly, one pair per
 * manager instance.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pe.alvavex.entity.Notification;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.entity.json.NotificationJsonParser;
import pe.alvavex.http.HttpHandler;

public class NotificationManager {
	@Inject
	private HttpHandler httpHandler;
	
	private NotificationJsonParser notificationJsonParser = new NotificationJsonParser();
	private JsonArrayParser<Notification> jsonArrayParser = new JsonArrayParser<Notification>();
	

	/**
	 * Obtiene todas las notificaciones para el usuario
	 * @return notificaciones del usuario
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Notification> getAllMessage() throws IOException, JSONException {
		// This empty list is always replaced by the parsed result below.
		List<Notification> notifications = new ArrayList<Notification>();
		String messages = httpHandler.getStringEntityFromWebservice("https://api.service.example/notifications/get_all_messages");
		// The reply must be a JSON array; a JSON object reply throws JSONException here.
		notifications = jsonArrayParser.getParsedArray(new JSONArray(messages), notificationJsonParser);
		return notifications;
	}

}
