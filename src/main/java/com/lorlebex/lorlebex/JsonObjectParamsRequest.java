package com.lorlebex.lorlebex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends params as a form-encoded body and delivers the reply, read as UTF-8, as a JSONObject. A
 * reply carrying an error field is still a JSONObject and reaches the listener; only a body that
 * is not a JSON object becomes a ParseError.
 */
public class JsonObjectParamsRequest extends Request<JSONObject> {

    // A single attempt with a longer timeout, so a slow reply is never sent a second time.
    private static final int SINGLE_ATTEMPT_TIMEOUT_MS = 10000;

    private final Response.Listener<JSONObject> mListener;
    private final Map<String, String> mParams;

    public JsonObjectParamsRequest(int method, String url, Map<String, String> params,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, params, listener, errorListener, false);
    }

    /**
     * With singleAttempt true the request is never retried and its reply is not cached. This is
     * for calls that create state on the server, such as register, where a retry after a slow
     * reply would post twice. False keeps Volley's default retry policy and caching.
     */
    public JsonObjectParamsRequest(int method, String url, Map<String, String> params,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                   boolean singleAttempt) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;

        if (singleAttempt) {
            setRetryPolicy(new DefaultRetryPolicy(SINGLE_ATTEMPT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            setShouldCache(false);
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Runs on the main thread. Volley skips delivery for a cancelled request.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
