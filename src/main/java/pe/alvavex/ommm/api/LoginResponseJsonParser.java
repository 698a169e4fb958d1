/*
 * Maps a login reply onto a LoginResponse. Each known key is copied only when it is present, so a
 * missing key leaves that property as it was on the new response.
 */
package pe.alvavex.ommm.api;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseJsonParser {
	public static final String ID = "id";
	public static final String INFO = "info";
	public static final String TOKEN = "sso_token";
	public static final String SUCCESS = "success";
	public static final String PHONE = "phone";
	public static final String NAME = "name";
	public static final String EMAIL = "email";
    
	public LoginResponse parse(JSONObject json) throws JSONException {

		LoginResponse response = new LoginResponse();
		if (json.has(ID)) {
			response.setId(json.getString(ID));
		}
		if (json.has(INFO)) {
			response.setInfo(json.getString(INFO));
		}
		if (json.has(TOKEN)) {
			response.setToken(json.getString(TOKEN));
		}
		if (json.has(SUCCESS)) {
			response.setSuccess(json.getBoolean(SUCCESS));
		}
		// For name, email and phone, an explicit JSON null is stored as an empty string instead of
		// being read through getString.
		if (json.has(NAME)) {
	         response.setName(json.isNull("name") ? "" : json.getString("name"));
	    }
	    if (json.has(EMAIL)) {
	         response.setEmail(json.isNull("email") ? "" : json.getString("email"));
	    }
		if (json.has(PHONE)) {
			if(json.isNull("phone")){
		         response.setPhone("");
		    }else{
		    	 // replace removes every "+51" anywhere in the value, not only at the start; for
		    	 // example "+51987654321" becomes "987654321".
		    	 String phone = json.getString("phone").replace("+51", "");
		         response.setPhone(phone);
		    }
		}
		
		return response;
	}

}
