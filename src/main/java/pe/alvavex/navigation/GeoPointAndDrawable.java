/*
 * Pairs a map coordinate with the image that marks it, plus a resource id for the same image. The
 * controller builds marker icons from the id. Equality and hashing use only the drawable and the
 * coordinate, so two instances that differ only in id compare equal.
 */
package pe.alvavex.navigation;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

public class GeoPointAndDrawable {
	private Drawable drawable;
	private LatLng latLng;
	/**
	 * Resource id used to build the marker icon; the no-argument and two-argument constructors
	 * leave it at 0.
	 */
	private int drawableID;

	public GeoPointAndDrawable() {

	}

	public GeoPointAndDrawable(Drawable drawable, LatLng latLng) {
		this.drawable = drawable;
		this.latLng = latLng;
	}

	public GeoPointAndDrawable(Drawable drawable, int drawableID, LatLng latLng) {
		this.drawable = drawable;
		this.latLng = latLng;
		this.drawableID = drawableID;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng geoPoint) {
		this.latLng = geoPoint;
	}

	public int getDrawableID() {
		return drawableID;
	}

	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof GeoPointAndDrawable)) {
			return false;
		}

		GeoPointAndDrawable that = (GeoPointAndDrawable) o;

		// Null-aware comparison: two null drawables count as equal, and the same holds for
		// coordinates below.
		if (drawable != null ? !drawable.equals(that.drawable) : that.drawable != null) {
			return false;
		}

		if (latLng != null ? !latLng.equals(that.latLng) : that.latLng != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = drawable != null ? drawable.hashCode() : 0;
		result = 31 * result + (latLng != null ? latLng.hashCode() : 0);
		return result;
	}

}
