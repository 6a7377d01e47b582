/*
 * Wraps a post's JSON object and mirrors its fields in typed members, keeping many of them in step
 * with the JSON so that getJsonString returns the current state. The constructor stores the
 * Context and the JSON object first, then reads each value and passes it through the matching
 * setter. For synced fields, that setter writes the value back under the same key. Fields with
 * plain setters (city, hours ago, updated-on, and the ownership and update flags) live only in
 * members, so later changes to them do not appear in the serialized JSON.
 */
package com.lorlebex.lorlebex.dto;

import android.content.Context;

import com.lorlebex.lorlebex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PostData {
    private int mId;
    private int mChatId;
    private String mContent;
    private int mColor;
    private String mCity;
    private int mHoursAgo;
    private String mUpdatedOn;
    private boolean mIsUpdated;

    private String mLinkURL;
    private String mLinkImageURL;
    private String mLinkTitle;
    private int mLikeCount;
    private int mCommentCount;
    private boolean mIsLikedByUser;
    private boolean mIsMyPost;
    private boolean mIsUpdatedByMe;


    /**
     * The syncing setters use this to look up key names, and it is held for the object's lifetime.
     */
    private Context mContext;
    /**
     * The caller's object itself is stored, not a copy, so every syncing setter, including those
     * the constructor runs, changes the JSON the caller passed in.
     */
    private JSONObject mJsonObject;

    public PostData(Context context, JSONObject jsonObject) throws JSONException {
        // These two assignments must come before any setter call, because setId and the other
        // syncing setters dereference mContext and mJsonObject and would throw
        // NullPointerException otherwise.
        mContext = context;
        mJsonObject = jsonObject;

        setId(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_ID)));
        setChatId(jsonObject.getInt(context.getString(R.string.PROPERTY_CHAT_ID)));
        setIsMyPost(jsonObject.getBoolean(context.getString(R.string.PROPERTY_POST_IS_MY_POST)));
        setCity(jsonObject.getString(context.getString(R.string.PROPERTY_LOCATION_CITY)));
        setContent(jsonObject.getString(context.getString(R.string.PROPERTY_POST_CONTENT)));
        setLinkURL(jsonObject.getString(context.getString(R.string.PROPERTY_POST_LINK_URL)));
        setLinkImageURL(jsonObject.getString(context.getString(R.string.PROPERTY_POST_LINK_IMAGE_URL)));
        setLinkTitle(jsonObject.getString(context.getString(R.string.PROPERTY_POST_LINK_TITLE)));
        setColor(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_COLOR)));

        setLikeCount(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_LIKE_COUNT)));
        setCommentCount(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_COMMENT_COUNT)));
        // The liked flag is read as an int, and any nonzero value counts as liked.
        // setIsLikedByUser then rewrites it as 1, so a stored 2 becomes 1 in the JSON.
        setIsLikedByUser(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_IS_LIKED)) != 0);

        // Hours ago is optional; when the key is absent, mHoursAgo stays 0.
        if (jsonObject.has(context.getString(R.string.PROPERTY_POST_HOURS_AGO))){
            setHoursAgo(jsonObject.getInt(context.getString(R.string.PROPERTY_POST_HOURS_AGO)));
        }

        setUpdatedOn(jsonObject.getString(context.getString(R.string.PROPERTY_POST_UPDATED_ON)));
        // mIsUpdated is never read from the JSON, so it stays false until setIsUpdated is called.
        setIsUpdatedByMe(jsonObject.getBoolean(context.getString(R.string.PROPERTY_POST_IS_UPDATED_BY_ME)));
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) throws JSONException {
        // JSONObject.put replaces any existing value under the key. The JSON is updated before the
        // field, so if put throws, the field keeps its old value.
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_ID), id);
        mId = id;
    }

    public int getChatId() {
        return mChatId;
    }

    public void setChatId(int chatId) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_CHAT_ID), chatId);
        mChatId = chatId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_CONTENT), content);
        mContent = content;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_COLOR), color);
        mColor = color;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_LIKE_COUNT), likeCount);
        mLikeCount = likeCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_COMMENT_COUNT), commentCount);
        mCommentCount = commentCount;
    }

    public boolean getIsLikedByUser() {
        return mIsLikedByUser;
    }

    public void setIsLikedByUser(boolean isLikedByUser) throws JSONException {
        // The flag is stored as 1 or 0 rather than as a JSON boolean, which matches how the
        // constructor reads this key.
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_IS_LIKED), isLikedByUser ? 1 : 0);
        mIsLikedByUser = isLikedByUser;
    }

    public String getJsonString() {
        // Returns the wrapped object serialized, which includes the values set through the syncing
        // setters and every other key the original object held.
        return mJsonObject.toString();
    }

    public boolean getIsUpdated() {
        return mIsUpdated;
    }

    public void setIsUpdated(boolean mIsUpdated) {
        this.mIsUpdated = mIsUpdated;
    }

    public String getUpdatedOn() {
        return mUpdatedOn;
    }

    public void setUpdatedOn(String mUpdatedOn) {
        this.mUpdatedOn = mUpdatedOn;
    }

    public int getHoursAgo() {
        return mHoursAgo;
    }

    public void setHoursAgo(int mHoursAgo) {
        this.mHoursAgo = mHoursAgo;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public String getLinkURL() {
        return mLinkURL;
    }

    public void setLinkURL(String linkURL) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_LINK_URL), linkURL);
        mLinkURL = linkURL;
    }

    public String getLinkImageURL() {
        return mLinkImageURL;
    }

    public void setLinkImageURL(String linkImageURL) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_LINK_IMAGE_URL), linkImageURL);
        mLinkImageURL = linkImageURL;
    }

    public String getLinkTitle() {
        return mLinkTitle;
    }

    public void setLinkTitle(String linkTitle) throws JSONException {
        mJsonObject.put(mContext.getString(R.string.PROPERTY_POST_LINK_TITLE), linkTitle);
        mLinkTitle = linkTitle;
    }

    public boolean isMyPost() {
        return mIsMyPost;
    }

    public void setIsMyPost(boolean isMyPost) {
        this.mIsMyPost = isMyPost;
    }


    public boolean isUpdatedByMe() {
        return mIsUpdatedByMe;
    }

    public void setIsUpdatedByMe(boolean isUpdatedByMe) {
        this.mIsUpdatedByMe = isUpdatedByMe;
    }
}
