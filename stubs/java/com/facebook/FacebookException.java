// Stand-in for the Facebook Android SDK 3.x class com.facebook.FacebookException (no registry
// serves that SDK here): the error a failed sign-in, permission request or Graph request reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
