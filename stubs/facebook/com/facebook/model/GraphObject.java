/*
 * Stand-in for com.facebook.model.GraphObject of the Facebook Android SDK 3.x, written for this
 * project (the SDK is not served here). A read-only view of one JSON object of a graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    /** The value under the name, or null when it is missing or JSON null. */
    public Object getProperty(String propertyName) {
        Object value = json.opt(propertyName);
        return value == JSONObject.NULL ? null : value;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "GraphObject" + json;
    }
}
