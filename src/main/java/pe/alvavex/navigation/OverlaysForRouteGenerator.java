package pe.alvavex.navigation;

/**
 * Holds how a route leg is drawn on the map.
 */
public class OverlaysForRouteGenerator {

	/**
	 * Colour and line width of one route leg.
	 */
	public static class DirectionsOverlayProperties {
		/**
		 * Both fields stay 0 until set; a colour int of 0 is fully transparent.
		 */
		private int color;
		private int strokeWidth;

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getStrokeWidth() {
			return strokeWidth;
		}

		public void setStrokeWidth(int strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
	}

}
