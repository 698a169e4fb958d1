// Stand-in for Google Play services maps v2 PolylineOptions (com.google.android.gms.maps.model),
// which no registry serves: the points, width and colour of a line GoogleMap.addPolyline draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	/**
	 * Defaults to 0; Play services defaults to 10.
	 */
	private float width;
	private int color;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	List<LatLng> getPoints() {
		return points;
	}

	float getWidth() {
		return width;
	}

	int getColor() {
		return color;
	}
}
