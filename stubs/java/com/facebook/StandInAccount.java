// Part of the stand-in for the Facebook Android SDK 3.x (not an SDK class): the one entry point
// through which a test or a run hands the stand-in the account its sign-in signs in, and where
// the photos the stand-in "posted" are kept. The stand-in signs nobody in by itself: until
// hand(...) is called, every sign-in ends as a failed login.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class StandInAccount {

    private static StandInAccount handed;
    private static final List<Bundle> posted = new ArrayList<Bundle>();

    final String id;
    final String name;
    final String email;
    final String token;
    final boolean allowsPublishing;

    private StandInAccount(String id, String name, String email, String token, boolean allowsPublishing) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.token = token;
        this.allowsPublishing = allowsPublishing;
    }

    /**
     * The next sign-in signs in this user with this access token. allowsPublishing says whether
     * the user grants publish permissions ("publish_actions") when asked.
     */
    public static synchronized void hand(String id, String name, String email, String token, boolean allowsPublishing) {
        handed = new StandInAccount(id, name, email, token, allowsPublishing);
    }

    /** Nobody is handed any more, the posted photos are forgotten and no session is active. */
    public static synchronized void reset() {
        handed = null;
        posted.clear();
        Session.setActiveSession(null);
    }

    /**
     * The parameters of every photo upload that succeeded, oldest first: "picture" (the Bitmap)
     * plus what the caller set, e.g. the "name" caption.
     */
    public static synchronized List<Bundle> posted() {
        return new ArrayList<Bundle>(posted);
    }

    static synchronized StandInAccount handed() {
        return handed;
    }

    static synchronized int post(Bundle parameters) {
        posted.add(new Bundle(parameters));
        return posted.size();
    }
}
