package pe.alvavex.activities;

import android.os.Bundle;

/**
 * Fired by {@link BaseActivity} when the activity saves its state, so observers can add to the
 * bundle.
 */
public class OnSaveInstanceStateEvent {
	/**
	 * The activity's own bundle; what observers put in it is saved.
	 */
	private final Bundle outState;

	public OnSaveInstanceStateEvent(Bundle outState) {
		this.outState = outState;
	}

	public Bundle getOutState() {
		return outState;
	}
}
