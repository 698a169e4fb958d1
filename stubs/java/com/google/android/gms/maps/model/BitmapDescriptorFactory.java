// Stand-in for Google Play services maps v2 BitmapDescriptorFactory
// (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
