/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x, written for this project
 * (the SDK is not served here). Either a graph object or an error, never both.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The answer, or null when the request failed. */
    public final GraphObject getGraphObject() {
        return graphObject;
    }

    /** Why the request failed, or null when it succeeded. */
    public final FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
