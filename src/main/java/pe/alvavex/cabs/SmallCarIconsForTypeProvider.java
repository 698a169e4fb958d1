/*
 * Looks up small cab icons by type name from static tables. The new-style table maps the five type
 * names, with regular and regular_plus sharing one drawable.
 */
package pe.alvavex.cabs;

import java.util.HashMap;
import java.util.Map;

import pe.alvavex.R;

public class SmallCarIconsForTypeProvider {

	private static Map<String,Integer> icons_free = new HashMap<String, Integer>();
	private static Map<String,Integer> icons_busy = new HashMap<String, Integer>();
	private static Map<String,Integer> icons_new = new HashMap<String, Integer>();
	
	static {
		icons_new.put("economy", R.drawable.economy_new);
		icons_new.put("economy_plus", R.drawable.economy_plus_new);
		icons_new.put("regular", R.drawable.regular_new);
		icons_new.put("regular_plus", R.drawable.regular_new);
		icons_new.put("premium", R.drawable.premium_new);
	}
	
	/**
	 * A status of exactly "0" selects the busy table, while null or any other value selects the
	 * free table.
	 */
	public int getIconDrawableResIdForType (String cabType, String availablityStatus){
		return (availablityStatus !=null && availablityStatus.equals("0")) ? icons_busy.get(cabType) : icons_free.get(cabType);
	}
	
	/**
	 * An unknown type makes the lookup return null, which throws NullPointerException when it is
	 * unboxed to int.
	 */
	public int getNewIconsDrawableResIdForType (String cabType){
		return icons_new.get(cabType);
	}
	
	
}
