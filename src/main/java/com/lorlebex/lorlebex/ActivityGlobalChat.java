/*
 * Shows one of the global chat rooms. The room id comes from the intent (default 1101); minus
 * 1101, it selects the action-bar and background colours. The embedded chat fragment is set up
 * with the user's stored id, key, gender and admin flag. While the screen is in front, a handler
 * loop asks the server every 30 seconds for the room's active count and title. The screen also
 * passes its notification buttons and a listener to the shared RandomChatListenerSingleton;
 * accepting a comment, message or friend notification returns a type code to the caller and closes
 * the screen.
 */
package com.lorlebex.lorlebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.dto.Comment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGlobalChat extends FragmentActivity implements View.OnClickListener,
        FragmentChat.ChatListener {

    private View mHeaderView;
    private RandomChatListenerSingleton mRandomChatListenerSingleton;

    private FragmentChat fragment_chat;
    private TextView txt_activeCount, txt_title;
    private ImageButton btn_back, btn_commentNotification, btn_messageNotification, btn_friendNotification;
    private LinearLayout layout_actionbar;

    private String mLorlebexKey, mFbGender;
    private boolean mIsAdmin;

    private int mLorlebexId, mChatId;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_global_chat);
        
        mContext = this;
        
        Intent givenIntent = getIntent();
        // Room ids start at 1101. Both colour arrays are indexed by mChatId - 1101, so the id must
        // lie between 1101 and 1100 plus their length.
        mChatId = givenIntent.getIntExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mLorlebexId = sharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = sharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        mFbGender = sharedPreferences.getString(getString(R.string.PROPERTY_FB_GENDER), "female");
        mIsAdmin = sharedPreferences.getBoolean(getString(R.string.PROPERTY_USER_IS_ADMIN), false);

        // Fetched once here and reused on every resume.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

        layout_actionbar = (LinearLayout) findViewById(R.id.layout_actionbar);
        // For example, room 1103 gives index 2, so global_color2 here and global_back2 for the
        // fragment background below.
        layout_actionbar.setBackgroundColor(getResources().getColor(mActionBarColor[mChatId - 1101]));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater.inflate(R.layout.item_chat_header, null, false);

        fragment_chat = (FragmentChat) getSupportFragmentManager().findFragmentById(R.id.fragment_chat);
        fragment_chat.initializeGlobalChat(mHeaderView, mLorlebexId, mLorlebexKey, mIsAdmin, mChatId, mFbGender);
        fragment_chat.setBackgroundColor(mBackColor[mChatId - 1101]);

        txt_activeCount = (TextView) findViewById(R.id.txt_activeCount);
        txt_title = (TextView) findViewById(R.id.txt_title);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_commentNotification = (ImageButton) findViewById(R.id.btn_commentNotification);
        btn_messageNotification = (ImageButton) findViewById(R.id.btn_messageNotification);
        btn_friendNotification = (ImageButton) findViewById(R.id.btn_friendNotification);

        mLoadActiveCountHandler = new Handler();
        // After each load the runnable schedules itself again, forming a 30000 ms polling loop.
        // onResume starts the loop and onPause stops it by removing the pending callback.
        mLoadActiveCountRunnable = new Runnable() {
            @Override
            public void run()
            {
                loadGlobalChatCount();
                // Refers to itself through the field, which is already assigned by the time run
                // executes.
                mLoadActiveCountHandler.postDelayed(mLoadActiveCountRunnable, 30000);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if(v.equals(btn_back)) {
            finish();
        }
    }

    @Override
    public void onCommentAdded(Comment comment) {

    }

    @Override
    public void onCommentDeleted() {

    }

    private Handler mLoadActiveCountHandler;
    private Runnable mLoadActiveCountRunnable;

    private void loadGlobalChatCount() {
        // Every value is sent as a string; "" + mLorlebexId turns 7 into "7".
        Map<String, String> params = new HashMap<String, String>();
        params.put(getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(getString(R.string.PROPERTY_CHAT_GLOBAL), "" + mChatId);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_getGlobalChatCount), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response that carries the error key is ignored, and the views keep
                            // their previous count and title.
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                int count = response.getInt(mContext.getString(R.string.PROPERTY_CHAT_GLOBAL_COUNT));
                                String title = response.getString(mContext.getString(R.string.PROPERTY_CHAT_GLOBAL_TITLE));

                                txt_activeCount.setText("" + count);
                                txt_title.setText(title);

                            }
                        } catch (JSONException e) {
                            // Both fields are read before either view is set, so a missing or
                            // mistyped count or title lands here with neither view changed.
                            Log.d("error", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server failures are only printed; the next poll, 30 seconds later,
                // tries again.
                error.printStackTrace();
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Type codes placed in the result intent under PROPERTY_TYPE, so the caller can tell which
     * notification was accepted.
     */
    private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
    private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
    private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;

    @Override
    protected void onResume() {
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;

        // Done on every resume so that the shared singleton works with this activity's fragment
        // manager, buttons and listener.
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        mRandomChatListenerSingleton.setNotificationCommentView(btn_commentNotification);
        mRandomChatListenerSingleton.setNotificationMessageView(btn_messageNotification);
        mRandomChatListenerSingleton.setNotificationFriendView(btn_friendNotification);
        mRandomChatListenerSingleton.setRandomChatListener(new RandomChatListenerSingleton.RandomChatListener() {
            // Left empty, so search changes have no effect on this screen.
            @Override
            public void onSearchChanged(boolean newSearchValue) {

            }

            @Override
            public void onAcceptCommentNotification() {
                // The result intent carries only the type code; RESULT_OK plus finish hands
                // control back to the calling activity.
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_COMMENT_NOTIFICATION);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onAcceptMessageNotification() {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_MESSAGE_NOTIFICATION);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onAcceptFriendNotification() {
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_FRIEND_NOTIFICATION);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Called directly rather than posted, so the first count loads at once; run then queues
        // the next one.
        mLoadActiveCountRunnable.run();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removes the pending poll, so no count requests are sent while the screen is in the
        // background.
        mLoadActiveCountHandler.removeCallbacks(mLoadActiveCountRunnable);

        super.onPause();
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    /**
     * Action-bar colours, one per room, indexed by room id minus 1101.
     */
    private int[] mActionBarColor = {
            R.color.global_color0, R.color.global_color1, R.color.global_color2,
            R.color.global_color3, R.color.global_color4, R.color.global_color5,
            R.color.global_color6, R.color.global_color7};

    /**
     * Chat background colours, indexed the same way as mActionBarColor.
     */
    private int[] mBackColor = {
            R.color.global_back0, R.color.global_back1, R.color.global_back2,
            R.color.global_back3, R.color.global_back4, R.color.global_back5,
            R.color.global_back6, R.color.global_back7};

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed key/value pair into the saved state before the superclass adds its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
