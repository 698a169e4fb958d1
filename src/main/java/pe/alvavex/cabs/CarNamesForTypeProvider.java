/*
 * Maps each of the five cab type names to the string resource holding its display name, using a
 * static table filled when the class loads.
 */
package pe.alvavex.cabs;

import java.util.HashMap;

import pe.alvavex.R;

public class CarNamesForTypeProvider {

	private static HashMap<String, Integer> names = new HashMap<String, Integer>();
	static {
		names.put("economy", R.string.car_names_economy);
		names.put("economy_plus", R.string.car_names_economy_plus);
		names.put("regular", R.string.car_names_regular);
		names.put("regular_plus", R.string.car_names_regular_plus);
		names.put("premium", R.string.car_names_premium);
	}

	/**
	 * An unknown or null type makes the lookup return null, and unboxing that null to int throws
	 * NullPointerException.
	 */
	public int get(String type) {
		return names.get(type);
	}

}
