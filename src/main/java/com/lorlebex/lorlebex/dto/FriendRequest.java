/*
 * Holds a single incoming friend request parsed from a server JSON object, whose key names come
 * from string resources through the supplied Context. Once built, it is a plain mutable holder
 * with one getter and one setter per field.
 */
package com.lorlebex.lorlebex.dto;

import android.content.Context;

import com.lorlebex.lorlebex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequest {
    private int mRequestId;
    private String mTitle;
    private String mMessage;
    private String mFbGender;

    /**
     * All four keys are required; a missing or mistyped one makes the constructor throw
     * JSONException instead of leaving a field unset.
     */
    public FriendRequest(Context context, JSONObject requestJSON) throws JSONException {
        setRequestId(requestJSON.getInt(context.getString(R.string.PROPERTY_FRIEND_REQUEST_ID)));
        setFbGender(requestJSON.getString(context.getString(R.string.PROPERTY_FB_GENDER)));
        setTitle(requestJSON.getString(context.getString(R.string.PROPERTY_FRIEND_REQUEST_TITLE)));
        setMessage(requestJSON.getString(context.getString(R.string.PROPERTY_FRIEND_REQUEST_MESSAGE)));
    }

    public int getRequestId() {
        return mRequestId;
    }

    public void setRequestId(int requestId) {
        this.mRequestId = requestId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getFbGender() {
        return mFbGender;
    }

    public void setFbGender(String fbGender) {
        this.mFbGender = fbGender;
    }
}
