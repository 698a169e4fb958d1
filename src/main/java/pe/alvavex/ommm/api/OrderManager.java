/*
 * Wraps the order endpoints: fare quotes, order listing and lookup, cancellation and submission.
 * The two fare methods build the same request from a PreOrder, differ only in endpoint, and parse
 * the reply with the multi-city fare parser. The other methods fetch or post JSON through the
 * shared HttpHandler and map the replies with OrderJsonParser.
 */
package pe.alvavex.ommm.api;

import android.util.Log;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.entity.Order;
import pe.alvavex.entity.json.JsonArrayParser;
import pe.alvavex.entity.json.OrderJsonParser;
import pe.alvavex.entity.json.PlaceJsonParser;
import pe.alvavex.fare.ApproximatedFareInfo;
import pe.alvavex.fare.MultiCityFareInfoJsonParser;
import pe.alvavex.http.HttpHandler;

public class OrderManager {

	@Inject private HttpHandler httpHandler;
	@Inject private OrderJsonParser orderJsonParser;
	@Inject private JsonArrayParser<Order> ordersArrayParser;
	@Inject private MultiCityFareInfoJsonParser multiCityFareInfoJsonParser;

	/**
	 * Ejecuta la API request para obtener la tarifa aproximada
	 * @param approxOrder objeto para obtener cotizacion
	 * @return tarifa aproximada
	 * @throws IOException
	 * @throws JSONException
	 */
	public ApproximatedFareInfo getApproximatedOrderData(final PreOrder approxOrder)
			throws IOException, JSONException {
		JSONObject jsonObject = new JSONObject();

		// The body always holds order_type and start_location. "p2p" adds end_location when one is
		// set, and "hourly" adds package_type and days. For example, an hourly quote sends
		// order_type, start_location, package_type and days, and any other type sends only the
		// first two.
		jsonObject.put("order_type",
				approxOrder.getBookingType());
		PlaceJsonParser placeJsonParser = new PlaceJsonParser();
		jsonObject.put("start_location", placeJsonParser.asJson(approxOrder.getStartLocation()));
		if (approxOrder.getBookingType().equals("p2p") && approxOrder.getEndLocation() != null) {
			jsonObject.put("end_location", placeJsonParser.asJson(approxOrder.getEndLocation()));
		}
		if (approxOrder.getBookingType().equals("hourly")) {
			jsonObject.put("package_type", approxOrder.getPackageType());
			jsonObject.put("days", approxOrder.getDays());
		}
		Log.i(OrderManager.class.getName(), "request " + jsonObject.toString());
		String jsonString = httpHandler.executePost("https://api.service.example/services/fare", jsonObject.toString());
		Log.i(OrderManager.class.getName(), "result " + jsonString.toString());
		return multiCityFareInfoJsonParser.parse(new JSONObject(jsonString));
	}
	
	/**
	 * Ejecuta la API request para obtener las tarifas de todos los servicios
	 * @param approxOrder objeto para obtener cotizacion
	 * @return tarifa aproximada
	 * @throws IOException
	 * @throws JSONException
	 */
	public ApproximatedFareInfo getAllFares(final PreOrder approxOrder)
			throws IOException, JSONException {
		// The request body is built exactly as in getApproximatedOrderData; only the endpoint
		// differs.
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("order_type",
				approxOrder.getBookingType());
		PlaceJsonParser placeJsonParser = new PlaceJsonParser();
		jsonObject.put("start_location", placeJsonParser.asJson(approxOrder.getStartLocation()));
		if (approxOrder.getBookingType().equals("p2p") && approxOrder.getEndLocation() != null) {
			jsonObject.put("end_location", placeJsonParser.asJson(approxOrder.getEndLocation()));
		}
		if (approxOrder.getBookingType().equals("hourly")) {
			jsonObject.put("package_type", approxOrder.getPackageType());
			jsonObject.put("days", approxOrder.getDays());
		}
		Log.i(OrderManager.class.getName(), "request " + jsonObject.toString());
		String jsonString = httpHandler.executePost("https://api.service.example/services/multi_order_fare", jsonObject.toString());
		Log.i(OrderManager.class.getName(), "result " + jsonString.toString());
		return multiCityFareInfoJsonParser.parse(new JSONObject(jsonString));
	}


	public List<Order> getOrders() throws IOException, JSONException {
		JSONArray ordersJsonArray = httpHandler.getJSONArrayFromWebservice("https://api.service.example/customers/orders");
		Log.i(OrderManager.class.getName()," getOrders " + new Date().toString());
		// Each element of the array is mapped through orderJsonParser, keeping the order of the
		// server's list.
		return ordersArrayParser.getParsedArray(ordersJsonArray, orderJsonParser);
	}
	
	public Order getOrderById(String id) throws IOException, JSONException {
		// The id is joined into the path unchanged.
		JSONObject object = httpHandler.getJSONFromWebservice("https://api.service.example/orders/" + id);
		 System.out.println("ORDER GET ORDERBYID "+object.toString());
		
		Order order= orderJsonParser.parse(object);
		return order;
	}
	

	/**
	 * The return value of executePut is not read, so the method reports nothing beyond exceptions
	 * thrown by executePut.
	 */
	public void cancelOrder(final String orderId) throws IOException {
		httpHandler.executePut("https://api.service.example/customers/orders/" + orderId + "/cancel", null);
	}

	public String submitNewOrder(final Order order) throws IOException, JSONException {
		// This local parser shadows the injected field and is used only to serialise the order.
		OrderJsonParser orderJsonParser = new OrderJsonParser();
		JSONObject json = new JSONObject();
		// The serialised order is wrapped under an "order" key.
		json.put("order", orderJsonParser.asJson(order));
		System.out.println("JSON orders/multi_city_save " + json.toString());
		System.out.println("https://api.service.example/orders/multi_city_save " + json.toString());
		String jsonWithId = httpHandler.executePost("https://api.service.example/orders/multi_city_save", json.toString());
		System.out.println("JSON orders/multi_city_save RETURN "  + jsonWithId);
		// Only the new order's id is returned; a reply without "id" throws JSONException.
		return new JSONObject(jsonWithId).getString("id");
	}


}
