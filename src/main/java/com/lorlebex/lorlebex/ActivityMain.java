/*
 * Main screen: it hosts the tabbed pager of feeds, a bottom status bar with chat and notification
 * buttons, and a one-line global chat feed. A Handler loop requests the newest global message
 * every three seconds. A broadcast receiver, registered only between onResume and onPause, shows
 * matching incoming chat pushes in the same feed line. The random-chat singleton outlives this
 * activity, so onResume rebinds it to this screen and its notification buttons and installs a
 * listener that drives the search animation and navigation. Every child screen is started with one
 * request code, and onActivityResult reads a type extra from its result to update a post, refresh
 * a tab or open another screen.
 */
package com.lorlebex.lorlebex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.facebook.AppEventsLogger;
import com.lorlebex.lorlebex.adapters.AdapterMainPager;
import com.lorlebex.lorlebex.interfaces.InterfaceScroll;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends FragmentActivity implements
		View.OnClickListener, InterfaceScroll {
	
	/**
	 * Request code shared by every startActivityForResult call here, so onActivityResult tells
	 * child screens apart only by the type extra in the returned Intent.
	 */
	private final int RETURN_ACTION_TYPE = 0;
	/**
	 * Values of that type extra; 0, the default when the extra is absent, matches none of them and
	 * is ignored.
	 */
	private final int RESULT_TYPE_POST = 1;
	private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
	private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
	private final int RESULT_TYPE_SETTINGS = 4;
	private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;
	
	/**
	 * Interval in milliseconds between global message polls; the runnable reposts itself with this
	 * delay after each request.
	 */
	private final int GLOBAL_MESSAGE_DELAY = 3000; // three seconds

	private Context mContext;
	private AdapterMainPager mAdapterMainPager;
	private FragmentManager mFragmentManager;
	private ViewPager mViewPager;
	private ViewSwitcher btn_globalChatNotification;
	private LinearLayout layout_globalFeed, layout_status;
	private ImageView img_icon, img_globalChatNotification1, img_globalChatNotification2;
	private TextView txt_globalFeed;
	private ImageButton btn_compose, icon_chat_1on1, img_chat_1on1,
			img_chat_1on1_back, btn_myChat, btn_settings, btn_commentNotification, btn_messageNotification, btn_friendNotification;
	private RelativeLayout layout_chat_1on1;
	private Animation mAnimIdle, mAnimSearch;
	
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	
	private RandomChatListenerSingleton mRandomChatListenerSingleton;
	/**
	 * mMessageId is the id of the last global message received, sent back on each poll and
	 * starting at 0. mChatId is the global chat room whose pushed messages appear in the feed
	 * line; it is reloaded from preferences on every resume.
	 */
	private int mLorlebexId, mMessageId, mNotificationId, mChatId;
	/**
	 * mGlobalNotification mirrors the stored global notification setting and picks which icon pair
	 * the switcher shows.
	 */
	private boolean mGlobalNotification, mFirstOpened, mShowGuide;
	private String mLorlebexKey;
	
	/**
	 * Both Handlers are created on the main thread, so their runnables run there and may touch
	 * views directly.
	 */
	private Handler mLoadGlobalMessageTask, mGlobalChatAnimationTask;
	private Runnable mLoadGlobalMessageRunnable, mGlobalChatAnimationRunnable;
	private final int GLOBAL_CHAT_ANIMATION_DELAY = 3000; // three seconds

	/**
	 * Icon resources indexed by the letter value carried in a pushed chat message;
	 * updateGlobalFeed rejects any index outside this array.
	 */
	private final int[] mLetters = {R.drawable.icon_aa, R.drawable.icon_bb,
			R.drawable.icon_cc, R.drawable.icon_dd, R.drawable.icon_ee,
			R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh,
			R.drawable.icon_ii, R.drawable.icon_jj, R.drawable.icon_kk,
			R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn,
			R.drawable.icon_pp, R.drawable.icon_qq, R.drawable.icon_rr,
			R.drawable.icon_ss, R.drawable.icon_tt, R.drawable.icon_uu,
			R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx,
			R.drawable.icon_yy, R.drawable.icon_zz, R.drawable.icon_r,
			R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f,
			R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t,
			R.drawable.icon_d, R.drawable.icon_w, R.drawable.icon_c,
			R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v,
			R.drawable.icon_g, R.drawable.icon_k, R.drawable.icon_i,
			R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h,
			R.drawable.icon_y, R.drawable.icon_n, R.drawable.icon_b,
			R.drawable.icon_apple, R.drawable.icon_balloon,
			R.drawable.icon_bee, R.drawable.icon_beetle,
			R.drawable.icon_bell, R.drawable.icon_bulb,
			R.drawable.icon_butterfly, R.drawable.icon_camera,
			R.drawable.icon_candy, R.drawable.icon_clock,
			R.drawable.icon_cloud, R.drawable.icon_clover,
			R.drawable.icon_diamond, R.drawable.icon_fire,
			R.drawable.icon_flag, R.drawable.icon_flower,
			R.drawable.icon_foot, R.drawable.icon_glasses,
			R.drawable.icon_grape, R.drawable.icon_hand,
			R.drawable.icon_headphone, R.drawable.icon_heart2,
			R.drawable.icon_heel, R.drawable.icon_hourglass,
			R.drawable.icon_house, R.drawable.icon_lightning,
			R.drawable.icon_lips, R.drawable.icon_maple,
			R.drawable.icon_melon, R.drawable.icon_mic,
			R.drawable.icon_moon, R.drawable.icon_mouse,
			R.drawable.icon_mug, R.drawable.icon_music,
			R.drawable.icon_mustache, R.drawable.icon_pc,
			R.drawable.icon_pill, R.drawable.icon_rain,
			R.drawable.icon_skull, R.drawable.icon_sock,
			R.drawable.icon_spade, R.drawable.icon_sprout,
			R.drawable.icon_star, R.drawable.icon_sun,
			R.drawable.icon_umbrella, R.drawable.icon_watch,
			R.drawable.icon_whale, R.drawable.icon_zipper};
	
	/**
	 * Tint colors indexed by the color value from the server or a push; the array has 11 entries,
	 * so valid indices are 0 to 10.
	 */
	private final int[] mColors = {R.color.comment0, R.color.comment1,
			R.color.comment2, R.color.comment3, R.color.comment4, R.color.comment5, R.color.comment6,
			R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		
		// Which notification opened the activity; -1 when launched normally, which falls through
		// to the last branch of the tab choice below.
		mNotificationId = getIntent().getIntExtra(
				getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), -1);

		mFragmentManager = getSupportFragmentManager();
		
		btn_commentNotification = (ImageButton) findViewById(R.id.btn_commentNotification);
		btn_messageNotification = (ImageButton) findViewById(R.id.btn_messageNotification);
		btn_friendNotification = (ImageButton) findViewById(R.id.btn_friendNotification);
		
		// load user data
		mSharedPreferences = getSharedPreferences(
				getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		mLorlebexId = mSharedPreferences.getInt(
				getString(R.string.PROPERTY_LORLEBEX_ID), 0);
		mLorlebexKey = mSharedPreferences.getString(
				getString(R.string.PROPERTY_LORLEBEX_KEY), "");
		// The first-open flag defaults to true and is overwritten with false right below, so the
		// guide appears on the first launch only, unless the show-guide setting is on.
		mFirstOpened = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_FIRST_OPEN), true);
		mShowGuide = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), false);
		
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(getString(R.string.PROPERTY_FIRST_OPEN), false);
		mEditor.apply();
		
		// The singleton is fetched with this activity and starts listening at once, so the search
		// state read by setSearchAnimation below already reflects any search running from an
		// earlier screen.
		mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), 
				mLorlebexId, mLorlebexKey);
		mRandomChatListenerSingleton.startListening();

		// initialize components
		mAdapterMainPager = new AdapterMainPager(mFragmentManager, this, mLorlebexId, mLorlebexKey);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapterMainPager);
		// Keeps three pages on each side of the current one alive, so the tab fragments are not
		// destroyed and reloaded when the user swipes between tabs.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						// Selecting a tab brings the status bar back if scrolling had hidden it.
						onScrollUp();
					}

				});

		btn_globalChatNotification = (ViewSwitcher) findViewById(R.id.btn_globalChatNotification);
		btn_globalChatNotification.setOnClickListener(this);
		img_globalChatNotification1 = (ImageView) findViewById(R.id.img_globalChatNotification1);
		img_globalChatNotification2 = (ImageView) findViewById(R.id.img_globalChatNotification2);
		layout_globalFeed = (LinearLayout) findViewById(R.id.layout_globalFeed);
		layout_globalFeed.setOnClickListener(this);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		txt_globalFeed = (TextView) findViewById(R.id.txt_globalFeed);
		btn_compose = (ImageButton) findViewById(R.id.btn_compose);
		btn_compose.setOnClickListener(this);
		layout_status = (LinearLayout) findViewById(R.id.layout_status);
		layout_chat_1on1 = (RelativeLayout) findViewById(R.id.layout_chat_1on1);
		layout_chat_1on1.setOnClickListener(this);
		icon_chat_1on1 = (ImageButton) findViewById(R.id.icon_chat_1on1);
		icon_chat_1on1.setOnClickListener(this);
		img_chat_1on1 = (ImageButton) findViewById(R.id.img_chat_1on1);
		img_chat_1on1.setOnClickListener(this);
		img_chat_1on1_back = (ImageButton) findViewById(R.id.img_chat_1on1_back);
		img_chat_1on1_back.setOnClickListener(this);
		btn_myChat = (ImageButton) findViewById(R.id.btn_myChat);
		btn_myChat.setOnClickListener(this);
		btn_settings = (ImageButton) findViewById(R.id.btn_settings);
		btn_settings.setOnClickListener(this);

		mAnimIdle = AnimationUtils.loadAnimation(mContext, R.anim.anim_spin);
		// The idle spin repeats forever and reverses each cycle; it runs only while no random chat
		// search is active, and setSearchAnimation clears it otherwise.
		mAnimIdle.setRepeatCount(Animation.INFINITE);
		mAnimIdle.setRepeatMode(Animation.REVERSE);
		mAnimSearch = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_view_fade_in);
		mAnimSearch.setRepeatCount(Animation.INFINITE);
		mAnimSearch.setRepeatMode(Animation.REVERSE);

		setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
		
		// check if first open
		if (mFirstOpened || mShowGuide) {
			DialogFirstGuide dialogGuide = new DialogFirstGuide();
			dialogGuide.setType(DialogFirstGuide.TutType.plz);
			dialogGuide.show(mFragmentManager, "guide");
		}
		
		mMessageId = 0;
		mLoadGlobalMessageTask = new Handler();
		// The runnable is built here but first run in onResume, which starts the poll immediately;
		// onPause removes it, so only one loop is pending at a time.
		mLoadGlobalMessageRunnable = new Runnable() {
			
			@Override
			public void run() {
				loadGlobalMessage();
				mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
			}
		};
		
		// check which tab to open
		if (mNotificationId == 0 || mNotificationId == 1) {
			mViewPager.setCurrentItem(0);
		} else if (mNotificationId == 2) {
			Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
			startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);	
		} else if (mNotificationId == 3) {
			Intent intent_globalChat = new Intent(mContext, ActivityGlobalChat.class);
			// Passes the stored global chat id on, falling back to the same default that onResume
			// uses for mChatId.
			intent_globalChat.putExtra(getString(R.string.PROPERTY_CHAT_GLOBAL), mSharedPreferences.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101));
			startActivityForResult(intent_globalChat, RETURN_ACTION_TYPE);
		} else {
			mViewPager.setCurrentItem(1);
		}

	}
	
	/**
	 * Flips the global chat switcher between its two images every three seconds. Removing the old
	 * runnable first matters: without it, a second call would leave two loops flipping the view,
	 * and each flip would undo the other.
	 */
	public void restartGlobalChatAnimation() {
		if (mGlobalChatAnimationTask != null) {
			mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
		}
		mGlobalChatAnimationTask = new Handler();
		mGlobalChatAnimationRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (btn_globalChatNotification.getDisplayedChild() == 0) {
					btn_globalChatNotification.showNext();
				} else {
					btn_globalChatNotification.showPrevious();
				}
				mGlobalChatAnimationTask.postDelayed(mGlobalChatAnimationRunnable, GLOBAL_CHAT_ANIMATION_DELAY);
			}
		};
		// Runs at once, so the first flip happens now and the next one after the delay.
		mGlobalChatAnimationRunnable.run();
	}

	@Override
	public void onClick(View v) {
		// Toggles the global notification setting. Off shows the off/plain icon pair and on shows
		// the on/second icon pair. The setting is saved locally even if the server request fails;
		// that failure only shows a toast.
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
			// Restarted so the switcher begins a new cycle showing the newly set images.
			restartGlobalChatAnimation();
			setGlobalNotification(mGlobalNotification);
			mEditor.putBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), mGlobalNotification);
			mEditor.apply();
		} else if (v.equals(layout_globalFeed)) {
			Intent intent_globalChatGrid = new Intent(mContext, ActivityGlobalChatGrid.class);
			startActivityForResult(intent_globalChatGrid, RETURN_ACTION_TYPE);	
		} else if (v.equals(btn_compose)) {
			Intent intent_compose = new Intent(mContext, ActivityCompose.class);
			startActivityForResult(intent_compose, RETURN_ACTION_TYPE);
		} else if (v.equals(layout_chat_1on1) || v.equals(icon_chat_1on1) || v.equals(img_chat_1on1)) {
			if (mRandomChatListenerSingleton.getSearchState()) {
				mRandomChatListenerSingleton.stopSearch();
			} else {
				mRandomChatListenerSingleton.startSearch();
			}
			setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
		} else if (v.equals(btn_myChat)) {
			Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
			startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);
		} else if (v.equals(btn_settings)) {
			Intent intent_settings = new Intent(mContext, ActivitySettings.class);
			startActivityForResult(intent_settings, RETURN_ACTION_TYPE);
		}
	}

	@Override
	public void onScrollDown() {
		// The visibility checks here and in onScrollUp keep repeated scroll events from replaying
		// the roll animation while the bar is already in the target state.
		if (layout_status.getVisibility() == View.VISIBLE) {
			Animation bottomDown = AnimationUtils.loadAnimation(mContext,
					R.anim.anim_roll_down);
			layout_status.startAnimation(bottomDown);
			// The animation only moves the drawing; visibility is set right away, so the bar is
			// already INVISIBLE, and ignores touches, while it rolls out.
			layout_status.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onScrollUp() {
		if (layout_status.getVisibility() != View.VISIBLE) {
			Animation bottomUp = AnimationUtils.loadAnimation(mContext,
					R.anim.anim_roll_up);
			layout_status.startAnimation(bottomUp);		
			layout_status.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * While searching, the connecting image and pulsing back layer are shown and the idle icon is
	 * hidden. Otherwise the reverse applies. The hidden view's infinite animation is cleared, so
	 * it does not keep running while off screen.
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
	 * Shows one message in the feed line. With an icon, the letter drawable is tinted with the
	 * color and the text is black. Without one, the icon is removed from layout and the text
	 * itself takes the color. Example: color 11 is rejected because mColors has 11 entries, and
	 * the line keeps its old text.
	 */
	public void updateGlobalFeed(String message, boolean showIcon, int letter, int color) {
		if (letter < 0 || letter >= mLetters.length || color < 0 || color >= mColors.length) {
			return;
		}
		Resources resources = getResources();
		if (showIcon) {
			Drawable drawable = resources.getDrawable(mLetters[letter]);
			// mutate gives this drawable its own state, so the color filter does not tint other
			// views that use the same icon resource.
			drawable.mutate().setColorFilter(resources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);

			img_icon.setImageDrawable(drawable);
			img_icon.setVisibility(View.VISIBLE);
			txt_globalFeed.setTextColor(resources.getColor(R.color.black));
		} else {
			// GONE rather than INVISIBLE, so the text moves into the space the icon took.
			img_icon.setVisibility(View.GONE);
			txt_globalFeed.setTextColor(resources.getColor(mColors[color]));
		}
		txt_globalFeed.setText(message);
	}
	
	/**
	 * Posts one poll for the newest global message. It sends the last received message id, the age
	 * filters as "1" or "0" (over18 defaults to on, over25 to off) and the location id, which
	 * defaults to 1.
	 */
	private void loadGlobalMessage() {
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		int locationId = prefs.getInt(
				getString(R.string.PROPERTY_LOCATION_ID), 1);
		boolean over18 = prefs
				.getBoolean(getString(R.string.PROPERTY_OVER18), true);
		boolean over25 = prefs.getBoolean(
				getString(R.string.PROPERTY_OVER25), false);

		Map<String, String> params = new HashMap<String, String>();
		params.put(getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(getString(R.string.PROPERTY_MESSAGE_ID), "" + mMessageId);
		params.put(getString(R.string.PROPERTY_OVER18), over18 ? "1" : "0");
		params.put(getString(R.string.PROPERTY_OVER25), over25 ? "1" : "0");
		params.put(getString(R.string.PROPERTY_LOCATION_ID),
				"" + locationId);
		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
				Request.Method.POST, getString(R.string.server_getGlobalMessage),
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A response holding the error key is dropped silently, and mMessageId
							// stays as it was, so the next poll repeats the same request.
							if (!response.has(getString(R.string.PROPERTY_ERROR))) {
								// The id is stored before the color is checked, so a message with
								// an out-of-range color is skipped for good and is not shown on a
								// later poll.
								mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
								String content = response.getString(getString(R.string.PROPERTY_MESSAGE));
								int color = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
								// Letter 0 is always in range, so only the server's color index
								// can cause updateGlobalFeed to skip the update.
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
	 * Sends the new global notification setting to the server. An error key in the reply shows the
	 * server-down toast, and a network failure shows the no-internet toast; neither reverts the
	 * local setting.
	 */
	private void setGlobalNotification(boolean globalNotification) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), globalNotification ? "1" : "0");

		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
				Request.Method.POST, getString(R.string.server_setGlobalNotification),
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) { // error response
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
	
	private void updatePost(int postId, String postJson) {
		mAdapterMainPager.updatePost(postId, postJson);
	}
	
	/**
	 * Selects the tab first, then asks the adapter to reload its content.
	 */
	private void refreshTab(int position) {
		mViewPager.setCurrentItem(position);
		mAdapterMainPager.refresh(position);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results are handled only when the child returned RESULT_OK with data under the shared
		// request code. Backing out of a child without a result does nothing.
		if(resultCode == RESULT_OK && requestCode == RETURN_ACTION_TYPE && data != null) {
			int type = data.getIntExtra(getString(R.string.PROPERTY_TYPE), 0);
			if (type == RESULT_TYPE_POST) { // result for posts
				String postJson = data.getStringExtra(getString(R.string.PROPERTY_POST));
				int postId = data.getIntExtra(getString(R.string.PROPERTY_POST_ID), 0);
				updatePost(postId, postJson);
			} else if (type == RESULT_TYPE_COMMENT_NOTIFICATION) { // result for comment notification (refresh)
				refreshTab(0);
			} else if (type == RESULT_TYPE_MESSAGE_NOTIFICATION) {
				Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
				startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);	
			} else if (type == RESULT_TYPE_SETTINGS) {
				Intent intent_settings = new Intent(mContext, ActivitySettings.class);
				startActivityForResult(intent_settings, RETURN_ACTION_TYPE);
			} else if (type == RESULT_TYPE_FRIEND_NOTIFICATION) {
				Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
				startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);	
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// The lifecycle handler's static fields now point at this activity and user, while it is
		// in the foreground.
		ApplicationLifecycleHandler.mContext = this;
		ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
		ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;

		// The singleton keeps references from whichever screen resumed last, so this activity
		// rebinds it, its three notification buttons and a fresh listener on every resume.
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
			public void onAcceptMessageNotification() {
				Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
				startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);	
			}
			
			@Override
			public void onAcceptFriendNotification() {
				Intent intent_myChat = new Intent(mContext, ActivityMyChat.class);
				startActivityForResult(intent_myChat, RETURN_ACTION_TYPE);	
			}
			
			@Override
			public void onAcceptCommentNotification() {
				refreshTab(0);
			}
		});
		
		setSearchAnimation(mRandomChatListenerSingleton.getSearchState());
		
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);

		// Read again on every resume, so a change made in settings shows in the switcher icons and
		// in which pushed chat messages the receiver accepts.
		mGlobalNotification = sharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL), false);
		int locationId = sharedPreferences.getInt(
				getString(R.string.PROPERTY_LOCATION_ID), 1);

		mChatId = sharedPreferences.getInt(
				getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);

		// The location may have changed in settings; notifying the adapter makes the pager rebuild
		// its pages for the new location.
		mAdapterMainPager.setLocation(locationId);
		mAdapterMainPager.notifyDataSetChanged();
		
		if (mGlobalNotification) {
			img_globalChatNotification1.setImageResource(R.drawable.icon_wechaton);
			img_globalChatNotification2.setImageResource(R.drawable.icon_wechat2);
		} else {
			img_globalChatNotification1.setImageResource(R.drawable.icon_wechatoff);
			img_globalChatNotification2.setImageResource(R.drawable.icon_wechat);
		}
		
		restartGlobalChatAnimation();
		
		// Calling run directly makes the first poll immediate, and the runnable then schedules the
		// following ones itself.
		mLoadGlobalMessageRunnable.run();	
		
		// Listens for the incoming push broadcast with priority 1, so it is ordered ahead of
		// lower-priority receivers and can stop them with abortBroadcast. The permission argument
		// accepts only senders holding the push send permission.
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.setPriority(1);
		registerReceiver(chatReceiver, filter, "com.google.android.c2dm.permission.SEND", null);            

		AppEventsLogger.activateApp(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// This must stay paired with the registration in onResume: unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		unregisterReceiver(chatReceiver);
		// Both loops stop while the screen is paused; onResume restarts them, so no duplicate
		// loops pile up across pause and resume.
		mGlobalChatAnimationTask.removeCallbacks(mGlobalChatAnimationRunnable);
		mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);

		super.onPause();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of calling super. Only the yes button stops the
		// random chat listener and event logging and finishes; no just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.exit_title))
				.setMessage(getString(R.string.exit_message))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mRandomChatListenerSingleton.stopListening();
								AppEventsLogger.deactivateApp(mContext);
								ActivityMain.this.finish();
							}
						}).setNegativeButton(getString(R.string.no), null)
				.show();
	}
	
	/**
	 * Shows a pushed chat message in the feed line only when its chat id equals the global room
	 * loaded in onResume, then aborts the ordered broadcast so lower-priority receivers do not get
	 * it. Messages of other types or for other rooms pass through untouched.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
			if (type != null && type.equals(getString(R.string.PROPERTY_CHAT))) {
				if (mChatId == Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)))) {
					int letter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
					int color = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
					String content = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));
					
					updateGlobalFeed(content, true, letter, color);
					abortBroadcast();
				}
			}
		}
	};

	/**
	 * Long toast centered on screen, used for the server error messages.
	 */
	private void showToast(String message) {
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed key and value are added to the saved state before the superclass saves its own,
        // so the bundle always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
    
}
