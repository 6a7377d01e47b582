/*
 * Shows the settings screen: a list that opens one settings screen per row, the user's key-point
 * total, the app version, a global-chat notification toggle, a random one-on-one chat search
 * button and a one-line global feed. The global feed is filled in two ways: a repeating poll that
 * posts to the server every few seconds, and an ordered push broadcast that carries a chat line
 * for the stored chat id. onResume starts the poll, the toggle animation and the receiver, and
 * hands this activity and its notification buttons to the shared random-chat listener; onPause
 * stops all three. Several paths finish with a result whose type extra tells the caller which
 * screen to show next.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.adapters.AdapterSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on every button and layout itself, telling them apart by identity in onClick.
 */
public class ActivitySettings extends FragmentActivity implements View.OnClickListener {

	private Context mContext;
	/**
	 * Both fields point at the same private preference file; the editor is reused for the global
	 * notification flag.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;

	/**
	 * One animation spins the idle chat icon; the other fades the searching backdrop in and out;
	 * both repeat forever in reverse.
	 */
	private Animation mAnimIdle, mAnimSearch;

	private ViewSwitcher btn_globalChatNotification;
	private ImageView img_globalChatNotification1, img_globalChatNotification2;
	private ImageButton btn_commentNotification, btn_messageNotification, btn_friendNotification;
	private ImageButton btn_compose, btn_feed, btn_myChat;
	private ImageButton icon_chat_1on1, img_chat_1on1, img_chat_1on1_back;
	private TextView txt_keys, txt_version, txt_globalFeed;
	private ImageView img_icon;
	private LinearLayout layout_globalFeed;
	private RelativeLayout layout_chat_1on1;
	private ListView list_settings;
	private AdapterSettings mAdapterSettings;
	/**
	 * Indexed by list row position, so the order here must match the rows AdapterSettings shows:
	 * row 0 opens the notice screen and row 6 the email screen.
	 */
	private Class[] mSettingClass = {ActivitySettingNotice.class, ActivitySettingLocation.class,
			ActivitySettingCoupon.class, ActivitySettingFeed.class, ActivitySettingMessage.class,
			ActivitySettingManual.class, ActivitySettingEmail.class};
	/**
	 * Shared across activities; this screen re-registers itself and its views with it on each
	 * resume.
	 */
	private RandomChatListenerSingleton mRandomChatListenerSingleton;

	private String mLorlebexKey;
	/**
	 * mMessageId holds the id of the last global message taken from the poll and is sent back with
	 * the next request; mChatId is the chat whose pushed lines are shown.
	 */
	private int mLorlebexId, mChatId, mMessageId;

	/**
	 * Request code used for every child screen started from here, so onActivityResult handles them
	 * all the same way.
	 */
	private final int RETURN_ACTION_TYPE = 0;
	/**
	 * The three result types put in the PROPERTY_TYPE extra when this screen finishes because a
	 * notification was accepted or the chat button was pressed.
	 */
	private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
	private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
	private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;
	/**
	 * Both delays are in milliseconds: the feed is polled every 3 seconds and the toggle icon
	 * flips every 3 seconds.
	 */
	private final int GLOBAL_MESSAGE_DELAY = 3000;
	private final int GLOBAL_CHAT_ANIMATION_DELAY = 3000;
	private Handler mGlobalChatAnimationTask, mLoadGlobalMessageTask;
	private boolean mGlobalNotification;
	private Runnable mGlobalChatAnimationRunnable, mLoadGlobalMessageRunnable;

    /**
     * Icons for pushed chat lines, chosen by the letter index in the broadcast and tinted with a
     * color from mColors.
     */
    private final int[] mLetters = {
            R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd, R.drawable.icon_ee,
            R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii, R.drawable.icon_jj,
            R.drawable.icon_kk, R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn, R.drawable.icon_pp,
            R.drawable.icon_qq, R.drawable.icon_rr, R.drawable.icon_ss, R.drawable.icon_tt, R.drawable.icon_uu,
            R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx, R.drawable.icon_yy, R.drawable.icon_zz,
            R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f, R.drawable.icon_a,
            R.drawable.icon_q, R.drawable.icon_t, R.drawable.icon_d, R.drawable.icon_w, R.drawable.icon_c,
            R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g, R.drawable.icon_k,
            R.drawable.icon_i, R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h, R.drawable.icon_y,
            R.drawable.icon_n, R.drawable.icon_b, R.drawable.icon_apple, R.drawable.icon_balloon, R.drawable.icon_bee,
            R.drawable.icon_beetle, R.drawable.icon_bell, R.drawable.icon_bulb, R.drawable.icon_butterfly, R.drawable.icon_camera,
            R.drawable.icon_candy, R.drawable.icon_clock, R.drawable.icon_cloud, R.drawable.icon_clover, R.drawable.icon_diamond,
            R.drawable.icon_fire, R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses,
            R.drawable.icon_grape, R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2, R.drawable.icon_heel,
            R.drawable.icon_hourglass, R.drawable.icon_house, R.drawable.icon_lightning, R.drawable.icon_lips, R.drawable.icon_maple,
            R.drawable.icon_melon, R.drawable.icon_mic, R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug,
            R.drawable.icon_music, R.drawable.icon_mustache, R.drawable.icon_pc, R.drawable.icon_pill, R.drawable.icon_rain,
            R.drawable.icon_skull, R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout, R.drawable.icon_star,
            R.drawable.icon_sun, R.drawable.icon_umbrella, R.drawable.icon_watch, R.drawable.icon_whale, R.drawable.icon_zipper
    };

    /**
     * Eleven color resources; a color index from the server or a broadcast must be 0 to 10, or
     * updateGlobalFeed ignores the message.
     */
    private final int[] mColors = {
            R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3, R.color.comment4,
            R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mContext = this;

		mSharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		// Id and key fall back to 0 and an empty string when absent, and are then sent as-is in
		// every request below.
		mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
		mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
		mGlobalNotification = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), false);

		// Created before any view is looked up, because setSearchAnimation below reads its current
		// search state.
		mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

		btn_globalChatNotification = (ViewSwitcher) findViewById(R.id.btn_globalChatNotification);
		btn_globalChatNotification.setOnClickListener(this);
		img_globalChatNotification1 = (ImageView) findViewById(R.id.img_globalChatNotification1);
		img_globalChatNotification2 = (ImageView) findViewById(R.id.img_globalChatNotification2);
		// Both images of the switcher are chosen from the stored flag so the toggle opens in the
		// saved state.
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

		txt_keys = (TextView) findViewById(R.id.txt_keys);

		txt_version = (TextView) findViewById(R.id.txt_version);
		// The version name is formatted into the version string resource.
		txt_version.setText(getString(R.string.version, getAppVersion()));

		list_settings = (ListView) findViewById(R.id.list_settings);

		mAdapterSettings = new AdapterSettings(this);
		list_settings.setAdapter(mAdapterSettings);

		list_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, mSettingClass[position]);
				startActivity(intent);
			}
		});

		btn_feed = (ImageButton) findViewById(R.id.btn_feed);
		btn_feed.setOnClickListener(this);
		btn_myChat = (ImageButton) findViewById(R.id.btn_myChat);
		btn_myChat.setOnClickListener(this);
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

		mAnimIdle = AnimationUtils.loadAnimation(mContext, R.anim.anim_spin);
		mAnimIdle.setRepeatCount(Animation.INFINITE);
		mAnimIdle.setRepeatMode(Animation.REVERSE);

		mAnimSearch = AnimationUtils.loadAnimation(mContext, R.anim.anim_view_fade_in);
		mAnimSearch.setRepeatCount(Animation.INFINITE);
		mAnimSearch.setRepeatMode(Animation.REVERSE);

		// Starts whichever of the two chat animations matches the current search state, so a
		// search begun on another screen still shows as running here.
		setSearchAnimation(mRandomChatListenerSingleton.getSearchState());

		// Starting from 0 sends no earlier message id on the first poll.
		mMessageId = 0;

		mLoadGlobalMessageTask = new Handler();
		// The runnable polls once and then posts itself again, so a single run starts an endless
		// loop; only the removeCallbacks in onPause stops it.
		mLoadGlobalMessageRunnable = new Runnable() {
			@Override
			public void run() {
				loadGlobalMessage();
				mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
			}
		};

		// Fetched once per creation, not on each resume.
		getKeyPoints();
	}

	/**
	 * Returns the installed versionName; a missing package becomes an unchecked exception.
	 */
	private String getAppVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager().
					getPackageInfo(mContext.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Posts id and key to the key-points endpoint and writes the returned integer into txt_keys;
	 * an error key or a bad field shows the server-down toast, and a network failure shows the
	 * no-internet toast.
	 */
	private void getKeyPoints() {
		Map<String, String> params = new HashMap<>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId+"");
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, getString(R.string.server_getKeyPoints), params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!response.has(getString(R.string.PROPERTY_ERROR))) {
							try {
								int keyPoints = response.getInt(getString(R.string.PROPERTY_KEY_POINTS));
								txt_keys.setText(keyPoints + "");
							} catch (JSONException e) {
								showToast(getString(R.string.error_server_down));
							}
						} else {
							showToast(getString(R.string.error_server_down));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						showToast(getString(R.string.error_no_internet));
					}
				}
				);
		// Access the RequestQueue through your singleton class.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Cancels any earlier flip loop before building a new handler and runnable, so repeated calls
	 * never leave two loops flipping the same switcher. Calling run directly flips the view at
	 * once, then every GLOBAL_CHAT_ANIMATION_DELAY milliseconds after that. It must run before
	 * onPause, which calls removeCallbacks on the handler created here.
	 */
	public void restartGlobalChatAnimation() {
		if (mGlobalChatAnimationTask != null)
			mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
		mGlobalChatAnimationTask = new Handler();
		mGlobalChatAnimationRunnable = new Runnable() {
			@Override
			public void run() {
				// Toggles between the two children, so each tick shows the other image.
				if (btn_globalChatNotification.getDisplayedChild() == 0)
					btn_globalChatNotification.showNext();
				else
					btn_globalChatNotification.showPrevious();

				mGlobalChatAnimationTask.postDelayed(mGlobalChatAnimationRunnable, GLOBAL_CHAT_ANIMATION_DELAY);
			}
		};
		mGlobalChatAnimationRunnable.run();
	}

	@Override
	public void onClick(View v) {
		// The notification toggle flips the flag, swaps both switcher images, restarts the flip
		// loop, tells the server and saves the flag locally; the local save does not wait for the
		// server reply.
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
			restartGlobalChatAnimation();
			setGlobalNotification(mGlobalNotification);

			mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), mGlobalNotification);
			mEditor.apply();
		} else if (v.equals(layout_globalFeed)) {
			Intent intent_globalChatGrid = new Intent(mContext, ActivityGlobalChatGrid.class);
			// The feed grid and compose screens share one request code, so whatever they return
			// with RESULT_OK and data is passed back up by onActivityResult.
			startActivityForResult(intent_globalChatGrid, RETURN_ACTION_TYPE);
		} else if (v.equals(btn_compose)) {
			Intent intent_compose = new Intent(mContext, ActivityCompose.class);
			startActivityForResult(intent_compose, RETURN_ACTION_TYPE);
		} else if (v.equals(layout_chat_1on1) || v.equals(icon_chat_1on1) || v.equals(img_chat_1on1)) {
			if (mRandomChatListenerSingleton.getSearchState())
				mRandomChatListenerSingleton.stopSearch();
			else
				mRandomChatListenerSingleton.startSearch();
			// Reads the state back from the singleton after the change, so the animation follows
			// what the singleton reports.
			setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
		} else if (v.equals(btn_feed)) {
			// Going to the feed just closes this screen with no result set.
			finish();
		} else if (v.equals(btn_myChat)) {
			// The chat button closes the screen with the same result as accepting a message
			// notification, type 3.
			Intent data = new Intent();
			data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_MESSAGE_NOTIFICATION);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Searching hides and stops the spinning icon, shows and pulses the backdrop and swaps in the
	 * connecting image; not searching does the reverse with the one-on-one image.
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
	 * Builds one poll request from stored preferences; the location id defaults to 1, over-18 to
	 * true and over-25 to false, and both booleans are sent as "1" or "0".
	 */
	private void loadGlobalMessage() {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		int locationId = prefs.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
		boolean over18 = prefs.getBoolean(getString(R.string.PROPERTY_OVER18), true);
		boolean over25 = prefs.getBoolean(getString(R.string.PROPERTY_OVER25), false);

		Map<String, String> params = new HashMap<>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		// Sends the id of the last message received, 0 on the first poll after creation.
		params.put(mContext.getString(R.string.PROPERTY_MESSAGE_ID), mMessageId + "");
		params.put(mContext.getString(R.string.PROPERTY_OVER18), over18 ? "1" : "0");
		params.put(mContext.getString(R.string.PROPERTY_OVER25), over25 ? "1" : "0");
		params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), locationId + "");

		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, getString(R.string.server_getGlobalMessage), params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (!response.has(getString(R.string.PROPERTY_ERROR))) {

								// Only a reply without an error key updates the feed; it stores
								// the new message id for the next poll and shows the text with no
								// icon.
								mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
								String content = response.getString(getString(R.string.PROPERTY_MESSAGE));

								// The color arrives as a string and is parsed to an index into
								// mColors; a non-numeric value throws NumberFormatException, which
								// the JSONException catch here does not handle.
								int color = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
								updateGlobalFeed(content, false, 0, color);
							}
						} catch (JSONException e) {
							// Missing fields are only logged; the feed keeps its previous text.
							Log.d("error", e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Poll failures are silent apart from the stack trace, and the loop keeps
						// running.
						error.printStackTrace();
					}
				}
				);
		// Access the RequestQueue through your singleton class.
		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
	}

	/**
	 * Drops the message when the color index is outside mColors, or, with an icon, when the letter
	 * index is outside mLetters. For example letter 0 and color 3 show the first letter icon
	 * tinted with comment3 beside black text, while a polled message with color 3 hides the icon
	 * and colors the text comment3 instead.
	 */
	public void updateGlobalFeed(String message, boolean showIcon, int letter, int color) {
		if (color < 0 || color >= mColors.length)
			return;
		if (showIcon && (letter < 0 || letter >= mLetters.length))
			return;
		Resources resources = getResources();
		if (showIcon) {
			Drawable drawable = resources.getDrawable(mLetters[letter]);
			// mutate gives this drawable its own state, so the multiply tint does not change other
			// uses of the same icon resource.
			drawable.mutate().setColorFilter(resources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);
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
	 * Sends the flag as "1" or "0"; a reply with an error key or a network failure only shows a
	 * toast and does not undo the local change.
	 */
	private void setGlobalNotification(boolean globalNotification) {
		Map<String, String> params = new HashMap<>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(mContext.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), globalNotification ? "1" : "0");

		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, getString(R.string.server_setGlobalNotification), params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response.has(mContext.getString(R.string.PROPERTY_ERROR)))
							showToast(getString(R.string.error_server_down));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						showToast(getString(R.string.error_no_internet));
					}
				}
				);
		// Access the RequestQueue through your singleton class.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child started with RETURN_ACTION_TYPE that comes back OK with data makes this screen
		// finish too, passing the same intent to its own caller; without data nothing happens.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RETURN_ACTION_TYPE) {
				if (data != null) {
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Points the lifecycle handler's static fields at this activity and its credentials each
		// time it comes to the front.
		ApplicationLifecycleHandler.mContext = this;
		ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
		ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;

		// The singleton is rebound to this activity and its three notification buttons on every
		// resume.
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
				setResult(Activity.RESULT_OK, data);
				finish();
			}

			@Override
			public void onAcceptMessageNotification() {
				Intent data = new Intent();
				data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_MESSAGE_NOTIFICATION);
				setResult(Activity.RESULT_OK, data);
				finish();
			}

			@Override
			public void onAcceptFriendNotification() {
				Intent data = new Intent();
				data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_FRIEND_NOTIFICATION);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		SharedPreferences prefs = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		// Read on every resume so a chat id changed on another screen is used by the receiver;
		// 1101 is used when none is stored.
		mChatId = prefs.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);

		restartGlobalChatAnimation();
		// Running the runnable directly polls at once and then starts the repeating poll loop.
		mLoadGlobalMessageRunnable.run();

		// Registered with priority 1 for the ordered push-receive broadcast, and only senders that
		// hold the send permission can reach it.
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.setPriority(1);
		registerReceiver(chatReceiver, filter, "com.google.android.c2dm.permission.SEND", null);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume; both loops are stopped too,
		// so no poll or flip runs while the screen is hidden.
		unregisterReceiver(chatReceiver);

		mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
		mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);

		super.onPause();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}

	/**
	 * Long toast placed in the middle of the screen.
	 */
	private void showToast(String message) {
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Handles only broadcasts whose type is the chat type and whose chat id matches mChatId; it
	 * shows the pushed line with its tinted letter icon.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Got a message, just show it
			String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
			if (type != null) {
				try {
					// A missing or non-numeric chat id, letter or color throws
					// NumberFormatException, which is only logged, so the feed is left as it was.
					if (type.equals(getString(R.string.PROPERTY_CHAT)) && mChatId == Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)))) {
						int letter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
						int color = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
						String content = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));
						updateGlobalFeed(content, true, letter, color);
						// Stops the ordered broadcast from reaching lower-priority receivers once
						// the line is shown here.
						abortBroadcast();
					}
				} catch (NumberFormatException e) {
					Log.d("error", e.toString());
				}
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Always adds one fixed entry before the base class saves, so the outgoing bundle is never
		// empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(outState);
	}

}
