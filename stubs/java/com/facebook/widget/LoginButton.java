// Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3.x: a Button that,
// tapped, opens a new active session for reading with the permissions set (signing in only the
// account handed to com.facebook.StandInAccount), or, when the active session is open, closes it.
// State changes go to the status callback, errors also to the error listener.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();
    private Session.StatusCallback sessionStatusCallback;
    private OnErrorListener onErrorListener;

    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null && onErrorListener != null) {
                onErrorListener.onError(exception instanceof FacebookException
                        ? (FacebookException) exception : new FacebookException(exception.getMessage()));
            }
            if (sessionStatusCallback != null) {
                sessionStatusCallback.call(session, state, exception);
            }
        }
    };

    /**
     * Sets no button text and never changes it, unlike the SDK's button, which shows log-in or
     * log-out text to match the session.
     */
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                // Closes the open session at once without a log-out confirmation dialog, unlike
                // the SDK's button, which by default asks first.
                if (session != null && session.isOpened()) {
                    session.closeAndClearTokenInformation();
                    return;
                }
                Session newSession = new Session.Builder(getContext()).build();
                Session.setActiveSession(newSession);
                newSession.openForRead(new Session.OpenRequest(activity())
                        .setPermissions(readPermissions).setCallback(statusCallback));
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        this.readPermissions = permissions;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        this.sessionStatusCallback = callback;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public interface OnErrorListener {
        void onError(FacebookException error);
    }
}
