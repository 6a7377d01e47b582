/*
 * Runs the screen that lists a user's friend requests and chats next to a live global feed line
 * and a one-on-one search toggle. onCreate wires views, the adapter and click handlers, and
 * onResume fetches requests and chats by Volley POSTs, starts a 3-second global message poll and a
 * 3-second icon flip, and registers a receiver for pushed feed messages; onPause removes the
 * receiver and both timers. Every request carries the id and key read from SharedPreferences,
 * which also hold chat titles and the global notification switch.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.adapters.AdapterMyChatExp;
import com.lorlebex.lorlebex.dto.Chat;
import com.lorlebex.lorlebex.dto.FriendRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that onClick below serves every button and layout registered
 * with setOnClickListener(this) in onCreate.
 */
public class ActivityMyChat extends FragmentActivity implements View.OnClickListener {

    // Handling the received Intents
    private final int RETURN_ACTION_TYPE = 0;
    /**
     * The RESULT_TYPE values are matched against the PROPERTY_TYPE extra of result intents;
     * request code 0 above is used for both child screens started for a result.
     */
    private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
    private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
    private final int RESULT_TYPE_SETTINGS = 4;
    /**
     * Both values are the repost interval of a self-rescheduling Runnable, so each poll and each
     * icon flip happens about every 3 seconds while the screen is resumed.
     */
    private final int GLOBAL_MESSAGE_DELAY = 3000; // in milliseconds
    private final int GLOBAL_CHAT_ANIMATION_DELAY = 3000; // in milliseconds

    /**
     * Drawables indexed by the letter id of a pushed global comment; the array order is the
     * mapping, and updateGlobalFeed rejects any index outside 0 to mLetters.length - 1 before
     * reading it.
     */
    private final int[] mLetters = { R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd,
            R.drawable.icon_ee, R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii,
            R.drawable.icon_jj, R.drawable.icon_kk, R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn,
            R.drawable.icon_pp, R.drawable.icon_qq, R.drawable.icon_rr, R.drawable.icon_ss, R.drawable.icon_tt,
            R.drawable.icon_uu, R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx, R.drawable.icon_yy,
            R.drawable.icon_zz, R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f,
            R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t, R.drawable.icon_d, R.drawable.icon_w,
            R.drawable.icon_c, R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g,
            R.drawable.icon_k, R.drawable.icon_i, R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h,
            R.drawable.icon_y, R.drawable.icon_n, R.drawable.icon_b, R.drawable.icon_apple, R.drawable.icon_balloon,
            R.drawable.icon_bee, R.drawable.icon_beetle, R.drawable.icon_bell, R.drawable.icon_bulb,
            R.drawable.icon_butterfly, R.drawable.icon_camera, R.drawable.icon_candy, R.drawable.icon_clock,
            R.drawable.icon_cloud, R.drawable.icon_clover, R.drawable.icon_diamond, R.drawable.icon_fire,
            R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses,
            R.drawable.icon_grape, R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2,
            R.drawable.icon_heel, R.drawable.icon_hourglass, R.drawable.icon_house, R.drawable.icon_lightning,
            R.drawable.icon_lips, R.drawable.icon_maple, R.drawable.icon_melon, R.drawable.icon_mic,
            R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug, R.drawable.icon_music,
            R.drawable.icon_mustache, R.drawable.icon_pc, R.drawable.icon_pill, R.drawable.icon_rain,
            R.drawable.icon_skull, R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout,
            R.drawable.icon_star, R.drawable.icon_sun, R.drawable.icon_umbrella, R.drawable.icon_watch,
            R.drawable.icon_whale, R.drawable.icon_zipper };
    /**
     * Eleven colour resources indexed by comment colour id 0 to 10; used both to tint a letter
     * icon and to colour plain feed text.
     */
    private final int[] mColors = { R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3,
            R.color.comment4, R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9,
            R.color.comment10};

    /**
     * The same object as this activity; the listeners use it for getString and to cast back to
     * FragmentActivity.
     */
    private Context mContext;
    /**
     * mAnimIdle spins the 1-on-1 icon while not searching and mAnimSearch pulses the back image
     * while searching; onCreate sets both to repeat forever.
     */
    private Animation mAnimIdle;
    private Animation mAnimSearch;
    /**
     * Preferences under PROPERTY_NAME; mEditor writes chat titles and the notification switch,
     * each write followed by apply(), which persists asynchronously.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * This screen reads the search state from this object and hands it its activity, views and
     * listener in onResume.
     */
    private RandomChatListenerSingleton mRandomChatListenerSingleton;
    private AdapterMyChatExp mAdapterMyChatExp;
    /**
     * Shared by reference with mAdapterMyChatExp: group 0 of the list shows mRequests and group 1
     * shows mChats, and positions from the adapter and the list index straight into them.
     */
    private ArrayList<FriendRequest> mRequests;
    private ArrayList<Chat> mChats;
    /**
     * Id and key sent with every server request; read once in onCreate, with defaults if never
     * stored.
     */
    private int mLorlebexId;
    private String mLorlebexKey;
    /**
     * Set while a rename dialog is open, and cleared only when a new title is saved; while it is
     * true, tapping a chat row does not open the chat.
     */
    private boolean mIsLongClicked;

    private ExpandableListView exp_my_chat;

    /**
     * Alternates between two images to flash the global notification icon: the first child shows
     * the on or off icon, the second its paired image.
     */
    private ViewSwitcher btn_globalChatNotification;
    private ImageView img_globalChatNotification1;
    private ImageView img_globalChatNotification2;
    /**
     * No click listeners are set on these here; they are only passed to the singleton in onResume.
     */
    private ImageButton btn_commentNotification;
    private ImageButton btn_messageNotification;
    private ImageButton btn_friendNotification;

    /**
     * Feed line made of text plus an optional tinted icon, filled by updateGlobalFeed from polls
     * and pushes.
     */
    private TextView txt_globalFeed;
    private ImageView img_icon;
    private LinearLayout layout_globalFeed;
    private ImageButton btn_compose;

    /**
     * Tapping the layout, icon_chat_1on1 or img_chat_1on1 toggles the search, and
     * setSearchAnimation swaps which images are visible.
     */
    private RelativeLayout layout_chat_1on1;
    private ImageButton img_chat_1on1_back;
    private ImageButton icon_chat_1on1;
    private ImageButton img_chat_1on1;

    private ImageButton btn_settings;
    private ImageButton btn_feed;

    /**
     * Enabled by the checked-count rule in the adapter listener: rename only when exactly one chat
     * is checked, delete when one or more are.
     */
    private Button btn_rename;
    private Button btn_delete;

    // for getting messages from the server
    private int mMessageId;
    /**
     * Each Runnable reposts itself on its Handler, so removeCallbacks in onPause is the only thing
     * that stops these loops. mMessageId above holds the last global message id returned by the
     * server and is sent with the next poll.
     */
    private Handler mLoadGlobalMessageTask;
    private Runnable mLoadGlobalMessageRunnable;
    private Handler mGlobalChatAnimationTask;
    private Runnable mGlobalChatAnimationRunnable;
    /**
     * Copy of the stored global notification switch; toggled in onClick and then written both to
     * preferences and to the server.
     */
    private boolean mGlobalNotification;
    /**
     * Read in onResume; chatReceiver acts only on pushes whose chat id equals this value.
     */
    private int mChatId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_chat);
        mContext = this;

        // Retrieving lorlebex Id and key from SharedPreferences
        mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        // A single editor is kept for the activity's whole life.
        mEditor = mSharedPreferences.edit();
        mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
        // user's global chat notification setting
        mGlobalNotification = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), false);

        // onResume later points the same instance at this activity again through
        // setNewFragmentActivity.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(),
                mLorlebexId, mLorlebexKey);
        // Both lists start empty and are filled only by the response callbacks of loadMyRequests
        // and loadMyChats.
        mRequests = new ArrayList<FriendRequest>();
        mChats = new ArrayList<Chat>();

        // Called by the adapter when a chat's checkbox changes: the flag is stored on the Chat,
        // then every chat is recounted to set the buttons. Example: checking a second chat gives
        // countChecked 2, so delete stays enabled and rename is disabled; unchecking both gives 0
        // and disables both. btn_delete and btn_rename are assigned further down, which works
        // because a check can only happen once the list is shown.
        mAdapterMyChatExp = new AdapterMyChatExp(mContext, mRequests, mChats,
                new AdapterMyChatExp.ChatCheckedListener() {
                    @Override
                    public void onChatCheckChanged(int position, boolean isChecked) {
                        mChats.get(position).setChecked(isChecked);

                        int countChecked = 0;
                        for (int i = 0, size = mChats.size(); i < size; i++) {
                            if (mChats.get(i).isChecked()) countChecked++;
                        }
                        if (countChecked <= 0) {
                            btn_delete.setEnabled(false);
                            btn_rename.setEnabled(false);
                        } else if (countChecked == 1) {
                            btn_delete.setEnabled(true);
                            btn_rename.setEnabled(true);
                        } else {
                            btn_delete.setEnabled(true);
                            btn_rename.setEnabled(false);
                        }
                    }
                });

        btn_rename = (Button) findViewById(R.id.btn_rename);
        btn_rename.setOnClickListener(this);
        // Both buttons start disabled because no chat is checked yet.
        btn_rename.setEnabled(false);

        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        btn_delete.setEnabled(false);

        btn_feed = (ImageButton) findViewById(R.id.btn_feed);
        btn_feed.setOnClickListener(this);

        btn_settings = (ImageButton) findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(this);

        // Group 0 holds friend requests and group 1 holds chats; the expandGroup calls below open
        // both.
        exp_my_chat = (ExpandableListView) findViewById(R.id.exp_my_chat);
        // adapter for messages and chats
        exp_my_chat.setAdapter(mAdapterMyChatExp);

        // expanded by default
        exp_my_chat.expandGroup(0);
        exp_my_chat.expandGroup(1);

        // Group 0 rows open DialogRequest for that request and group 1 rows open ActivityChat;
        // returning false leaves the click unconsumed by this listener.
        exp_my_chat.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, final int childPosition, long id) {
                if (groupPosition == 0) { // friend request
                    // launch friend request dialog box
                    FriendRequest request = mRequests.get(childPosition);

                    // The arguments carry the credentials plus the request id, gender, title and
                    // message of the FriendRequest at childPosition.
                    Bundle args = new Bundle();
                    args.putInt(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
                    args.putString(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
                    args.putInt(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_ID), request.getRequestId());
                    args.putString(mContext.getString(R.string.PROPERTY_FB_GENDER), request.getFbGender());
                    args.putString(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_TITLE), request.getTitle());
                    args.putString(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST_MESSAGE), request.getMessage());

                    DialogRequest dialogRequest = new DialogRequest();
                    dialogRequest.setArguments(args);
                    dialogRequest.setFriendRequestListener(new DialogRequest.FriendRequestListener() {
                        // After a decline both lists are refetched from the server rather than
                        // edited locally.
                        public void friendDeclined() {
                            // Reload request and chat list if user declines
                            loadMyRequests();
                            loadMyChats();
                        }

                        // lorlebexId is the id passed back by the dialog; after the refetch, a
                        // DialogReport opens with it as the report id and report type "2".
                        public void friendReported(int lorlebexId) {
                            // Reload request and chat list if user reports
                            loadMyRequests();
                            loadMyChats();
                            // launch report dialog box
                            DialogReport reportDialog = new DialogReport();
                            Bundle args = new Bundle();
                            args.putInt(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
                            args.putString(getString(R.string.PROPERTY_REPORT_TYPE), "2");
                            args.putInt(getString(R.string.PROPERTY_REPORT_ID), lorlebexId);
                            reportDialog.setArguments(args);
                            reportDialog.show(getSupportFragmentManager(), "report");
                        }
                    });
                    if (dialogRequest != null) {
                        dialogRequest.show(((FragmentActivity) mContext).getSupportFragmentManager(), "friendRequest");
                    }
                } else if (groupPosition == 1) { // chats
                    // Keeps a chat from opening while its rename dialog is in progress.
                    if (!mIsLongClicked) { // no "rename" operation in progress
                        // launch chat
                        final Chat chat = mChats.get(childPosition);
                        // ActivityChat receives the chat id, both colour and letter pairs, the
                        // timer flag and the title; it is started without a request code, so its
                        // result never reaches onActivityResult.
                        Intent intent_chat  = new Intent(mContext, ActivityChat.class);
                        intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_ID), chat.getChatId());
                        intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_COLOR_ID), chat.getColorId());
                        intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_LETTER_ID), chat.getLetterId());
                        intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_COLOR_ID), chat.getPartnerColorId());
                        intent_chat.putExtra(getString(R.string.PROPERTY_CHAT_PARTNER_LETTER_ID), chat.getPartnerLetterId());
                        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_SHOW_TIMER), chat.isShowTimer());
                        intent_chat.putExtra(mContext.getString(R.string.PROPERTY_CHAT_TITLE), chat.getChatTitle());
                        startActivity(intent_chat);
                    }
                }
                return false;
            }
        });

        // A long press on a chat row opens the same rename dialog as the rename button, for that
        // row and without touching its checked state. The id is decoded as a packed position, and
        // group rows and friend request rows are ignored.
        exp_my_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (ExpandableListView.getPackedPositionType(id) ==
                        ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    final int childPosition = ExpandableListView.getPackedPositionChild(id);

                    if (groupPosition == 1) { // chat
                        // launch chat title dialog box
                        mIsLongClicked = true;
                        Bundle args = new Bundle();
                        args.putString(getString(R.string.PROPERTY_CHAT_TITLE), mChats.get(childPosition).getChatTitle());

                        DialogChatTitle dialog = new DialogChatTitle();
                        // Non-cancelable, so back presses and outside taps do not close it;
                        // mIsLongClicked is cleared only in onChatTitleUpdated.
                        dialog.setCancelable(false);
                        dialog.setArguments(args);

                        // The title is stored under PROPERTY_CHAT_TITLE plus the chat id, the key
                        // loadMyChats reads, so it survives the next refetch; for chat 42 the key
                        // is that title string followed by "42". childPosition is the row index at
                        // the time of the long press.
                        dialog.setChatTitleDialogListener(new DialogChatTitle.ChatTitleDialogListener() {
                            @Override
                            public void onChatTitleUpdated(String chatTitle) {
                                // store the new chat title locally
                                mEditor.putString(getString(R.string.PROPERTY_CHAT_TITLE) +
                                                mChats.get(childPosition).getChatId(), chatTitle);
                                mEditor.apply();

                                // update chats list with new chat title
                                mChats.get(childPosition).setChatTitle(chatTitle);
                                mAdapterMyChatExp.reloadChats(mChats);

                                mIsLongClicked = false;
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "chatTitle");
                    }
                }
                return false;
            }
        });

        // Restores the icon pair that matches the saved switch; the flip between the two images
        // starts in onResume.
        btn_globalChatNotification = (ViewSwitcher) findViewById(R.id.btn_globalChatNotification);
        btn_globalChatNotification.setOnClickListener(this);
        img_globalChatNotification1 = (ImageView) findViewById(R.id.img_globalChatNotification1);
        img_globalChatNotification2 = (ImageView) findViewById(R.id.img_globalChatNotification2);
        // set notification state based on user setting
        if (mGlobalNotification) {
            img_globalChatNotification1.setImageResource(R.drawable.icon_wechaton);
            img_globalChatNotification2.setImageResource(R.drawable.icon_wechat2);
        } else {
            img_globalChatNotification1.setImageResource(R.drawable.icon_wechatoff);
            img_globalChatNotification2.setImageResource(R.drawable.icon_wechat);
        }

        layout_globalFeed = (LinearLayout) findViewById(R.id.layout_globalFeed);
        layout_globalFeed.setOnClickListener(this);
        img_icon = (ImageView) findViewById(R.id.img_icon);
        txt_globalFeed = (TextView) findViewById(R.id.txt_globalFeed);
        btn_compose = (ImageButton) findViewById(R.id.btn_compose);
        btn_compose.setOnClickListener(this);

        layout_chat_1on1 = (RelativeLayout) findViewById(R.id.layout_chat_1on1);
        layout_chat_1on1.setOnClickListener(this);
        icon_chat_1on1 = (ImageButton) findViewById(R.id.icon_chat_1on1);
        icon_chat_1on1.setOnClickListener(this);
        img_chat_1on1 = (ImageButton) findViewById(R.id.img_chat_1on1);
        img_chat_1on1.setOnClickListener(this);
        img_chat_1on1_back = (ImageButton) findViewById(R.id.img_chat_1on1_back);
        img_chat_1on1_back.setOnClickListener(this);

        btn_commentNotification = (ImageButton) findViewById(R.id.btn_commentNotification);
        btn_messageNotification = (ImageButton) findViewById(R.id.btn_messageNotification);
        btn_friendNotification = (ImageButton) findViewById(R.id.btn_friendNotification);

        // INFINITE repeat with REVERSE mode makes each animation play forward then backward until
        // it is cleared.
        mAnimIdle = AnimationUtils.loadAnimation(mContext, R.anim.anim_spin);
        mAnimIdle.setRepeatCount(Animation.INFINITE);
        mAnimIdle.setRepeatMode(Animation.REVERSE);

        mAnimSearch = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_fade_in);
        mAnimSearch.setRepeatCount(Animation.INFINITE);
        mAnimSearch.setRepeatMode(Animation.REVERSE);

        // update search animation if we are already searching
        setSearchAnimation(mRandomChatListenerSingleton.getSearchState());

        // The first poll sends message id 0; later polls send the id from the last answer.
        mMessageId = 0;
        // Made on the main thread in onCreate, so the runnable and the request it queues start on
        // the UI thread.
        mLoadGlobalMessageTask = new Handler();
        // Polls once, then reposts itself; it is first run in onResume, not here.
        mLoadGlobalMessageRunnable = new Runnable() {
            @Override
            public void run() {
                loadGlobalMessage();
                mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
            }
        };
    }

    /**
     * Cancels any pending flip, builds a new Handler and Runnable and runs it at once, so the icon
     * flips straight away and then every GLOBAL_CHAT_ANIMATION_DELAY ms. Called from onResume and
     * after the switch is toggled, so the cycle restarts from that moment.
     */
    public void restartGlobalChatAnimation() {
        if (mGlobalChatAnimationTask != null) {
            mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
        }
        mGlobalChatAnimationTask = new Handler();
        mGlobalChatAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                // The switcher has two children: show child 1 when child 0 is displayed, otherwise
                // go back to child 0.
                if (btn_globalChatNotification.getDisplayedChild() == 0) {
                    btn_globalChatNotification.showNext();
                } else {
                    btn_globalChatNotification.showPrevious();
                }
                mGlobalChatAnimationTask.postDelayed(mGlobalChatAnimationRunnable, GLOBAL_CHAT_ANIMATION_DELAY);
            }
        };
        mGlobalChatAnimationRunnable.run();
    }

    /**
     * Dispatches on which registered view was tapped; each branch handles one control.
     */
    public void onClick(View view) {
        // Opens the title dialog for the first checked chat only, then disables both buttons at
        // once; that chat stays checked until a new title is saved, which clears its flag as well.
        if (view.equals(btn_rename)) {
            int position = -1;
            for (int i = 0, size = mChats.size(); i < size; i++) {
                if (mChats.get(i).isChecked()) {
                    position = i;
                    // launch chat title dialog box
                    mIsLongClicked = true;
                    Bundle args = new Bundle();
                    args.putString(getString(R.string.PROPERTY_CHAT_TITLE), mChats.get(position).getChatTitle());
                    final int position_final = position;

                    DialogChatTitle dialog = new DialogChatTitle();
                    dialog.setCancelable(false);
                    dialog.setArguments(args);

                    dialog.setChatTitleDialogListener(new DialogChatTitle.ChatTitleDialogListener() {
                        @Override
                        public void onChatTitleUpdated(String chatTitle) {
                            // store the new chat title locally
                            mEditor.putString(getString(R.string.PROPERTY_CHAT_TITLE) +
                                    mChats.get(position_final).getChatId(), chatTitle);
                            mEditor.apply();

                            // update chats list with new chat title
                            mChats.get(position_final).setChatTitle(chatTitle);
                            mChats.get(position_final).setChecked(false);
                            mAdapterMyChatExp.reloadChats(mChats);

                            mIsLongClicked = false;
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "chatTitle");
                    break;
                }
            }
            btn_rename.setEnabled(false);
            btn_delete.setEnabled(false);
        } else if (view.equals(btn_delete)) {
            for (int i = 0, size = mChats.size(); i < size; i++) {
                if (mChats.get(i).isChecked()) {
                    deleteChat(mChats.get(i));
                }
            }
            btn_rename.setEnabled(false);
            btn_delete.setEnabled(false);
        } else if (view.equals(btn_globalChatNotification)) {
            if (mGlobalNotification) {
                mGlobalNotification = false;
                img_globalChatNotification1.setImageResource(R.drawable.icon_wechatoff);
                img_globalChatNotification2.setImageResource(R.drawable.icon_wechat);
            } else {
                mGlobalNotification = true;
                img_globalChatNotification1.setImageResource(R.drawable.icon_wechaton);
                img_globalChatNotification2.setImageResource(R.drawable.icon_wechat2);
            }
            restartGlobalChatAnimation();
            setGlobalNotification(mGlobalNotification);
            // update Global Chat notification setting to SharedPreferences
            mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), mGlobalNotification);
            mEditor.apply();
        } else if (view.equals(layout_globalFeed)) {
            Intent intent_globalChatGrid  = new Intent(mContext, ActivityGlobalChatGrid.class);
            startActivityForResult(intent_globalChatGrid, RETURN_ACTION_TYPE);
        } else if (view.equals(btn_compose)) {
            Intent intent_compose  = new Intent(mContext, ActivityCompose.class);
            startActivityForResult(intent_compose, RETURN_ACTION_TYPE);
        } else if (view.equals(btn_feed)) {
            // Leaves without setting a result.
            finish();
        } else if (view.equals(layout_chat_1on1) || view.equals(icon_chat_1on1) || view.equals(img_chat_1on1)) {
            if (mRandomChatListenerSingleton.getSearchState()) {
                mRandomChatListenerSingleton.stopSearch();
            } else {
                mRandomChatListenerSingleton.startSearch();
            }
            // update search animation
            setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
        } else if (view.equals(btn_settings)) {
            // Finishes with RESULT_TYPE_SETTINGS so the caller receives it in its own
            // onActivityResult.
            Intent data = new Intent();
            data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_SETTINGS);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * When searching, the idle icon is hidden and stopped, the back image is shown and pulsed and
     * the connecting image is set; when idle, each step is reversed. Called from onCreate, after a
     * toggle and from the singleton's onSearchChanged.
     */
    public void setSearchAnimation(boolean isSearching) {
        if (isSearching) {
            icon_chat_1on1.setVisibility(View.INVISIBLE);
            icon_chat_1on1.clearAnimation();
            img_chat_1on1_back.setVisibility(View.VISIBLE);
            img_chat_1on1_back.startAnimation(mAnimSearch);
            img_chat_1on1.setImageResource(R.drawable.icon_connecting);
        } else {
            icon_chat_1on1.setVisibility(View.VISIBLE);
            icon_chat_1on1.startAnimation(mAnimIdle);
            img_chat_1on1_back.setVisibility(View.INVISIBLE);
            img_chat_1on1_back.clearAnimation();
            img_chat_1on1.setImageResource(R.drawable.icon_1on1);
        }
    }

    /**
     * POSTs the id, key and chat id; on an answer without an error key that exact Chat object is
     * removed and the adapter reloaded, and a network failure shows the no-internet toast.
     */
    private void deleteChat(final Chat chat) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_CHAT_ID), "" + chat.getChatId());

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                (Request.Method.POST, getString(R.string.server_deleteChat), params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Update the chats list; an error answer keeps the chat, as the server does
                        if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                            mChats.remove(chat);
                            mAdapterMyChatExp.reloadChats(mChats);
                        } else {
                            showToast(getString(R.string.error_server_down));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(getString(R.string.error_no_internet));
                        error.printStackTrace();
                    }
                });
        // Requests go through the shared Volley queue, which delivers callbacks on the main
        // thread, so the callbacks here may touch mChats and views.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Refetches all friend requests. The list is cleared first, then filled from the
     * PROPERTY_FRIEND_REQUEST array only when there is no error key and count is above 0, and the
     * adapter is reloaded; so an error answer or count 0 shows an empty group. A JSON parse
     * failure shows the server-down toast instead of reloading the adapter.
     */
    private void loadMyRequests() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                (Request.Method.POST, getString(R.string.server_getFriendRequests), params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            mRequests.clear();

                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                int count = response.getInt(mContext.getString(R.string.PROPERTY_COUNT));
                                if (count > 0) {
                                    JSONArray myRequests = response.getJSONArray(mContext.getString(R.string.PROPERTY_FRIEND_REQUEST));
                                    for (int i = 0, size = myRequests.length(); i < size; i++) {
                                        FriendRequest request = new FriendRequest(mContext, myRequests.getJSONObject(i));
                                        mRequests.add(request);
                                    }
                                }
                            }
                            // pass request result to Adapter to update ExpandableListView
                            mAdapterMyChatExp.reloadRequests(mRequests);
                        } catch (JSONException e) {
                            Log.d("error", e.toString());
                            showToast(getString(R.string.error_server_down));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(getString(R.string.error_no_internet));
                        error.printStackTrace();
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Follows the same pattern for chats, but each chat's title comes from preferences under
     * PROPERTY_CHAT_TITLE plus the chat id, defaulting to "Anonymous". That title is written back,
     * so every listed chat ends up with a stored title, which a rename then overwrites.
     */
    private void loadMyChats() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                (Request.Method.POST, getString(R.string.server_getMyChats), params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            mChats.clear();

                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                int count = response.getInt(mContext.getString(R.string.PROPERTY_COUNT));
                                if (count > 0) {
                                    JSONArray myChats = response.getJSONArray(mContext.getString(R.string.PROPERTY_CHAT));
                                    for (int i = 0, size = myChats.length(); i < size; i++) {
                                        // check for custom chat title stored locally and use that instead
                                        JSONObject chatJSON = myChats.getJSONObject(i);
                                        int chatId = chatJSON.getInt(getString(R.string.PROPERTY_CHAT_ID));
                                        // if no custom chat title, the name will be "Anonymous"
                                        String chatName = mSharedPreferences.getString(getString(R.string.PROPERTY_CHAT_TITLE) +
                                                chatId, "Anonymous");

                                        // rebuild the chat with the new chat name and chatJSON
                                        Chat chat = new Chat(mContext, chatName, chatJSON);
                                        // save the chat name locally
                                        mEditor.putString(getString(R.string.PROPERTY_CHAT_TITLE) + chatId, chatName);
                                        mEditor.apply();
                                        mChats.add(chat);
                                    }
                                }
                            }
                            // pass chat result to Adapter to update ExpandableListView
                            mAdapterMyChatExp.reloadChats(mChats);
                        } catch (JSONException e) {
                            Log.d("error", e.toString());
                            showToast(getString(R.string.error_server_down));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(getString(R.string.error_no_internet));
                        error.printStackTrace();
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Posts the credentials, the last message id and filters read fresh on every poll (location
     * default 1, over-18 default true, over-25 default false), with booleans sent as "1" or "0".
     * An answer without an error key updates mMessageId and shows the message as coloured text
     * without an icon; failures are only logged, and the next poll is already scheduled by the
     * runnable whatever the outcome.
     */
    private void loadGlobalMessage() {
        // getting user settings from SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        int locationId = sharedPreferences.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
        boolean over18 = sharedPreferences.getBoolean(getString(R.string.PROPERTY_OVER18), true);
        boolean over25 = sharedPreferences.getBoolean(getString(R.string.PROPERTY_OVER25), false);

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_MESSAGE_ID), "" + mMessageId);
        params.put(mContext.getString(R.string.PROPERTY_OVER18), over18 ? "1" : "0");
        params.put(mContext.getString(R.string.PROPERTY_OVER25), over25 ? "1" : "0");
        params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), locationId + "");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                (Request.Method.POST, getString(R.string.server_getGlobalMessage), params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.has(getString(R.string.PROPERTY_ERROR))) {
                                // get the global message and the color to update the text
                                mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
                                String message = response.getString(getString(R.string.PROPERTY_MESSAGE));
                                int commentColor = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
                                // letterId 0 is not used because showLetter is false, so only
                                // commentColor is range-checked.
                                updateGlobalFeed(message, false, 0, commentColor);
                            }
                        } catch (JSONException e) {
                            Log.d("error", e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Invalid colour ids, or invalid letter ids when a letter is to be shown, leave the feed
     * unchanged: with eleven colours, colorId 11 returns at once. With a letter, the icon is
     * tinted with the colour and the text turns black; without one, the icon is hidden and the
     * text takes the colour.
     */
    public void updateGlobalFeed(String message, boolean showLetter, int letterId, int colorId) {
        if (colorId < 0 || colorId >= mColors.length
                || (showLetter && (letterId < 0 || letterId >= mLetters.length))) {
            return;
        }
        Resources resources = getResources();
        if (showLetter) {
            Drawable letter = resources.getDrawable(mLetters[letterId]);
            // mutate() gives this drawable its own state, so the colour filter does not carry over
            // to other uses of the same resource.
            letter.mutate().setColorFilter(resources.getColor(mColors[colorId]), PorterDuff.Mode.MULTIPLY);
            img_icon.setImageDrawable(letter);
            img_icon.setVisibility(View.VISIBLE);
            txt_globalFeed.setTextColor(resources.getColor(R.color.black));
        } else {
            // GONE rather than INVISIBLE, so the text takes the icon's space.
            img_icon.setVisibility(View.GONE);
            txt_globalFeed.setTextColor(resources.getColor(mColors[colorId]));
        }
        txt_globalFeed.setText(message);
    }

    // change notification setting on the server side
    private void setGlobalNotification(boolean isEnabled) {
        // Sends the switch as "1" or "0"; the caller has already changed the UI and the
        // preference, and a failure only shows a toast.
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), isEnabled ? "1" : "0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
                (Request.Method.POST, getString(R.string.server_setGlobalNotification), params, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                            showToast(getString(R.string.error_server_down));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showToast(getString(R.string.error_no_internet));
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Handles OK results for request code 0 that carry data. The comment type is passed on as this
     * screen's result before finishing; any other type, including 0 when the extra is missing,
     * refetches requests and chats.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == RETURN_ACTION_TYPE) {
            if (data != null) {
                int returnType = data.getIntExtra(getString(R.string.PROPERTY_TYPE), 0);
                if (returnType == RESULT_TYPE_COMMENT_NOTIFICATION) {
                    // accepted incoming comment notification
                    // pass the result back to the caller
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else if (returnType == RESULT_TYPE_MESSAGE_NOTIFICATION) {
                    // accepted incoming message notification
                    // global message refreshes itself periodically,
                    // but we need refresh friend requests and chats manually
                    loadMyRequests();
                    loadMyChats();
                } else {
                    loadMyRequests();
                    loadMyChats();
                }
            }
        }
        // The superclass call lets FragmentActivity pass results on to its fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-creates everything onPause removes and refetches both lists each time the screen comes
     * back to the front.
     */
    @Override
    protected void onResume() {
        // update the activity context and view objects for Application lifecycle handler and notification listeners
        ApplicationLifecycleHandler.mContext = this;
        ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
        ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
        // The singleton's activity, views and listener are replaced on every resume so they refer
        // to this instance.
        mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
        mRandomChatListenerSingleton.setNotificationCommentView(btn_commentNotification);
        mRandomChatListenerSingleton.setNotificationMessageView(btn_messageNotification);
        mRandomChatListenerSingleton.setNotificationFriendView(btn_friendNotification);

        // Accepting a comment notification finishes this screen with
        // RESULT_TYPE_COMMENT_NOTIFICATION for the caller; message and friend notifications only
        // refetch both lists here.
        mRandomChatListenerSingleton.setRandomChatListener(new RandomChatListenerSingleton.RandomChatListener() {
            @Override
            public void onSearchChanged(boolean isSearching) {
                setSearchAnimation(isSearching);
            }

            @Override
            public void onAcceptCommentNotification() {
                // pass the result back to the caller
                Intent data = new Intent();
                data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_COMMENT_NOTIFICATION);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onAcceptMessageNotification() {
                // we are already in the messages page,
                // just reload friend requests and chats
                loadMyRequests();
                loadMyChats();
            }

            @Override
            public void onAcceptFriendNotification() {
                // we are already in the messages page,
                // just reload friend requests and chats
                loadMyRequests();
                loadMyChats();
            }
        });

        // id of the global chat whose notifications are shown in the feed
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        sharedPreferences.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
        // mChatId has to be set before the receiver is registered below, because onReceive
        // compares each push against it.
        mChatId = sharedPreferences.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);

        // Both timers start now: the icon flips and the first poll is sent at once, not after one
        // delay.
        restartGlobalChatAnimation();
        mLoadGlobalMessageRunnable.run();

        // enable chat notification and stop it from being broadcasted to other activities
        IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        // Only senders holding the c2dm SEND permission are delivered, and priority 1 puts this
        // receiver ahead of default-priority receivers of an ordered broadcast, which
        // abortBroadcast in chatReceiver depends on.
        intentFilter.setPriority(1);
        registerReceiver(chatReceiver, intentFilter, "com.google.android.c2dm.permission.SEND", null);

        // load existing friend requests
        loadMyRequests();

        // load existing chats
        loadMyChats();

        super.onResume();
    }

    @Override
    protected void onPause() {
        // disable chat notification
        unregisterReceiver(chatReceiver);
        // Removing the callbacks stops polling and flipping while the screen is hidden; onResume
        // always sets mGlobalChatAnimationTask before this runs.
        mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
        mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);
        super.onPause();
        // Fade transition used when this screen leaves the foreground.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    // Display Toast centered on the screen
    private void showToast(String text) {
        Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        // Centres the toast on the screen instead of the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        outstate.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outstate);
    }

    /**
     * While resumed, shows a pushed message in the feed only when its type is PROPERTY_CHAT and
     * its chat id equals mChatId, then aborts the broadcast; every other push passes through
     * untouched.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If this is a chat notification for the global chat, handle it... otherwise, ignore it!
            String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
            if (type != null && type.equals(getString(R.string.PROPERTY_CHAT))) {
                // The push extras arrive as strings and are parsed to int.
                int chatId = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)));
                if (mChatId == chatId) {
                    // Show the received message in the global feed
                    int letter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
                    int color = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
                    String message = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));
                    // An out-of-range letter or colour leaves the feed unchanged, but the
                    // broadcast is still aborted below.
                    updateGlobalFeed(message, true, letter, color);
                    // Stop the broadcast from reaching any more receivers
                    abortBroadcast();
                }
            }
        }
    };

}
