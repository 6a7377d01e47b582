/*
 * Holds one chat-list entry built from a server JSON object. The constructor reads each field by a
 * key name taken from string resources, so it needs a Context, while the caller supplies the title
 * separately. After construction it is a plain mutable holder, and the checked flag starts false
 * until its setter changes it.
 */
package com.lorlebex.lorlebex.dto;

import android.content.Context;

import com.lorlebex.lorlebex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat {
    private int mChatId;
    private String mChatTitle;
    private int mColorId;
    private int mLetterId;
    private int mPartnerColorId;
    private int mPartnerLetterId;
    private boolean mChecked;
    private String mLastMessage;
    private boolean mShowTimer;

    /**
     * Throws JSONException if any of the seven keys is missing or holds a value that cannot be
     * converted, so the exception leaves no partly filled Chat behind.
     */
    public Chat(Context context, String chatName, JSONObject chatJSON) throws JSONException {
        setChatId(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_ID)));
        setColorId(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_COLOR_ID)));
        setLetterId(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_LETTER_ID)));
        setPartnerColorId(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID)));
        setPartnerLetterId(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID)));
        setLastMessage(chatJSON.getString(context.getString(R.string.PROPERTY_CHAT_LAST_COMMENT)));
        // The timer flag arrives as an integer: exactly 1 means true, and any other value, such as
        // 0 or 2, means false.
        setShowTimer(chatJSON.getInt(context.getString(R.string.PROPERTY_CHAT_SHOW_TIMER)) == 1);

        // The title comes from the chatName argument, not from the JSON object.
        setChatTitle(chatName);
        setChecked(false);
    }

    public int getChatId() {
        return mChatId;
    }

    public void setChatId(int chatId) {
        this.mChatId = chatId;
    }

    public String getChatTitle() {
        return mChatTitle;
    }

    public void setChatTitle(String chatTitle) {
        this.mChatTitle = chatTitle;
    }

    public int getColorId() {
        return mColorId;
    }

    public void setColorId(int colorId) {
        this.mColorId = colorId;
    }

    public int getLetterId() {
        return mLetterId;
    }

    public void setLetterId(int letterId) {
        this.mLetterId = letterId;
    }

    public int getPartnerColorId() {
        return mPartnerColorId;
    }

    public void setPartnerColorId(int partnerColorId) {
        this.mPartnerColorId = partnerColorId;
    }

    public int getPartnerLetterId() {
        return mPartnerLetterId;
    }

    public void setPartnerLetterId(int partnerLetterId) {
        this.mPartnerLetterId = partnerLetterId;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public String getLastMessage() {
        return mLastMessage;
    }

    public void setLastMessage(String mLastMessage) {
        this.mLastMessage = mLastMessage;
    }

    public boolean isShowTimer() {
        return mShowTimer;
    }

    public void setShowTimer(boolean showTimer) {
        this.mShowTimer = showTimer;
    }
}
