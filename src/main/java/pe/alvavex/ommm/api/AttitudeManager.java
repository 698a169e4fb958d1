/*
 * Uploads a batch of attitudes in one request. Each entry's order id, name, type and amount become
 * one object in an "attitudes" array. The server's reply is parsed only so that it can be logged.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;
import pe.alvavex.ommm.bean.Attitude;

public class AttitudeManager {

	@Inject
	private HttpHandler httpHandler;

	/**
	 * An empty list still posts {"attitudes":[]}. A reply that is not JSON throws JSONException
	 * after the post has already been made, and nothing from the reply is returned.
	 */
	public void save(List<Attitude> lista) throws IOException, JSONException {

		JSONObject json = new JSONObject();
		JSONArray arreglo = new JSONArray();

		for (Attitude att : lista) {
			JSONObject detalle = new JSONObject();
			detalle.put("order_id", att.getOrderId());
			detalle.put("name", att.getName());
			detalle.put("type", att.getType());
			detalle.put("amount", att.getAmount());

			arreglo.put(detalle);
		}
		json.put("attitudes", arreglo);
		System.out.println("ATTITUDE Acme " + json.toString());
		String jsonWithId = httpHandler.executePost(
				"https://backend.example/attitude", json.toString());
		JSONObject objeto = new JSONObject(jsonWithId);

		Log.i(AttitudeManager.class.getName(), objeto.toString());

	}

}
