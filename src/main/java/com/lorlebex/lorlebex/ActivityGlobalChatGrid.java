/*
 * Shows a grid of global chat rooms with their live counts and titles, plus a one-line feed that
 * polls the server for the latest global message and also takes chat pushes for the selected room.
 * onCreate binds views and builds the repeating tasks, onResume starts them along with the count
 * request and the push receiver, and onPause stops them again, so the two must stay paired. Room
 * choice, the notification toggle and the session credentials live in one SharedPreferences file
 * shared with other screens. Random one-on-one search is delegated to RandomChatListenerSingleton,
 * whose callbacks can end this activity with a typed result for the caller.
 */
package com.lorlebex.lorlebex;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.views.GlobalChatButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGlobalChatGrid extends FragmentActivity implements View.OnClickListener {

    private SharedPreferences mSharedPreferences;
    /**
     * Kept for the whole activity and reused by the notification toggle and the room buttons; each
     * write is followed by apply(), which saves in the background.
     */
    private SharedPreferences.Editor mEditor;

	private ImageButton btn_commentNotification;
	private ImageButton btn_messageNotification;
	private ImageButton btn_friendNotification;
	private ViewSwitcher btn_globalChatNotification;
	private ImageView img_globalChatNotification1;
	private ImageView img_globalChatNotification2;
	private ImageButton btn_compose;
	private TextView txt_global_message;
	private ImageButton btn_feed;
	private ImageButton btn_myChat;
	private ImageButton img_chat_1on1_back;
	private RelativeLayout layout_chat_1on1;
	private ImageButton icon_chat_1on1;
	private ImageButton img_chat_1on1;
	private ImageView img_icon;
	private TextView txt_globalFeed;

    private Context mContext;

    private int mLorlebexId;
    private String mLorlebexKey;

	/**
	 * Request code for every child started for a result here; onActivityResult only forwards
	 * results that carry this code.
	 */
	private final int RETURN_ACTION_TYPE = 0;
	/**
	 * The three result type codes are put under PROPERTY_TYPE when a singleton notification is
	 * accepted, so the calling activity can tell which screen to open.
	 */
	private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
	private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
	private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;
	/**
	 * Number of room buttons; also the exact array length loadGlobalChatCount accepts, and the
	 * span of chat ids 1101 to 1108 that map to indexes 0 to 7.
	 */
	private final int CHAT_COUNT = 8;
	/**
	 * Icon drawables chosen by the letter index that pushes carry; updateGlobalFeed rejects any
	 * index outside this array.
	 */
	private final int[] mLetters = new int[] {R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd, R.drawable.icon_ee, R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii, R.drawable.icon_jj, R.drawable.icon_kk, R.drawable.icon_ll,
												R.drawable.icon_mm, R.drawable.icon_nn, R.drawable.icon_pp, R.drawable.icon_qq, R.drawable.icon_rr, R.drawable.icon_ss, R.drawable.icon_tt, R.drawable.icon_uu, R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx, R.drawable.icon_yy, R.drawable.icon_zz,
												R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f, R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t, R.drawable.icon_d, R.drawable.icon_w, R.drawable.icon_c, R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g, R.drawable.icon_k, R.drawable.icon_i,
												R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h, R.drawable.icon_y, R.drawable.icon_n, R.drawable.icon_b, R.drawable.icon_apple, R.drawable.icon_balloon, R.drawable.icon_bee, R.drawable.icon_beetle, R.drawable.icon_bell, R.drawable.icon_bulb,
											 	R.drawable.icon_butterfly, R.drawable.icon_camera, R.drawable.icon_candy, R.drawable.icon_clock, R.drawable.icon_cloud, R.drawable.icon_clover, R.drawable.icon_diamond, R.drawable.icon_fire, R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses,
												R.drawable.icon_grape, R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2, R.drawable.icon_heel, R.drawable.icon_hourglass, R.drawable.icon_house, R.drawable.icon_lightning, R.drawable.icon_lips, R.drawable.icon_maple, R.drawable.icon_melon, R.drawable.icon_mic,
												R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug, R.drawable.icon_music, R.drawable.icon_mustache, R.drawable.icon_pc, R.drawable.icon_pill, R.drawable.icon_rain, R.drawable.icon_skull, R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout,
												R.drawable.icon_star, R.drawable.icon_sun, R.drawable.icon_umbrella, R.drawable.icon_watch, R.drawable.icon_whale, R.drawable.icon_zipper };
	/**
	 * Tint colors picked by index; with eleven entries only 0 to 10 are accepted, so a color of 11
	 * drops the whole feed update.
	 */
	private final int[] mColors = new int[] {R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3, R.color.comment4, R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10};

	/**
	 * Both delays are in milliseconds, so the feed poll and the icon flip each repeat every three
	 * seconds.
	 */
	private final int GLOBAL_MESSAGE_DELAY = 3000;
	private final int GLOBAL_CHAT_ANIMATION_DELAY = 3000;
	
	/**
	 * Current state of the global notification toggle, read from preferences in onCreate and
	 * flipped in onClick.
	 */
	private boolean mGlobalNotification;
	private Handler mGlobalChatAnimationTask;
	private Runnable mGlobalChatAnimationRunnable;
	private Handler mLoadGlobalMessageTask;
	private Runnable mLoadGlobalMessageRunnable;
	/**
	 * Selected room id read from preferences in onResume; pushes for any other room are ignored.
	 */
	private int mChatId;
	/**
	 * Last message id the server returned; it is sent with each poll, and the reply's id replaces
	 * it.
	 */
	private int mMessageId;
	private GlobalChatButton[] btn_chat = new GlobalChatButton[CHAT_COUNT];
	private GlobalChatButton btn_chat_count;
	
	private RandomChatListenerSingleton mRandomChatListenerSingleton;
	private Animation mAnimSearch;
	private Animation mAnimIdle;

    /**
     * Ordered broadcast receiver for chat pushes, registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
            int letter;
            int color;
            try {
                // Integer.parseInt throws NumberFormatException on a null or non-numeric chat id,
                // so a push lacking one falls into the catch and is dropped like a non-chat push.
                if (type==null || !type.equals(getString(R.string.PROPERTY_CHAT)) || mChatId!=Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)))) {
                    return;
                }

                letter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
                color = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
            } catch (NumberFormatException e) {
                return;
            }
            String content = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));

            // Pushes always show the tinted icon; updateGlobalFeed still drops them if letter or
            // color is out of range.
            updateGlobalFeed(content, true, letter, color);
            // Aborting stops lower-priority receivers from also handling this push, and it happens
            // only for messages of the selected room, since every other case returned above.
            abortBroadcast();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_global_chat_grid);

        mContext = this;

        // Uses the same preference file as loadGlobalMessage and onResume, so values written here
        // are the ones they read.
        mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        // Credentials fall back to defaults when absent; they are sent as-is with every server
        // request below.
        mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
        mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");

        mGlobalNotification = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), false);
        // The singleton is shared across screens, so it is created or fetched with this activity's
        // fragment manager; onResume rebinds it each time.
        mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

		btn_globalChatNotification = (ViewSwitcher)findViewById(R.id.btn_globalChatNotification);
		btn_globalChatNotification.setOnClickListener(this);
		
		img_globalChatNotification1 = (ImageView)findViewById(R.id.img_globalChatNotification1);
		img_globalChatNotification2 = (ImageView)findViewById(R.id.img_globalChatNotification2);
		// The icon pair matches the saved state; onClick swaps the same two images when the state
		// flips.
		if (mGlobalNotification) {
			img_globalChatNotification1.setImageResource(R.drawable.icon_wechaton);
			img_globalChatNotification2.setImageResource(R.drawable.icon_wechat2);
		} else {
			img_globalChatNotification1.setImageResource(R.drawable.icon_wechatoff);
			img_globalChatNotification2.setImageResource(R.drawable.icon_wechat);
		}
		
		img_icon = (ImageView)findViewById(R.id.img_icon);
		txt_globalFeed = (TextView)findViewById(R.id.txt_globalFeed);
		
		btn_compose = (ImageButton)findViewById(R.id.btn_compose);
		btn_compose.setOnClickListener(this);

		txt_global_message = (TextView)findViewById(R.id.txt_global_message);
		// A TextView only scrolls as a marquee while selected, so this keeps the message line
		// moving.
		txt_global_message.setSelected(true);

		btn_feed = (ImageButton)findViewById(R.id.btn_feed);
		btn_feed.setOnClickListener(this);
		btn_myChat = (ImageButton)findViewById(R.id.btn_myChat);
		btn_myChat.setOnClickListener(this);
		layout_chat_1on1 = (RelativeLayout)findViewById(R.id.layout_chat_1on1);
		layout_chat_1on1.setOnClickListener(this);
		icon_chat_1on1 = (ImageButton)findViewById(R.id.icon_chat_1on1);
		icon_chat_1on1.setOnClickListener(this);
		img_chat_1on1 = (ImageButton)findViewById(R.id.img_chat_1on1);
		img_chat_1on1.setOnClickListener(this);
		img_chat_1on1_back = (ImageButton)findViewById(R.id.img_chat_1on1_back);
		img_chat_1on1_back.setOnClickListener(this);

		btn_chat[0] = (GlobalChatButton)findViewById(R.id.btn_chat1);
		btn_chat[1] = (GlobalChatButton)findViewById(R.id.btn_chat2);
		btn_chat[2] = (GlobalChatButton)findViewById(R.id.btn_chat3);
		btn_chat[3] = (GlobalChatButton)findViewById(R.id.btn_chat4);
		btn_chat[4] = (GlobalChatButton)findViewById(R.id.btn_chat5);
		btn_chat[5] = (GlobalChatButton)findViewById(R.id.btn_chat6);
		btn_chat[6] = (GlobalChatButton)findViewById(R.id.btn_chat7);
		btn_chat[7] = (GlobalChatButton)findViewById(R.id.btn_chat8);
		btn_chat_count = (GlobalChatButton)findViewById(R.id.btn_chat_count);
		btn_chat_count.setNumDigits(4);
		btn_chat_count.isTotalCount(true);
		// Only the eight room buttons get click handling; the total button shows counts and is not
		// clickable here.
		for (int i=0; i<CHAT_COUNT; i++) {
			btn_chat[i].setOnClickListener(this);
		}
	
		btn_commentNotification = (ImageButton)findViewById(R.id.btn_commentNotification);
		btn_messageNotification = (ImageButton)findViewById(R.id.btn_messageNotification);
		btn_friendNotification = (ImageButton)findViewById(R.id.btn_friendNotification);

		// Both animations repeat forever in reverse, so the idle icon swings back and forth and
		// the search halo pulses until cleared in setSearchAnimation.
		mAnimIdle = AnimationUtils.loadAnimation(mContext, R.anim.anim_spin);
		mAnimIdle.setRepeatCount(Animation.INFINITE);
		mAnimIdle.setRepeatMode(Animation.REVERSE);
		mAnimSearch = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_fade_in);
		mAnimSearch.setRepeatCount(Animation.INFINITE);
		mAnimSearch.setRepeatMode(Animation.REVERSE);
		// Uses the singleton's live state so a search begun on another screen is shown as running
		// on arrival.
		setSearchAnimation(mRandomChatListenerSingleton.getSearchState());

        // Zero marks the first poll, before any message id has come back from the server.
        mMessageId = 0;
        mLoadGlobalMessageTask = new Handler();
        // The runnable reposts itself after each poll, forming a loop that only removeCallbacks in
        // onPause ends; it is started by onResume, not here.
        mLoadGlobalMessageRunnable = new Runnable() {
            public void run() {
                loadGlobalMessage();
                mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
            }
        };
	}


    /**
     * Cancels the loop held by the old handler before building a new one, so repeated calls from
     * onResume and the toggle never leave two loops flipping the same switcher.
     */
    public void restartGlobalChatAnimation() {
		if (mGlobalChatAnimationTask!=null) {
			mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
		}

		mGlobalChatAnimationTask = new Handler();
		mGlobalChatAnimationRunnable = new Runnable() {
			public void run() {
				// The switcher holds two images, so alternating between child 0 and child 1 makes
				// the icon blink every GLOBAL_CHAT_ANIMATION_DELAY.
				if (btn_globalChatNotification.getDisplayedChild()==0) {
					btn_globalChatNotification.showNext();
				} else {
					btn_globalChatNotification.showPrevious();
				}
				mGlobalChatAnimationTask.postDelayed(mGlobalChatAnimationRunnable, GLOBAL_CHAT_ANIMATION_DELAY);
			}
		};
		// The first flip happens at once instead of after a delay, so the new icon pair is shown
		// immediately.
		mGlobalChatAnimationRunnable.run();
	}
	
	
	@Override
	public void onClick(View v) {
		// Views are matched by equality in order, and any view not matched by an earlier branch
		// falls to the room-button checks at the end.
		if (v.equals(btn_globalChatNotification)) {
			if (mGlobalNotification) {
				mGlobalNotification = false;
				img_globalChatNotification1.setImageResource(R.drawable.icon_wechatoff);
				img_globalChatNotification2.setImageResource(R.drawable.icon_wechat);
			} else {
				mGlobalNotification = true;
				img_globalChatNotification1.setImageResource(R.drawable.icon_wechaton);
				img_globalChatNotification2.setImageResource(R.drawable.icon_wechat2);
			}

            // Restarting resets the blink timing so the freshly set images show from the start of
            // a cycle.
            restartGlobalChatAnimation();

            // The server update and the local save are independent; the preference is written even
            // when the request fails, and failure only shows a toast.
            setGlobalNotification(mGlobalNotification);

            mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), mGlobalNotification);
            mEditor.apply();
		}
		
		else if (v.equals(btn_compose)) {
			Intent intent_compose = new Intent(mContext, ActivityCompose.class);
			// Started for a result so that anything the composer returns passes through
			// onActivityResult and up to this activity's caller.
			startActivityForResult(intent_compose, RETURN_ACTION_TYPE);
		}
		
		else if (v.equals(layout_chat_1on1)||v.equals(icon_chat_1on1)||v.equals(img_chat_1on1)) {
			// Toggles the search, then reads the state back from the singleton rather than
			// assuming the new value, so the animation follows what the singleton actually did.
			if (mRandomChatListenerSingleton.getSearchState()) {
				mRandomChatListenerSingleton.stopSearch();
			} else {
				mRandomChatListenerSingleton.startSearch();
			}
			setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
		}
		
		else if (v.equals(btn_feed)) {
			// Finishing returns to the activity that opened this grid.
			finish();
		}
		
		else if (v.equals(btn_myChat)) {
			Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
			startActivity(intent_myChat);
			// Finishing after the start keeps this grid out of the back stack behind the chat
			// list.
			finish();
		}

        else {
            // Each button stores its chat id both in preferences and in the intent, so onResume
            // can highlight the same room on return; button index i maps to id 1101 + i, e.g.
            // btn_chat[2] opens 1103.
            if (v.equals(btn_chat[0])) {
                int chatId = 1101;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[1])) {
                int chatId = 1102;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[2])) {
                int chatId = 1103;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[3])) {
                int chatId = 1104;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[4])) {
                int chatId = 1105;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[5])) {
                int chatId = 1106;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[6])) {
                int chatId = 1107;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            } else if (v.equals(btn_chat[7])) {
                int chatId = 1108;
                mEditor.putInt(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                mEditor.apply();
                Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
                intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), chatId);
                startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
            }
        }
	}

    /**
     * Requests per-room counts and titles; the "-1" chat value asks for all rooms, not one.
     */
    private void loadGlobalChatCount() {
        Map<String,String> params = new HashMap<String,String>();
        params.put(getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(getString(R.string.PROPERTY_CHAT_GLOBAL), "-1");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST, getString(R.string.server_getGlobalChatCount), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response with an error field, or a count of zero or less, leaves
                            // the buttons showing their old values.
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR)) && response.getInt(mContext.getString(R.string.PROPERTY_COUNT))>0) {
                                JSONArray globalChatCount = response.getJSONArray(mContext.getString(R.string.PROPERTY_CHAT_GLOBAL_COUNT));
                                JSONArray globalChatTitle = response.getJSONArray(mContext.getString(R.string.PROPERTY_CHAT_GLOBAL_TITLE));
                                int length = globalChatCount.length();
                                // Counts and titles are used only when exactly one count exists
                                // per button; any other length is ignored to avoid indexing past
                                // btn_chat.
                                if (length==CHAT_COUNT) {
                                    int total = 0;
                                    int count;
                                    String title;
                                    // Buttons are updated in order, so if the title array is
                                    // shorter, getString throws after the earlier buttons are set
                                    // and the total is never written.
                                    for (int i=0; i<length; i++) {
                                        count = globalChatCount.getInt(i);
                                        title = globalChatTitle.getString(i);
                                        btn_chat[i].setCount(count, getResources().getColor(R.color.white));
                                        btn_chat[i].setTitle(title);
                                        // The total is the plain sum, e.g. counts 3, 0, 5, 2, 0,
                                        // 1, 0, 4 give 15 on the total button.
                                        total += count;
                                    }

                                    btn_chat_count.setCount(total, getResources().getColor(R.color.action_bar));
                                }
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
	 * Swaps the one-on-one area between two modes, clearing the animation of whichever view is
	 * hidden so only the visible one keeps running.
	 */
	public void setSearchAnimation(boolean searching) {
		if (searching) {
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
     * Reads filters fresh from preferences on each poll, so location or age settings changed
     * elsewhere take effect on the next three-second cycle.
     */
    private void loadGlobalMessage() {
        SharedPreferences pref = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        int locationId = pref.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
        boolean over18 = pref.getBoolean(getString(R.string.PROPERTY_OVER18), true);
        boolean over25 = pref.getBoolean(getString(R.string.PROPERTY_OVER25), false);

        Map<String,String> params = new HashMap<String,String>();
        params.put(getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        // Sending the last seen id lets the server reply with the next message after it; the first
        // poll sends 0.
        params.put(getString(R.string.PROPERTY_MESSAGE_ID), ""+mMessageId);
        params.put(getString(R.string.PROPERTY_OVER18), over18?"1":"0");
        params.put(getString(R.string.PROPERTY_OVER25), over25?"1":"0");
        params.put(getString(R.string.PROPERTY_LOCATION_ID), ""+locationId);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                getString(R.string.server_getGlobalMessage), params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (!response.has(getString(R.string.PROPERTY_ERROR))) {
                                // The id is saved before the content is parsed, so if a later
                                // field is missing the next poll still moves past this message.
                                mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
                                String content = response.getString(getString(R.string.PROPERTY_MESSAGE));
                                int color = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
                                // Polled messages never show an icon, so the letter value is
                                // unused and only the color index is range-checked.
                                updateGlobalFeed(content, false, 0, color);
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
     * Called from both the push receiver and the poll; out-of-range indexes return before touching
     * any view, so the previous message stays visible.
     */
    public void updateGlobalFeed(String message, boolean showIcon, int letter, int color) {
        if (color<0 || color>=mColors.length || (showIcon && (letter<0 || letter>=mLetters.length))) {
            return;
        }
        Resources resources = getResources();
        if (showIcon) {
            Drawable drawable = resources.getDrawable(mLetters[letter]);
            // mutate gives this drawable its own state, so the color filter does not tint other
            // uses of the same icon resource.
            drawable.mutate();
            // MULTIPLY tints the icon with the chosen color while the text switches to black;
            // without an icon the text itself carries the color.
            drawable.setColorFilter(resources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);
            img_icon.setImageDrawable(drawable);
            img_icon.setVisibility(View.VISIBLE);
            txt_globalFeed.setTextColor(resources.getColor(R.color.black));
        } else {
            img_icon.setVisibility(View.GONE);
            txt_globalFeed.setTextColor(resources.getColor(mColors[color]));
        }

        txt_globalFeed.setText(message);
    }

    /**
     * Sends the toggle as "1" or "0"; the only user feedback is a toast when the server reports an
     * error or the request fails.
     */
    private void setGlobalNotification(boolean globalNotification) {
        Map<String,String> params = new HashMap<String,String>();
        params.put(getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), globalNotification?"1":"0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                getString(R.string.server_setGlobalNotification), params,
                new Response.Listener<JSONObject>() {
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

        // Adding request to request queue
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }
	
	@Override
	public void onActivityResult(int requestType, int resultCode, Intent data) {
		// A child that finished with data is passed straight back to this activity's caller and
		// this screen closes, so the result travels up the chain; other results are ignored here.
		if (resultCode==RESULT_OK && requestType==RETURN_ACTION_TYPE && data!=null) {
            setResult(RESULT_OK, data);
            finish();
		}
		
		super.onActivityResult(requestType, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// Publishes this activity and the credentials to ApplicationLifecycleHandler's static
		// fields each time it comes to the front.
		ApplicationLifecycleHandler.mContext = this;
		ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
		ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
		
		// Rebinds the shared singleton to this instance and its notification buttons, replacing
		// whatever screen it was bound to before.
		mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
		mRandomChatListenerSingleton.setNotificationCommentView(btn_commentNotification);
		mRandomChatListenerSingleton.setNotificationMessageView(btn_messageNotification);
		mRandomChatListenerSingleton.setNotificationFriendView(btn_friendNotification);
		mRandomChatListenerSingleton.setRandomChatListener(new RandomChatListenerSingleton.RandomChatListener() {
			@Override
			public void onSearchChanged(boolean searching) {
				setSearchAnimation(searching);
			}

			@Override
			public void onAcceptCommentNotification() {
				Intent data = new Intent();
				data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_COMMENT_NOTIFICATION);
				setResult(RESULT_OK, data);
				finish();
			}
			
			@Override
			public void onAcceptMessageNotification() {
				Intent data = new Intent();
				data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_MESSAGE_NOTIFICATION);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onAcceptFriendNotification() {
				Intent data = new Intent();
				data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_FRIEND_NOTIFICATION);
				setResult(RESULT_OK, data);
				finish();
			}
		});

        SharedPreferences pref = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        // Defaults to the first room, 1101, so index 0 is highlighted when nothing was chosen yet;
        // an id outside 1101 to 1108 highlights none.
        mChatId = pref.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);
        for (int i=0; i<CHAT_COUNT; i++) {
            if (mChatId-1101==i) {
                btn_chat[i].setChatSelected(true);
            } else {
                btn_chat[i].setChatSelected(false);
            }

            btn_chat[i].setNumDigits(4);
        }

        // Counts load once per resume, while the message feed and the icon blink are restarted as
        // repeating loops that onPause stops.
        loadGlobalChatCount();
        restartGlobalChatAnimation();
        // Running the runnable directly does the first poll now and schedules the rest.
        mLoadGlobalMessageRunnable.run();

        // Listens for the push receive action at priority 1 so this receiver gets the ordered
        // broadcast before default-priority ones and can abort it; requiring the send permission
        // limits which senders are accepted.
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.setPriority(1);
        registerReceiver(chatReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
        // Undoes each registration and loop from onResume; the animation handler is always set by
        // then because onResume calls restartGlobalChatAnimation.
        unregisterReceiver(chatReceiver);
        mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
        mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);
		super.onPause();
		// Set after super.onPause so the fade transition applies when leaving this screen.
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}
	
	/**
	 * Shows a long toast centred on screen, used for server and connection errors from
	 * setGlobalNotification.
	 */
	private void showToast(String message){
	    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts a fixed string entry into the saved state before the framework adds its own.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
}
