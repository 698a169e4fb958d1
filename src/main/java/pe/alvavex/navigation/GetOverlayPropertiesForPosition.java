/*
 * Gives each route leg its line style: the color alternates blue and red by leg index, and the
 * width is fixed at 6.
 */
package pe.alvavex.navigation;

import android.graphics.Color;

import pe.alvavex.navigation.OverlaysForRouteGenerator.DirectionsOverlayProperties;

public class GetOverlayPropertiesForPosition {
	private static final int[] COLORS = new int[] { Color.BLUE, Color.RED };
	private static final int DEFAULT_STROKE_WIDTH = 6;

	public DirectionsOverlayProperties getPropertiesForPosition(int position) {
		DirectionsOverlayProperties ret = new DirectionsOverlayProperties();
		// Position 0 is blue, 1 is red, 2 is blue again, and so on.
		ret.setColor(COLORS[position % 2]);
		ret.setStrokeWidth(DEFAULT_STROKE_WIDTH);
		return ret;
	}
}
