package pe.alvavex.gcm;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * GCM push service whose @Inject members are filled in onCreate by RoboGuice. It is a RoboContext,
 * so objects injected for it (and the push handlers injected with it as their context) share its
 * context scope.
 */
public abstract class RoboGCMBaseIntentService extends GCMBaseIntentService implements RoboContext {

	/**
	 * Holds the objects of this service's context scope; RoboGuice reaches it through
	 * getScopedObjectMap.
	 */
	protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

	protected RoboGCMBaseIntentService(String... senderIds) {
		super(senderIds);
	}

	@Override
	public void onCreate() {
		// Injected before super.onCreate, so members are ready for anything the base class starts
		// there.
		RoboGuice.getInjector(this).injectMembers(this);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The finally still shuts the service down if destroying the injector throws.
		try {
			RoboGuice.destroyInjector(this);
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}

}
