// Stand-in for Google Play services maps v2 Marker (com.google.android.gms.maps.model), which no
// registry serves: a marker kept by the stand-in GoogleMap until it is removed. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> owner;
	private LatLng position;
	private final BitmapDescriptor icon;
	private boolean visible = true;

	/** Made by the stand-in GoogleMap, which passes the list it keeps its markers in. */
	public Marker(MarkerOptions options, List<Marker> owner) {
		this.owner = owner;
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void remove() {
		owner.remove(this);
	}
}
