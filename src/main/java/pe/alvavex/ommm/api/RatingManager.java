/*
 * Sends a ride rating for an order. The driver score, car score and comment go into one JSON
 * object, which is sent with PUT to the order's rating path. The id is placed in the path as
 * given.
 */
package pe.alvavex.ommm.api;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pe.alvavex.http.HttpHandler;

public class RatingManager {

    @Inject
    private HttpHandler httpHandler;

    public void save(String id, float ratioDriver,float ratioCar,String comment) throws IOException, JSONException {
        // Convert the feedback into a json object
    	JSONObject data_json = new JSONObject();
    	data_json.put("customer_comment", comment);
    	data_json.put("driver_rating", ratioDriver);
    	data_json.put("car_rating",ratioCar);
    	
        System.out.println("RATING Ommm " + data_json.toString());
        // save to the web service
        httpHandler.executePut("https://api-dev.example/orders/" + id + "/rating",data_json.toString());
    }
}
