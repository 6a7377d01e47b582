/*
 * Represents one chat comment, built either from server JSON or from explicit values. Both
 * constructors pass the comment's age through getTimeFromMinutesAgo, which formats the current
 * moment minus that age as a clock time within a day or as a date beyond it. The letter and color
 * setters fold their indexes into fixed ranges. The no-argument constructor leaves every field at
 * its default, so mIsLoading stays null until it is set.
 */
package com.lorlebex.lorlebex.dto;

import android.content.Context;

import com.lorlebex.lorlebex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    /**
     * These are the bounds used by setLetter and setColor: letters map to 0..94 and colors map to
     * 0..10.
     */
    private final int MAX_LETTERS = 95;
    private final int MAX_COLORS = 11;
    private int mChatId;
    private int mCommentId;
    private int mCommentType;
    private int mLetter;
    private int mColor;
    private String mContent;
    private boolean mIsOwnerComment;
    private boolean mIsMyComment;
    private String mTime;
    private Boolean mIsLoading;
    private String mGender;

    public Comment() {

    }

    /**
     * Letter and color are assigned directly here, so they are not folded into the MAX_LETTERS and
     * MAX_COLORS ranges the way the setters fold them.
     */
    public Comment(int chatId, int commentId, int commentType, boolean isOwnerComment, boolean isMyComment, String gender, int letter, int color, String content, int minutesAgo) {
        mChatId = chatId;
        mCommentId = commentId;
        mCommentType = commentType;
        mIsOwnerComment = isOwnerComment;
        mIsMyComment = isMyComment;
        mGender = gender;
        mLetter = letter;
        mColor = color;
        mContent = content;
        mTime = getTimeFromMinutesAgo(minutesAgo);
        mIsLoading = false;
    }

    /**
     * Comment id, chat id, type, both ownership flags, gender, letter, color and content are
     * required, and a missing one throws JSONException. The minutes-ago key is optional; when it
     * is absent, mTime stays null.
     */
    public Comment(Context context, JSONObject commentJSON) throws JSONException {
        setCommentId(commentJSON.getInt(context.getString(R.string.PROPERTY_COMMENT_ID)));
        setChatId(commentJSON.getInt(context.getString(R.string.PROPERTY_CHAT_ID)));
        setCommentType(commentJSON.getInt(context.getString(R.string.PROPERTY_COMMENT_TYPE)));
        setIsOwnerComment(commentJSON.getBoolean(context.getString(R.string.PROPERTY_COMMENT_OWNER)));
        setIsMyComment(commentJSON.getBoolean(context.getString(R.string.PROPERTY_COMMENT_MINE)));
        setGender(commentJSON.getString(context.getString(R.string.PROPERTY_FB_GENDER)));
        setLetter(commentJSON.getInt(context.getString(R.string.PROPERTY_COMMENT_LETTER)));
        setColor(commentJSON.getInt(context.getString(R.string.PROPERTY_COMMENT_COLOR)));
        setContent(commentJSON.getString(context.getString(R.string.PROPERTY_COMMENT_CONTENT)));

        if (commentJSON.has(context.getString(R.string.PROPERTY_COMMENT_MINUTES_AGO))) {
            setTime(getTimeFromMinutesAgo(commentJSON.getInt(context.getString(R.string.PROPERTY_COMMENT_MINUTES_AGO))));
        }
        mIsLoading = false;
    }

    /**
     * Subtracts minutesAgo from the device's current time in its default time zone. For example,
     * 90 minutes before 15:30 formats as 14:00.
     */
    private String getTimeFromMinutesAgo(int minutesAgo) {
        SimpleDateFormat date_format;
        Calendar calendar_now = Calendar.getInstance();
        calendar_now.add(Calendar.MINUTE, minutesAgo * -1);
        String time_text;
        // The boundary is inclusive: 1440 minutes (one day) still gives a clock time, while 1441
        // switches to the year.month.day pattern. A negative value moves the time forward and
        // still uses the clock format.
        if (minutesAgo <= 1440) { //24 * 60
            date_format = new SimpleDateFormat("HH:mm");
            time_text = date_format.format(calendar_now.getTime());
        } else {
            date_format = new SimpleDateFormat("yyyy.MM.dd");
            time_text = date_format.format(calendar_now.getTime());
        }

        return time_text;
    }

    public int getCommentId() {
        return mCommentId;
    }

    public void setCommentId(int commentId) {
        this.mCommentId = commentId;
    }

    public int getChatId() {
        return mChatId;
    }

    public void setChatId(int chatId) {
        this.mChatId = chatId;
    }

    public int getLetter() {
        return mLetter;
    }

    public void setLetter(int letter) {
        // Taking the absolute value before the modulo keeps the index non-negative for any int
        // except Integer.MIN_VALUE. For example, -100 becomes 100 % 95 = 5.
        this.mLetter = Math.abs(letter) % MAX_LETTERS;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        // Uses the same folding as setLetter with 11 colors: 25 becomes 3, and -11 becomes 0.
        this.mColor = Math.abs(color) % MAX_COLORS;
    }

    public boolean isOwnerComment() {
        return mIsOwnerComment;
    }

    public void setIsOwnerComment(boolean isOwnerComment) {
        this.mIsOwnerComment = isOwnerComment;
    }

    public boolean isMyComment() {
        return mIsMyComment;
    }

    public void setIsMyComment(boolean IsMyComment) {
        this.mIsMyComment = IsMyComment;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String Content) {
        this.mContent = Content;
    }

    public int getCommentType() {
        return mCommentType;
    }

    public void setCommentType(int commentType) {
        this.mCommentType = commentType;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        this.mTime = time;
    }

    public Boolean getIsLoading() {
        return mIsLoading;
    }

    public void setIsLoading(Boolean isLoading) {
        mIsLoading = isLoading;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }
}
