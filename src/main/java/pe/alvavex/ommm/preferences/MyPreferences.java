/*
 * Stores the load-properties settings as one JSON string in a private preferences file and turns
 * it back into a LoadProperties object. The injected setter is what opens the preferences file, so
 * every other method depends on injection having run first. Parsing failures are swallowed, and
 * the caller gets a new LoadProperties instead.
 */
package pe.alvavex.ommm.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.json.JSONObject;

import pe.alvavex.entity.LoadProperties;
import pe.alvavex.entity.json.LoadPropertiesJsonParser;

@Singleton
public class MyPreferences {
	private static final String NAME = "MyPreferences";
	private static final String LOAD_PROPERTIES_JSON = "load_properties_json";
	@Inject private Context context;
	private SharedPreferences preferences;
	LoadPropertiesJsonParser jsonParser = new LoadPropertiesJsonParser();
	
	/**
	 * Method injection runs after construction, so preferences is null until this call.
	 */
	@Inject
	protected void setSharedPreferences(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
	
	public void setLoadPropertiesJson(String loadPropertiesJson) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(LOAD_PROPERTIES_JSON, loadPropertiesJson);
		editor.commit();
	}
	
	public String getLoadPropertiesJson() {
		return preferences.getString(LOAD_PROPERTIES_JSON, "");
	}
	
	public LoadProperties getLoadProperties() {
		LoadProperties load = new LoadProperties();
		try {
			// When nothing is stored, the string is empty and the JSONObject constructor throws,
			// so the caller gets the default-constructed LoadProperties.
			JSONObject jsonObj = new JSONObject(getLoadPropertiesJson());
			load = jsonParser.parse(jsonObj);
		} catch(Exception e) { }
		return load;
	}
	
	public LoadProperties getLoadProperties(JSONObject jsonObj) {
		LoadProperties load = new LoadProperties();
		try {
			load = jsonParser.parse(jsonObj);
		} catch(Exception e) { }
		return load;
	}
	
	public LoadProperties getDefault() {
		return LoadProperties.getDefault();
	}
	
	public void clear() {
		preferences.edit().remove(LOAD_PROPERTIES_JSON).commit();
	}

}
