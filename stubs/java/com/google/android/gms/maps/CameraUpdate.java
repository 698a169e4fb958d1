// Stand-in for Google Play services maps v2 CameraUpdate (com.google.android.gms.maps), which no
// registry serves: a camera move, applied by GoogleMap.moveCamera/animateCamera to the current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** A whole new camera, or null when only the target changes. */
	private final CameraPosition position;
	private final LatLng target;

	CameraUpdate(CameraPosition position, LatLng target) {
		this.position = position;
		this.target = target;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
	}
}
