// Stand-in for Google Play services maps v2 Polyline (com.google.android.gms.maps.model), which no
// registry serves: a line kept by the stand-in GoogleMap until it is removed. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	private final List<Polyline> owner;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	/** Made by the stand-in GoogleMap, which passes the list it keeps its polylines in. */
	public Polyline(PolylineOptions options, List<Polyline> owner) {
		this.owner = owner;
		// Points are fixed here; Play services Polyline also has setPoints.
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		this.width = options.getWidth();
		this.color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public void remove() {
		owner.remove(this);
	}
}
