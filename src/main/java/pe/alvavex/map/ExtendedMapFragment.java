package pe.alvavex.map;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The app's map fragment: subclasses wrap its view in a {@link TouchableWrapper} to hear the
 * user's gestures, and the map parts draw on it through getMap().
 */
public class ExtendedMapFragment extends SupportMapFragment {
}
