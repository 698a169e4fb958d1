// Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x: keeps an active
// session in place for the activity and passes the session's state changes to the activity's
// callback while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private Session tracked;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Makes a new, unopened session the active one when there is none. */
    public void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is ignored here; the SDK restores a saved session from it.
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session.Builder(activity).build());
        }
    }

    public void onResume() {
        // Only this session gets the callback; the SDK also follows sessions made active later.
        tracked = Session.getActiveSession();
        if (tracked != null) {
            tracked.addCallback(callback);
        }
    }

    public void onPause() {
        if (tracked != null) {
            tracked.removeCallback(callback);
            tracked = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Nothing to release: the stand-in registers no receivers. */
    public void onDestroy() {
    }
}
