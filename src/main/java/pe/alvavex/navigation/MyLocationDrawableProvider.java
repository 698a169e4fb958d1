/*
 * Supplies the image, and its resource id, used to mark the device's own position.
 */
package pe.alvavex.navigation;

import android.graphics.drawable.Drawable;

public interface MyLocationDrawableProvider {
	Drawable getMyLocationDrawable();
	int getMyLocationDrawableID();
}
