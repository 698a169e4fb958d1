// Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphUser: the signed-in
// user as the stand-in's "me" request returns it. Fields the account does not have are null.
package com.facebook.model;

public interface GraphUser extends GraphObject {

    /**
     * No setters here, unlike the SDK.
     */
    String getId();

    String getName();

    String getFirstName();

    String getMiddleName();

    String getLastName();

    String getUsername();

    String getBirthday();
}
