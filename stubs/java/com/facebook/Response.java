// Stand-in for com.facebook.Response of the Facebook Android SDK 3.x: the outcome of a stand-in
// Request, either a Graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookException error;

    Response(GraphObject graphObject, FacebookException error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookException getError() {
        return error;
    }

    /** Null when the request failed. */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + (error == null ? null : error.getMessage()) + "}";
    }
}
