/*
 * Callback that receives the Feedback produced when a save or update finishes.
 */
package pe.alvavex.ommm.api;

import pe.alvavex.entity.Feedback;

public interface FeedbackChangedListener {
	public void onFeedbackChanged(Feedback place);
}
