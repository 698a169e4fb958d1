// Stand-in for Google Play services maps v2 MarkerOptions (com.google.android.gms.maps.model),
// which no registry serves: what GoogleMap.addMarker makes a marker from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Package-private here; public in Play services.
	 */
	LatLng getPosition() {
		return position;
	}

	BitmapDescriptor getIcon() {
		return icon;
	}
}
