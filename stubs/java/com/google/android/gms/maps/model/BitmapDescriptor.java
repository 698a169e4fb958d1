// Stand-in for Google Play services maps v2 BitmapDescriptor (com.google.android.gms.maps.model),
// which no registry serves: names the image a marker is drawn with (here a drawable resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource the icon was made from (for tests). */
	public int getResourceId() {
		return resourceId;
	}
}
