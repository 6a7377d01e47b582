/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x, written for this project
 * (the SDK is not served here). Answers the graph paths the app asks for from the account the
 * session was opened with: "/me" (the "fields" parameter, default id,name,gender,age_range) and
 * "/me/friends" ({"data":[{"id":...},...]}). Without an open session, or for anything else, the
 * Response carries a FacebookRequestError and no graph object. The callback runs on the main
 * thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    private static final String DEFAULT_ME_FIELDS = "id,name,gender,age_range";

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Answers on the main thread, after the caller's current message. */
    public void executeAsync() {
        final Response response = answer();
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private Response answer() {
        JSONObject account = session != null ? session.getAccount() : null;
        if (account == null) {
            return failure(190, "OAuthException", "An open session is required");
        }
        if (httpMethod != HttpMethod.GET) {
            return failure(100, "GraphMethodException", "Unsupported method " + httpMethod);
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        try {
            if (path.equals("me")) {
                return new Response(new GraphObject(profile(account)), null);
            }
            if (path.equals("me/friends")) {
                return new Response(new GraphObject(friends(account)), null);
            }
        } catch (JSONException e) {
            return failure(1, "GraphMethodException", e.getMessage());
        }
        return failure(2500, "OAuthException", "Unknown path components: /" + path);
    }

    /** The asked-for fields the account has; the id always. */
    private JSONObject profile(JSONObject account) throws JSONException {
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            fields = DEFAULT_ME_FIELDS;
        }
        JSONObject me = new JSONObject();
        me.put("id", account.getString("id"));
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (name.isEmpty() || name.equals("friends") || !account.has(name)) {
                continue;
            }
            me.put(name, account.get(name));
        }
        return me;
    }

    /** The account's friends as {"data":[...]}; a friend given as a bare id becomes {"id":id}. */
    private JSONObject friends(JSONObject account) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray friends = account.optJSONArray("friends");
        if (friends != null) {
            for (int i = 0; i < friends.length(); i++) {
                Object friend = friends.get(i);
                if (friend instanceof JSONObject) {
                    data.put(friend);
                } else if (friend != JSONObject.NULL) {
                    data.put(new JSONObject().put("id", friend.toString()));
                }
            }
        }
        return new JSONObject().put("data", data);
    }

    private static Response failure(int code, String type, String message) {
        return new Response(null, new FacebookRequestError(code, type, message));
    }

    @Override
    public String toString() {
        return "{Request: " + httpMethod + " " + graphPath + " " + parameters + "}";
    }
}
