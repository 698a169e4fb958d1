// Stand-in for Google Play services maps v2 CameraUpdateFactory (com.google.android.gms.maps),
// which no registry serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Moves to the given camera. */
	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null);
	}

	/** Centres on the point, keeping zoom, tilt and bearing. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(null, latLng);
	}
}
