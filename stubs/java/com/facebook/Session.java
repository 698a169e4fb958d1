// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (no registry serves that SDK
// here), with only the members the app calls. It is a plain sign-in stand-in: it shows no login
// screen and signs nobody in by itself. Opening a session signs in the account a test or a run
// handed over through StandInAccount.hand(...); with none handed, opening ends in
// CLOSED_LOGIN_FAILED with a FacebookException. Status callbacks run on the main thread, posted
// to the main looper, as the SDK's do. The sign-in finishes without an activity result, so
// onActivityResult has nothing to finish.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    /** Request code of the SDK's login screen (0xface). */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static volatile Session activeSession;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private StandInAccount account;

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // This stub sends no broadcast, unlike the SDK, which announces a change of active session
        // locally.
        activeSession = session;
    }

    /**
     * Makes a new session the active one and opens it for reading, unless there is no cached
     * token and login UI is not allowed (the stand-in caches no tokens), in which case it returns
     * null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    /** The handed account's token while the session is open, else null. */
    public String getAccessToken() {
        return isOpened() ? account.token : null;
    }

    /** The permissions granted so far (empty until the session opens). */
    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    public void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    /**
     * Asks the open session's user for more permissions: publish permissions are granted only when
     * the handed account allows publishing. Granted, the callbacks get OPENED_TOKEN_UPDATED;
     * declined, they get the unchanged state with a FacebookException.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        requestNewPermissions(newPermissionsRequest);
    }

    /**
     * The stand-in's sign-in and permission requests finish without a login screen, so no result
     * is ever waited for here: returns false.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Closes the session and forgets its token and permissions; the callbacks get CLOSED. */
    public void closeAndClearTokenInformation() {
        account = null;
        permissions.clear();
        if (!isClosed()) {
            changeState(SessionState.CLOSED, null);
        }
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    StandInAccount account() {
        return account;
    }

    private void open(final OpenRequest openRequest) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
        }
        addCallback(openRequest.callback);
        changeState(SessionState.OPENING, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != SessionState.OPENING) {
                    return;
                }
                StandInAccount handed = StandInAccount.handed();
                if (handed == null) {
                    changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed: no account signed in."));
                    return;
                }
                account = handed;
                grant(openRequest.permissions);
                changeState(SessionState.OPENED, null);
            }
        });
    }

    private void requestNewPermissions(final NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isOpened()) {
                    return;
                }
                if (grant(request.permissions)) {
                    changeState(SessionState.OPENED_TOKEN_UPDATED, null);
                } else {
                    changeState(state, new FacebookException("The user declined a requested permission."));
                }
            }
        });
    }

    /** Grants what the account allows; true when every requested permission is granted. */
    private boolean grant(List<String> requested) {
        boolean all = true;
        for (String permission : requested) {
            boolean publish = permission.startsWith("publish") || permission.startsWith("manage");
            if (publish && !account.allowsPublishing) {
                all = false;
            } else if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        return all;
    }

    private void changeState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {

        /**
         * The context is ignored here, while the SDK reads the application id and the cached token
         * through it.
         */
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    /** What to ask for when opening. The stand-in shows no login screen, so the activity is unused. */
    public static final class OpenRequest {

        List<String> permissions = Collections.emptyList();
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {

        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }
}
