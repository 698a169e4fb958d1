/*
 * Supplies the my-location marker icon to MyLocationDrawableProvider callers, both as a Drawable
 * and as its resource ID, which name the same ic_action_mylocation resource.
 */
package pe.alvavex.ommm.navigation;

import android.graphics.drawable.Drawable;

import pe.alvavex.navigation.MyLocationDrawableProvider;
import pe.alvavex.ommm.R;

import roboguice.inject.InjectResource;

public class CustomerLocationDrawableProvider implements MyLocationDrawableProvider {

    private int myLocationID = pe.alvavex.ommm.R.drawable.ic_action_mylocation;

    /**
     * RoboGuice fills this in, so it stays null unless the object is built by the injector.
     */
    @InjectResource(pe.alvavex.ommm.R.drawable.ic_action_mylocation) private Drawable myLocation;

    @Override
    public Drawable getMyLocationDrawable() {
        return myLocation;
    }

    @Override
    public int getMyLocationDrawableID() {
        return myLocationID;
    }

}
