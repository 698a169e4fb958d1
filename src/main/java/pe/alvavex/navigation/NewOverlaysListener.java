package pe.alvavex.navigation;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Receives the lines of a newly computed route, one per leg.
 */
public interface NewOverlaysListener {
	/**
	 * Entries are PolylineOptions, so nothing appears on the map until a listener adds them to
	 * one.
	 */
	public void onNewOverlays(List<PolylineOptions> overlays);
}
