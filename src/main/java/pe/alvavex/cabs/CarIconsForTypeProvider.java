/*
 * Maps cab type names and numeric image ids to drawable resources and colors for map markers and
 * car pictures. All tables are static and filled once in the static initializer when the class
 * loads, so every instance reads the same data. The string-keyed tables cover the five names
 * economy, economy_plus, regular, regular_plus and premium, and the integer-keyed tables cover
 * image ids 1 to 15. Each getter unboxes the Integer from its map, so a key missing from that
 * table makes it throw NullPointerException instead of returning a default.
 */
package pe.alvavex.cabs;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import pe.alvavex.R;

public class CarIconsForTypeProvider {

	/**
	 * Marker icons for an available cab, keyed by type name; iconsOff holds the matching
	 * unavailable variants under the same keys.
	 */
	private static Map<String, Integer> icons = new HashMap<String, Integer>();
	private static Map<String, Integer> iconsOff = new HashMap<String, Integer>();
	private static Map<String, Integer> bigImages = new HashMap<String, Integer>();
    /**
     * Tables keyed by image id, holding large car pictures, small car pictures, type icons and
     * small type icons.
     */
    private static Map<Integer, Integer> bigImagesDynamic = new HashMap<Integer, Integer>();
    private static Map<Integer, Integer> smallImagesDynamic = new HashMap<Integer, Integer>();
    private static Map<Integer, Integer> iconsDynamic = new HashMap<Integer,Integer>();
    private static Map<Integer, Integer> smallIconsDynamic = new HashMap<Integer, Integer>();

	/**
	 * Colors per type name, stored as packed ARGB ints that Color.rgb builds with full opacity.
	 */
	private static Map<String, Integer> colors = new HashMap<String, Integer>();
	static {
		icons.put("economy", R.drawable.map_cab_type_1);
		icons.put("economy_plus", R.drawable.map_cab_type_2);
		icons.put("regular", R.drawable.map_cab_type_3);
		icons.put("regular_plus", R.drawable.map_cab_type_4);
		// regular_plus and premium share one icon, and they also share one entry in iconsOff and
		// in colors.
		icons.put("premium", R.drawable.map_cab_type_4);

		iconsOff.put("economy", R.drawable.map_cab_type_1_off);
		iconsOff.put("economy_plus", R.drawable.map_cab_type_2_off);
		iconsOff.put("regular", R.drawable.map_cab_type_3_off);
		iconsOff.put("regular_plus", R.drawable.map_cab_type_4_off);
		iconsOff.put("premium", R.drawable.map_cab_type_4_off);

		colors.put("economy", Color.rgb(109, 199, 126));
		colors.put("economy_plus", Color.rgb(72, 112, 209));
		colors.put("regular", Color.rgb(233, 60, 149));
		colors.put("regular_plus", Color.rgb(244, 90, 81));
		colors.put("premium", Color.rgb(244, 90, 81));

		bigImages.put("economy", R.drawable.car1);
		bigImages.put("economy_plus", R.drawable.car6);
		bigImages.put("regular", R.drawable.car4);
		bigImages.put("regular_plus", R.drawable.car4);
		bigImages.put("premium", R.drawable.car2);

        // Ids 1 to 6 reuse car pictures from the type-name table, and ids 3 and 4 share one
        // picture.
        bigImagesDynamic.put(1, R.drawable.car1);
        bigImagesDynamic.put(2, R.drawable.car3);
        bigImagesDynamic.put(3, R.drawable.car4);
        bigImagesDynamic.put(4, R.drawable.car4);
        bigImagesDynamic.put(5, R.drawable.car2);
        bigImagesDynamic.put(6, R.drawable.car6);

        bigImagesDynamic.put(7, R.drawable.mal_budget_3_big);
        bigImagesDynamic.put(8, R.drawable.mal_budget_4_big);
        bigImagesDynamic.put(9, R.drawable.mal_exec_4_big);
        bigImagesDynamic.put(10, R.drawable.mal_exec_5_big);
        bigImagesDynamic.put(11, R.drawable.mal_exec_6_big);
        bigImagesDynamic.put(12, R.drawable.cool_cabs_big);
        bigImagesDynamic.put(13, R.drawable.taurus_big);
        bigImagesDynamic.put(14, R.drawable.bmw_big);
        bigImagesDynamic.put(15, R.drawable.prado_big);

        smallImagesDynamic.put(1, R.drawable.car_economy);
        smallImagesDynamic.put(2, R.drawable.car_eeco);
        smallImagesDynamic.put(3, R.drawable.car_regular);
        smallImagesDynamic.put(4, R.drawable.car_regular);
        smallImagesDynamic.put(5, R.drawable.car_premium);
        smallImagesDynamic.put(6, R.drawable.car6_small);

        smallImagesDynamic.put(7, R.drawable.mal_budget_3_small);
        smallImagesDynamic.put(8, R.drawable.mal_budget_4_small);
        smallImagesDynamic.put(9, R.drawable.mal_exec_4_small);
        smallImagesDynamic.put(10, R.drawable.mal_exec_5_small);
        smallImagesDynamic.put(11, R.drawable.mal_exec_6_small);
        smallImagesDynamic.put(12, R.drawable.cool_cabs_small);
        smallImagesDynamic.put(13, R.drawable.taurus_small);
        smallImagesDynamic.put(14, R.drawable.bmw_small);
        smallImagesDynamic.put(15, R.drawable.prado_small);

        // Each id maps to one of four type icons, so several ids share an icon; e.g. ids 1, 7 and
        // 12 all give car_type_icon_1.
        iconsDynamic.put(1, R.drawable.car_type_icon_1);
        iconsDynamic.put(2, R.drawable.car_type_icon_2);
        iconsDynamic.put(3, R.drawable.car_type_icon_3);
        iconsDynamic.put(4, R.drawable.car_type_icon_4);
        iconsDynamic.put(5, R.drawable.car_type_icon_4);
        iconsDynamic.put(6, R.drawable.car_type_icon_2);

        iconsDynamic.put(7, R.drawable.car_type_icon_1);
        iconsDynamic.put(8, R.drawable.car_type_icon_2);
        iconsDynamic.put(9, R.drawable.car_type_icon_3);
        iconsDynamic.put(10, R.drawable.car_type_icon_3);
        iconsDynamic.put(11, R.drawable.car_type_icon_4);
        iconsDynamic.put(12, R.drawable.car_type_icon_1);
        iconsDynamic.put(13, R.drawable.car_type_icon_2);
        iconsDynamic.put(14, R.drawable.car_type_icon_3);
        iconsDynamic.put(15, R.drawable.car_type_icon_4);


        // Same id-to-icon pattern as iconsDynamic but with the small icon set; e.g. id 5 gives
        // car_type_icon_s_4, the same as id 4.
        smallIconsDynamic.put(1, R.drawable.car_type_icon_s_1);
        smallIconsDynamic.put(2, R.drawable.car_type_icon_s_2);
        smallIconsDynamic.put(3, R.drawable.car_type_icon_s_3);
        smallIconsDynamic.put(4, R.drawable.car_type_icon_s_4);
        smallIconsDynamic.put(5, R.drawable.car_type_icon_s_4);
        smallIconsDynamic.put(6, R.drawable.car_type_icon_s_2);
        smallIconsDynamic.put(7, R.drawable.car_type_icon_s_1);
        smallIconsDynamic.put(8, R.drawable.car_type_icon_s_2);
        smallIconsDynamic.put(9, R.drawable.car_type_icon_s_3);
        smallIconsDynamic.put(10, R.drawable.car_type_icon_s_3);
        smallIconsDynamic.put(11, R.drawable.car_type_icon_s_4);
        smallIconsDynamic.put(12, R.drawable.car_type_icon_s_1);
        smallIconsDynamic.put(13, R.drawable.car_type_icon_s_2);
        smallIconsDynamic.put(14, R.drawable.car_type_icon_s_3);
        smallIconsDynamic.put(15, R.drawable.car_type_icon_s_4);

	}

	/**
	 * Only the exact status "1" picks the available icon. Any other string, such as "0", picks the
	 * off icon, and a null status throws NullPointerException.
	 */
	public int getIconDrawableResIdForTypeWithStatus(String cabType, String status) {
        return status.equals("1") ?
				icons.get(cabType) :
				iconsOff.get(cabType);
	}
	/**
	 * Type-name lookup with no status argument, so it always returns the available icon.
	 */
	public int getIconDrawableResIdForType(String cabType) {
		return icons.get(cabType);
	}
    /**
     * Overload chosen by argument type: an int id reads iconsDynamic, while a String reads the
     * type-name table.
     */
    public int getIconDrawableResIdForType(int cabType) {
        return iconsDynamic.get(cabType);//car_type_icon_#
    }
    /**
     * CabOverlaysProvider calls this for cabs whose image id is nonzero; ids outside 1 to 15 throw
     * when the missing entry is unboxed.
     */
    public int getSmallIconDrawableIdForType(int cabType){
        return smallIconsDynamic.get(cabType); //car_type_icon_s_#
    }
    public int getColorsForType(String cabType){
        return colors.get(cabType);
    }
    /**
     * The String overload reads the type-name picture table, and the Integer overload below reads
     * the id table instead.
     */
    public int getBigCarImagesResIdForType(String cabType) {
        return bigImages.get(cabType);
    }
    public int getBigCarImagesResIdForType(Integer car_image_id){
        return bigImagesDynamic.get(car_image_id);
    }
    /**
     * Small car picture for an image id, which is a different drawable from the small type icon
     * that getSmallIconDrawableIdForType returns.
     */
    public int getSmallCarImagesResIdForType(Integer car_image_id){
        return smallImagesDynamic.get(car_image_id);
    }

}
