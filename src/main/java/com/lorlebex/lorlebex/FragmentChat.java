/*
 * Shows one chat thread (global, a post's, or random) as a list, loads it from a server, lets the
 * user send comments, and appends comments that arrive as push broadcasts. The host activity must
 * call exactly one initialize method before the fragment reaches onActivityCreated, because the
 * adapter is built there from the fields those methods set. onResume reloads the whole thread and
 * registers the push receiver; onPause unregisters it. Every comment added to the list is reported
 * to the host through ChatListener. Sending shows the comment right away when a letter and color
 * are already known; otherwise it waits for the server's reply.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.adapters.AdapterComment;
import com.lorlebex.lorlebex.dto.Comment;
import com.lorlebex.lorlebex.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChat extends ListFragment implements View.OnClickListener {
    /**
     * The host activity must implement this. onCommentAdded fires for each comment appended,
     * whether sent here or pushed, and onCommentDeleted passes on the adapter's deletion callback.
     */
    public static interface ChatListener {
        public void onCommentAdded(Comment comment);
        public void onCommentDeleted();
    }

    private Context mContext;
    private AdapterComment mAdapterComment;
    private ArrayList<Comment> mComments;
    private EndlessScrollListener mScrollListener;

    private EditText txt_comment;
    private ImageButton btn_send;
    private ImageButton btn_goToTop;
    private Button btn_retry;
    private ProgressBar prg_loading;
    private ListView mList;

    /**
     * Id and key are sent with both the load and the send request.
     */
    private int mLorlebexId;
    private String mLorlebexKey;
    private int mChatId;
    private int mPostId;
    private boolean mIsOwner;
    private String mGender;
    private Boolean mIsAdmin;

    /**
     * -1 in both means no letter and color yet. Random chats get them from initializeRandomChat;
     * the others take the server's values after the first successful send.
     */
    private int mLetter;
    private int mColor;

    /**
     * Starts at 0, is sent with each comment, and is replaced by the value from each successful
     * send response, so the next send carries the latest one.
     */
    private int mIconUpdatedOn;

    private View mHeaderView;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * These values are sent to the server as the chat type when a comment is posted.
     */
    private final int CHAT_TYPE_GLOBAL = 0;
    private final int CHAT_TYPE_POST = 1;
    private final int CHAT_TYPE_RANDOM = 2;
    private int mChatType;

    /**
     * Display and loading behaviour, fixed by whichever initialize method ran.
     */
    private boolean mScrollToTop;
    private boolean mScrollToBottom;
    private boolean mLoadAll;
    private boolean mShowAddFriendOption;
    private boolean mShowDeleteOption;

    ChatListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (ChatListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();
        // The editor is kept so sendComment can store the last comment timestamp.
        mSharedPreferences = mContext.getSharedPreferences(
                getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_list_chat, container, false);

        btn_goToTop = (ImageButton)rootView.findViewById(R.id.btn_goToTop);
        btn_goToTop.setOnClickListener(this);

        txt_comment = (EditText)rootView.findViewById(R.id.txt_comment);
        btn_send = (ImageButton)rootView.findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);

        btn_retry = (Button)rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);

        prg_loading = (ProgressBar)rootView.findViewById(R.id.prg_loading);
        // Hidden until loadChat starts a request.
        prg_loading.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();

        // Only the go-to-top callback does anything here; the other scroll hooks are left empty.
        mScrollListener = new EndlessScrollListener(1) {
            @Override
            public void scrollUp() {}

            @Override
            public void loadMore() {}

            @Override
            public void goToTopButton(boolean showGoToTopButton) {
                // The button appears only for chats with mScrollToTop set, which is just post
                // chats, but it is hidden for every chat type.
                if (showGoToTopButton) {
                    if (mScrollToTop) {
                        btn_goToTop.setVisibility(View.VISIBLE);
                    }
                } else {
                    btn_goToTop.setVisibility(View.GONE);
                }
            }

            @Override
            public void scrollDown() {}

        };

        // The list is created once and then only mutated in place, since this object is the one
        // given to the adapter.
        mComments = new ArrayList<Comment>();
        mAdapterComment = new AdapterComment(mContext,
                new AdapterComment.CommentListener() {

            @Override
            public void onCommentDeleted() {
                mCallback.onCommentDeleted();
            }
        }, mLorlebexId, mLorlebexKey, mGender, mIsAdmin, mComments, mShowDeleteOption, mShowAddFriendOption);

        mList = getListView();
        // The header goes in before setListAdapter below, because ListView on older Android
        // versions throws if addHeaderView comes after the adapter is set.
        if (mHeaderView != null) {
            mList.addHeaderView(mHeaderView);
        }
        mList.setOnScrollListener(mScrollListener);

        setListAdapter(mAdapterComment);

        // In normal transcript mode the list follows new rows to the bottom only while the user is
        // already at the bottom. Post chats skip this and keep their reading position.
        if (mScrollToBottom) {
            mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {}

    @Override
    public void onClick(View v) {
        if (v.equals(btn_send)) {
            String content = txt_comment.getText().toString();
            // Whitespace-only input such as "   " is ignored, but accepted text is sent untrimmed.
            if (content.trim().length() > 0) {
                final Comment comment = new Comment(
                        mChatId, 0, 0, mIsOwner, true,
                        mGender, mLetter, mColor, txt_comment.getText().toString(), 0);

                sendComment(comment);
                // The field is cleared right away, before the server answers, so a failed send
                // loses the typed text.
                txt_comment.setText("");
            }
        } else if (v.equals(btn_goToTop)) {
            mList.post(new Runnable()
            {
                public void run()
                {
                    mScrollListener.setIsScrollingToTop(true);
                    // The distance grows with the item count so the scroll always reaches the top.
                    // For example, 20 items scroll up by 30000 px over 2 seconds. The listener is
                    // flagged before the scroll starts.
                    mList.smoothScrollBy(mList.getCount()*-1500, 2000);
                }
            });
        } else if (v.equals(btn_retry)) {
            loadChat();
        }
    }

    /**
     * Takes a color resource id, not a color value, and needs the list's content view to exist
     * already.
     */
    public void setBackgroundColor(int color) {
        getListView().setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Global chat: no preset identity, loads the default amount, sticks to the bottom, and offers
     * add-friend but not delete.
     */
    public void initializeGlobalChat(View headerView, int lorlebexId, String lorlebexKey, boolean isAdmin,
            int chatId, String gender) {
        mChatType = CHAT_TYPE_GLOBAL;

        mHeaderView = headerView;
        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;
        mIsAdmin = isAdmin;
        mPostId = -1;
        mChatId = chatId;
        mLetter = -1;
        mColor = -1;
        mIsOwner = false;
        mGender = gender;

        mScrollToTop = false;
        mScrollToBottom = true;
        mLoadAll = false;
        mShowDeleteOption = false;
        mShowAddFriendOption = true;
    }

    /**
     * Post chat: loads the full thread, stays at its position with a go-to-top button, and offers
     * both delete and add-friend. Only this type stores a real post id, which sendComment uses in
     * its preference key.
     */
    public void initializePostChat(View headerView, int lorlebexId, String lorlebexKey,
            boolean isAdmin, int postId, int chatId, boolean isOwner, String gender) {
        mChatType = CHAT_TYPE_POST;

        mHeaderView = headerView;
        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;
        mIsAdmin = isAdmin;
        mPostId = postId;
        mChatId = chatId;
        mLetter = -1;
        mColor = -1;
        mIsOwner = isOwner;
        mGender = gender;

        mScrollToTop = true;
        mScrollToBottom = false;
        mLoadAll = true;
        mShowDeleteOption = true;
        mShowAddFriendOption = true;
    }

    /**
     * Random chat: the letter and color are given up front, so sendComment shows the comment
     * immediately instead of waiting for the server. Neither delete nor add-friend is offered.
     */
    public void initializeRandomChat(View headerView, int lorlebexId, String lorlebexKey, boolean isAdmin,
            int chatId, int letterId, int colorId, String gender) {
        mChatType = CHAT_TYPE_RANDOM;

        mHeaderView = headerView;
        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;
        mIsAdmin = isAdmin;
        mPostId = -1;
        mChatId = chatId;
        mLetter = letterId;
        mColor = colorId;
        mIsOwner = false;
        mGender = gender;

        mScrollToTop = false;
        mScrollToBottom = true;
        mLoadAll = false;
        mShowDeleteOption = false;
        mShowAddFriendOption = false;
    }

    /**
     * Replaces the list with the server's copy of the thread. On failure it disables input and
     * shows the retry button, which calls this method again.
     */
    private void loadChat() {
        prg_loading.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ID), "" + mChatId);
        // Sends "1" only when mLoadAll is set, which is only for post chats.
        params.put(mContext.getString(R.string.PROPERTY_CHAT_LOAD_ALL), (mLoadAll) ? "1" : "0" + "");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_chat), params,
            new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Responses can arrive after the fragment has been detached, and getString would
                // then throw, so detached callbacks are dropped.
                if (isAdded()) {
                    try {
                        // An error key, or a count of 0 or below, returns early and leaves the
                        // current list untouched. Only the no-error empty case enables input; a
                        // server error leaves input and retry as they were. In both cases the
                        // finally block still hides the spinner.
                        if (response.has(mContext.getString(R.string.PROPERTY_ERROR)) ||
                                response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) <= 0) {
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                txt_comment.setEnabled(true);
                                btn_retry.setVisibility(View.INVISIBLE);
                            }

                            return;
                        }

                        // The list is cleared only once a non-empty, error-free reply has arrived.
                        mComments.clear();
                        JSONArray comments = response.getJSONArray(
                                mContext.getString(R.string.PROPERTY_CHAT));
                        int c = comments.length();
                        Comment comment;
                        for (int x = 0; x < c; x++) {
                            comment = new Comment(mContext, comments.getJSONObject(x));
                            // Inserting at index 0 reverses the server's order. An array [a, b, c]
                            // becomes the list [c, b, a], so the server's first entry ends up at
                            // the bottom.
                            mComments.add(0, comment);
                        }

                        mAdapterComment.notifyDataSetChanged();
                        scrollToBottom(mScrollToBottom);

                        txt_comment.setEnabled(true);
                        btn_retry.setVisibility(View.INVISIBLE);
                    } catch (JSONException e) {
                        showToast(getString(R.string.error_server_down));
                        txt_comment.setEnabled(false);
                        btn_retry.setVisibility(View.VISIBLE);
                    } finally {
                        prg_loading.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures disable input until a retry succeeds.
                    if (isAdded()) {
                        showToast(getString(R.string.error_no_internet));
                        error.printStackTrace();


                        txt_comment.setEnabled(false);
                        btn_retry.setVisibility(View.VISIBLE);
                        prg_loading.setVisibility(View.INVISIBLE);
                    }
                }
        });

        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Posts one comment. When the letter and color are known, the comment is shown at once with a
     * loading mark; otherwise it is shown only after the server assigns them. Any error removes it
     * again.
     */
    private void sendComment(final Comment comment) {
        // Both must be set. With only one of them at -1, the comment is not shown up front, and
        // the success branch below then treats it as already listed.
        if (mColor != -1 && mLetter != -1) {
            comment.setIsLoading(true);
            addNewCommentToChat(comment);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ID), "" + mChatId);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_TYPE), "" + mChatType);
        // The boolean is sent as its string form, "true" or "false".
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_OWNER), "" + comment.isOwnerComment());
        params.put(mContext.getString(R.string.PROPERTY_FB_GENDER), mGender);
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_LETTER), "" + comment.getLetter());
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_COLOR), "" + comment.getColor());
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_UPDATED_ON), "" + mIconUpdatedOn);
        params.put(mContext.getString(R.string.PROPERTY_COMMENT_CONTENT), comment.getContent());

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_comment), params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (isAdded()) {
                    try {
                        // A refused send takes its comment out of the list again, as a failed one does.
                        if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                            showToast(getString(R.string.error_server_down));
                            mComments.remove(comment);
                            mAdapterComment.notifyDataSetChanged();
                            return;
                        }

                        // Any missing field throws JSONException, and a non-numeric one throws
                        // NumberFormatException, which this catch block does not handle.
                        int commentId = Integer.parseInt(
                                response.getString(mContext.getString(R.string.PROPERTY_COMMENT_ID)));
                        mIconUpdatedOn = Integer.parseInt(
                                response.getString(mContext.getString(R.string.PROPERTY_COMMENT_UPDATED_ON)));
                        String commentTimeStamp = response.getString(
                                mContext.getString(R.string.PROPERTY_COMMENT_TIMESTAMP));
                        int letter = Integer.parseInt(
                                response.getString(mContext.getString(R.string.PROPERTY_COMMENT_LETTER)));
                        int color = Integer.parseInt(
                                response.getString(mContext.getString(R.string.PROPERTY_COMMENT_COLOR)));

                        // This comment was sent without an identity. The server's letter and
                        // color are adopted and the comment is added only now, so it was never in
                        // the list before this.
                        if (comment.getColor() == -1 && comment.getLetter() == -1) {
                            mLetter = letter;
                            mColor = color;

                            comment.setCommentId(commentId);
                            comment.setLetter(letter);
                            comment.setColor(color);
                            comment.setIsLoading(false);
                            addNewCommentToChat(comment);
                        } else {
                            mLetter = letter;
                            mColor = color;

                            comment.setCommentId(commentId);
                            comment.setLetter(letter);
                            comment.setColor(color);
                            comment.setIsLoading(false);
                            mAdapterComment.notifyDataSetChanged();
                        }

                        // The key is the property name plus the post id. Post 42 gives a key
                        // ending in "42", while global and random chats all share the key ending
                        // in "-1".
                        mEditor.putString(getString(R.string.PROPERTY_POST_UPDATED_ON) + mPostId,
                                "" + commentTimeStamp);
                        mEditor.apply();

                        // This scrolls even in post chats, so the user sees their own new comment.
                        scrollToBottom(true);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // A reply without the expected fields is treated like a failed send, and
                        // the optimistic comment is removed.
                        mComments.remove(comment);
                        mAdapterComment.notifyDataSetChanged();
                    }
                }
        }
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (isAdded()) {
                showToast(getString(R.string.error_no_internet));
                error.printStackTrace();

                mComments.remove(comment);
                mAdapterComment.notifyDataSetChanged();
            }
        }
    });

        // Access the RequestQueue through your singleton class.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * New comments always go at the end, where the newest rows sit, and the host is told about
     * each one.
     */
    private void addNewCommentToChat(Comment comment) {
        mComments.add(comment);
        mAdapterComment.notifyDataSetChanged();
        mCallback.onCommentAdded(comment);
    }

    /**
     * Posting the selection lets the list lay out the new rows first. With a header and 5
     * comments, the list positions run 0 to 5, so selecting 5 lands on the last comment.
     */
    private void scrollToBottom(boolean doIt) {
        if (doIt) {
            mList.post(new Runnable()
            {
                public void run()
                {
                    mList.setSelection(mAdapterComment.getCount());
                }
            });
        }
    }

    private void showToast(String errorMsg) {
        Toast toast = Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Receives the push-message broadcast. A comment for this chat is appended and the broadcast
     * is stopped; anything else is passed on to lower-priority receivers.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));

            // Messages without a type, or of another type, are ignored and not aborted.
            if (type != null && type.equals(getString(R.string.PROPERTY_CHAT))) {
                // All fields arrive as strings. A missing or non-numeric one throws here, and a
                // missing owner field throws at equals.
                int id = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)));
                if (mChatId == id) {
                    int commentId = Integer.parseInt(
                            intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_ID)));
                    int commentType = Integer.parseInt(
                            intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_TYPE)));
                    boolean isOwnerComment = intent.getStringExtra(
                            getString(R.string.PROPERTY_COMMENT_OWNER)).equals("1");
                    String gender = intent.getStringExtra(getString(R.string.PROPERTY_FB_GENDER));
                    int letter = Integer.parseInt(
                            intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
                    int color = Integer.parseInt(
                            intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
                    String content = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));

                    Comment comment = new Comment(mChatId, commentId, commentType, isOwnerComment,
                            false, gender, letter, color, content, 0);

                    addNewCommentToChat(comment);

                    // This only works because the broadcast is ordered and this receiver is
                    // registered with priority 1. Receivers below it never see a message for the
                    // open chat.
                    abortBroadcast();
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Mirrors the registration in onResume, so the receiver is unregistered only when it was
        // registered.
        if (isAdded()) {
            mContext.unregisterReceiver(chatReceiver);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (isAdded()) {
            loadChat();

            // Priority 1 places this receiver ahead of default-priority receivers for the same
            // push action.
            IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
            filter.setPriority(1);
            // Only senders holding the push SEND permission can deliver to this receiver.
            mContext.registerReceiver(chatReceiver, filter,
                    "com.google.android.c2dm.permission.SEND", null);
        }

        super.onResume();
    }
}
