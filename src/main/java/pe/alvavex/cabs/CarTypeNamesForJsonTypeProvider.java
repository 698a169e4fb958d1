/*
 * Resolves a cab type name as it appears in the JSON to a string resource id, using a static table
 * of the five known types built once at class load.
 */
package pe.alvavex.cabs;

import java.util.HashMap;
import java.util.Map;

import pe.alvavex.R;

public class CarTypeNamesForJsonTypeProvider {
	private static Map<String,Integer> strings = new HashMap<String,Integer>();
	static {
		strings.put("economy", R.string.cab_type_economy);
		strings.put("economy_plus", R.string.cab_type_economy_plus);
		strings.put("regular", R.string.cab_type_regular);
		strings.put("regular_plus", R.string.cab_type_regular_plus);
		strings.put("premium", R.string.cab_type_premium);
	}
	/**
	 * The result is an R.string id; an unknown type throws NullPointerException when the missing
	 * value is unboxed.
	 */
	public int getStringDrawableResIdForType(String cabType){
		return strings.get(cabType);
	}
}
