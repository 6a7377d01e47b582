/*
 * Shows one post in full: its text or link preview, its pin and comment counts, a chat list hosted
 * by FragmentChat, and a one-line global feed strip. onCreate parses the post JSON from the
 * launching intent and reads the user's id, key and flags from shared preferences. It then builds
 * a header view and hands it to the chat fragment. While resumed, a Handler loop polls the server
 * every few seconds for the latest global message, and a prioritized broadcast receiver shows
 * matching push chat messages in the same strip; onResume starts both and onPause stops both. Pin,
 * comment and delete changes are applied to the cached PostData and sent back to the caller in a
 * result intent carrying a type code.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lorlebex.lorlebex.dto.Comment;
import com.lorlebex.lorlebex.dto.PostData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPost extends FragmentActivity implements
		View.OnClickListener,
		FragmentChat.ChatListener {

	// PROPERTIES
	// ==========

	private final int RETURN_ACTION_TYPE = 0;
	/**
	 * Codes put under the PROPERTY_TYPE extra of the result intent so the caller can tell why this
	 * activity closed: a post update, or the user accepting a comment, message or friend
	 * notification.
	 */
	private final int RESULT_TYPE_POST = 1;
	private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
	private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
	private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;

	/**
	 * Delay in milliseconds between global message polls; the poll runnable posts itself again
	 * with this delay after each run.
	 */
	private final int GLOBAL_MESSAGE_DELAY = 3000;

	private Context mContext;
	/**
	 * Created in onCreate and given the header view, credentials and post ids before it is added
	 * to the layout.
	 */
	private FragmentChat fragment_chat;

	// layout views
	private ImageButton btn_back;
	private ImageButton btn_report;
	private ImageButton btn_delete;

	private LinearLayout layout_globalFeed;
	private ImageView img_icon;
	private TextView txt_globalFeed;
	private ImageButton btn_messageNotification, btn_commentNotification, btn_friendNotification;

	/**
	 * Inflated from either the link layout or the plain post layout in onCreate; the link fields
	 * below are looked up only in the link case and stay null for plain posts.
	 */
	private View mHeaderView;
	private TextView txt_post;
	private TextView txt_meta;
	private ImageButton btn_goToLink;
	private TextView txt_linkURL;
	private TextView txt_linkTitle;
	private ImageView img_link;
	private TextView txt_pinCount;
	private TextView txt_commentCount;

	/**
	 * Created on the main thread in onCreate, so the poll runnable and the requests it sends start
	 * from the UI thread.
	 */
	private Handler mLoadGlobalMessageTask;
	private Runnable mLoadGlobalMessageRunnable;
	
	// data
	private PostData mPost;
	/**
	 * Loaded once from shared preferences in onCreate and sent with every server request made
	 * here; unset values give id 0 and an empty key.
	 */
	private int mLorlebexId;
	private String mLorlebexKey;
	/**
	 * Id of the last global message received; it starts at 0, is sent with each poll, and is
	 * replaced by the id in each successful response.
	 */
	private int mMessageId;
	private boolean mOver18;
	private boolean mOver25;
	private boolean mIsAdmin;

	// chat stuff
	private int mChatId;
	/**
	 * Shared listener object that onResume rebinds to this activity, its fragment manager and its
	 * three notification buttons each time the screen returns to the front.
	 */
	private RandomChatListenerSingleton mRandomChatListenerSingleton;

	// data
	private String mFbGender;

	/**
	 * Report type passed to DialogReport when the user reports this post.
	 */
	private final String REPORT_TYPE_POST = "0";

	// TEMPLATE DATA
	// =============

	// post templates
	private int[] postBackgrounds = new int[] {
		R.drawable.img_yellowpostit,
		R.drawable.img_orangepostit,
		R.drawable.img_pinkpostit,
		R.drawable.img_graypostit,
		R.drawable.img_purplepostit,
		R.drawable.img_bluepostit,
		R.drawable.img_skybluepostit,
		R.drawable.img_greenpostit
	};
	/**
	 * Icons indexed by the letter number in an incoming chat broadcast; the receiver drops any
	 * index outside this array before updateGlobalFeed reads it.
	 */
	private final int[] mLetters = { 
		R.drawable.icon_aa, 
		R.drawable.icon_bb, 
		R.drawable.icon_cc, 
		R.drawable.icon_dd, 
		R.drawable.icon_ee, 
		R.drawable.icon_ff, 
		R.drawable.icon_gg, 
		R.drawable.icon_hh, 
		R.drawable.icon_ii, 
		R.drawable.icon_jj, 
		R.drawable.icon_kk, 
		R.drawable.icon_ll, 
		R.drawable.icon_mm, 
		R.drawable.icon_nn, 
		R.drawable.icon_pp, 
		R.drawable.icon_qq, 
		R.drawable.icon_rr, 
		R.drawable.icon_ss, 
		R.drawable.icon_tt, 
		R.drawable.icon_uu, 
		R.drawable.icon_vv, 
		R.drawable.icon_ww, 
		R.drawable.icon_xx, 
		R.drawable.icon_yy, 
		R.drawable.icon_zz,
		R.drawable.icon_r,
		R.drawable.icon_s,
		R.drawable.icon_e,
		R.drawable.icon_f,
		R.drawable.icon_a,
		R.drawable.icon_q,
		R.drawable.icon_t,
		R.drawable.icon_d,
		R.drawable.icon_w,
		R.drawable.icon_c,
		R.drawable.icon_z,
		R.drawable.icon_x,
		R.drawable.icon_v,
		R.drawable.icon_g,
		R.drawable.icon_k,
		R.drawable.icon_i,
		R.drawable.icon_j,
		R.drawable.icon_u,
		R.drawable.icon_h,
		R.drawable.icon_y,
		R.drawable.icon_n,
		R.drawable.icon_b,
		R.drawable.icon_apple,
		R.drawable.icon_balloon,
		R.drawable.icon_bee,
		R.drawable.icon_beetle,
		R.drawable.icon_bell,
		R.drawable.icon_bulb,
		R.drawable.icon_butterfly,
		R.drawable.icon_camera,
		R.drawable.icon_candy,
		R.drawable.icon_clock,
		R.drawable.icon_cloud,
		R.drawable.icon_clover,
		R.drawable.icon_diamond,
		R.drawable.icon_fire,
		R.drawable.icon_flag,
		R.drawable.icon_flower,
		R.drawable.icon_foot,
		R.drawable.icon_glasses,
		R.drawable.icon_grape,
		R.drawable.icon_hand,
		R.drawable.icon_headphone,
		R.drawable.icon_heart2,
		R.drawable.icon_heel,
		R.drawable.icon_hourglass,
		R.drawable.icon_house,
		R.drawable.icon_lightning,
		R.drawable.icon_lips,
		R.drawable.icon_maple,
		R.drawable.icon_melon,
		R.drawable.icon_mic,
		R.drawable.icon_moon,
		R.drawable.icon_mouse,
		R.drawable.icon_mug,
		R.drawable.icon_music,
		R.drawable.icon_mustache,
		R.drawable.icon_pc,
		R.drawable.icon_pill,
		R.drawable.icon_rain,
		R.drawable.icon_skull,
		R.drawable.icon_sock,
		R.drawable.icon_spade,
		R.drawable.icon_sprout,
		R.drawable.icon_star,
		R.drawable.icon_sun,
		R.drawable.icon_umbrella,
		R.drawable.icon_watch,
		R.drawable.icon_whale,
		R.drawable.icon_zipper
	};
	/**
	 * Colors indexed by a message color number, used as a multiply tint on chat icons and as the
	 * text color for server global messages.
	 */
	private final int[] mColors = {
		R.color.comment0,
		R.color.comment1,
		R.color.comment2,
		R.color.comment3,
		R.color.comment4,
		R.color.comment5,
		R.color.comment6,
		R.color.comment7,
		R.color.comment8,
		R.color.comment9,
		R.color.comment10
	};

	// post layout properties
	private int HEIGHT = 370;
	/**
	 * Sizes written in dp and overwritten in place with pixel values in onCreate, so they hold
	 * pixels only after onCreate has run; e.g. 40 dp at density 2.0 becomes 80 px.
	 */
	private int PADDING_LEFT = 40;
	private int PADDING_TOP = 30;
	private int PADDING_RIGHT = 40;
	private int PADDING_BOTTOM = 30;

	// BROADCAST DATA
	// ==============
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

		// Handles push intents while the activity is resumed, and reacts only to chat messages
		// whose chat id equals mChatId; any other intent returns without aborting, so
		// lower-priority receivers still get it.
		@Override
		public void onReceive(Context context, Intent intent) {
			String messageType = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
			if(messageType == null) return;
			if(!messageType.equals(getString(R.string.PROPERTY_CHAT))) return;
			int chatId;
			int messageLetter;
			int messageColor;
			try {
				// Integer.parseInt throws NumberFormatException on a null or non-numeric extra, so
				// a missing chat id, letter or color ends handling through the catch below.
				chatId = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)));
				if(mChatId != chatId) return;
				messageLetter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
				messageColor = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
			} catch (NumberFormatException e) {
				return;
			}
			// Keeps the later array lookups in bounds; e.g. a letter equal to mLetters.length, or
			// a negative color, drops the message.
			if(messageLetter < 0 || messageLetter >= mLetters.length
					|| messageColor < 0 || messageColor >= mColors.length) return;
			{

				// update global feed
				String messageContent = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));
				// Chat messages show a tinted letter icon with black text; abortBroadcast only
				// takes effect on an ordered broadcast, which the priority-1 registration in
				// onResume relies on.
				updateGlobalFeed(messageContent, true, messageLetter, messageColor);

				// stop the broadcast here
				abortBroadcast();
			}
		}
	};

	// ACTIVITY METHODS
	// ================

	public ActivityPost() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		mContext = this;

		// bundle
		Bundle extras = getIntent().getExtras();
		try {
			// The post arrives as a JSON string; if parsing fails the activity finishes, and the
			// return keeps the rest of onCreate from running with a null mPost.
			mPost = new PostData(this, new JSONObject(extras.getString(getString(R.string.PROPERTY_POST))));
		} catch (JSONException e1) {
			e1.printStackTrace();
			finish();
			return;
		}

		// dp to px
		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// TypedValue.applyDimension multiplies each dp value by the display density and the cast
		// truncates, e.g. 370 dp at density 1.5 gives 555 px.
		HEIGHT = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, HEIGHT, metrics);
		PADDING_LEFT = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, PADDING_LEFT, metrics);
		PADDING_TOP = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, PADDING_TOP, metrics);
		PADDING_RIGHT = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, PADDING_RIGHT, metrics);
		PADDING_BOTTOM = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, PADDING_BOTTOM, metrics);

		// set up shared prefs
		final SharedPreferences prefs = getSharedPreferences(
				getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		// Defaults used when a preference is unset: id 0, empty key, gender "female", over-18
		// true, over-25 false, not admin.
		mLorlebexId = prefs.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
		mLorlebexKey = prefs.getString(
				getString(R.string.PROPERTY_LORLEBEX_KEY), "");
		mFbGender = prefs.getString(
				getString(R.string.PROPERTY_FB_GENDER), "female");

		mOver18 = prefs.getBoolean(getString(R.string.PROPERTY_OVER18), true);
		mOver25 = prefs.getBoolean(getString(R.string.PROPERTY_OVER25), false);
		mIsAdmin = prefs.getBoolean(
				getString(R.string.PROPERTY_USER_IS_ADMIN), false);

		// set last view time
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the post's updated-on value under a key made of the property name plus the post
		// id, so each post has its own entry; apply writes to disk asynchronously.
		editor.putString(getString(R.string.PROPERTY_POST_UPDATED_ON) 
				+ mPost.getId(), mPost.getUpdatedOn());
		editor.apply();

		// set up chat singleton
		mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);

		// back button
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);

		// delete / report
		btn_report = (ImageButton) findViewById(R.id.btn_report);
		btn_report.setOnClickListener(this);
		btn_delete = (ImageButton) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);

		// Owners and admins get the delete button; all other users get only the report button.
		if(!mPost.isMyPost() && !mIsAdmin) {
			btn_report.setVisibility(View.VISIBLE);
			btn_delete.setVisibility(View.GONE);
		}
		else {
			btn_report.setVisibility(View.GONE);
			btn_delete.setVisibility(View.VISIBLE);
		}

		////////////////////////////////////////////
		/////////////////////////
		// header post
		boolean isLink = (!mPost.getLinkURL().equals("\"\"")); 
		if(isLink) {
			mHeaderView = ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.item_post_link_full, null, false);
			txt_linkURL = (TextView) mHeaderView.findViewById(R.id.txt_linkURL);
			txt_linkTitle = (TextView) mHeaderView.findViewById(R.id.txt_linkTitle);
			txt_linkTitle.setText(mPost.getLinkTitle());
			txt_linkURL.setText(mPost.getLinkURL());
			btn_goToLink = (ImageButton) mHeaderView.findViewById(R.id.btn_goToLink);
			btn_goToLink.setOnClickListener(this);
			img_link = (ImageView) mHeaderView.findViewById(R.id.img_link);
			if(!mPost.getLinkImageURL().equals("")) {
				// Max width and height of 0 make Volley decode the image at full size; errors are
				// ignored, so the image view keeps whatever the layout gives it.
				ImageRequest request = new ImageRequest(mPost.getLinkImageURL(),
						new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						img_link.setImageBitmap(bitmap);
					}
				}, 0, 0, null,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
				// Volley delivers the response on the main thread, so the listener can set the
				// bitmap on the view directly.
				RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
			}
		}	    	
		else {
			mHeaderView = ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.item_post, null, false);
		}

		txt_post = (TextView) mHeaderView.findViewById(R.id.txt_post);
		// Plain posts get the fixed pixel HEIGHT and the note background chosen by the post's
		// color index, which must lie within the eight entries of postBackgrounds or the lookup
		// throws.
		if(!isLink) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, HEIGHT);
			txt_post.setLayoutParams(params);
			txt_post.setBackgroundResource(postBackgrounds[mPost.getColor()]);
		}
		txt_post.setText(mPost.getContent());
		if(!isLink) {
			txt_post.setMaxLines(12);
			txt_post.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
			// The line count is known only after layout, so the text size is picked in a posted
			// runnable: fewer lines get larger text, e.g. 4 lines gives 22 sp, and 11 or more
			// lines give 14 sp.
			txt_post.post(new Runnable() {
				@Override
				public void run() {
					int numLines = txt_post.getLineCount();
					if(numLines < 3) 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
					else if(numLines < 5) 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					else if(numLines < 7) 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					else if(numLines < 9) 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					else if(numLines < 11) 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					else 
						txt_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
			});
		}

		txt_meta = (TextView) mHeaderView.findViewById(R.id.txt_meta);
		// Produces text such as "3 hours ago - " followed by the city name.
		txt_meta.setText(getTimeFromHoursAgo(mPost.getHoursAgo()) + " - " + mPost.getCity());
		txt_meta.setVisibility(View.VISIBLE);

		txt_pinCount = (TextView) mHeaderView.findViewById(R.id.txt_pinCount);
		// Concatenating with an empty string turns the count into text; passing a bare int to
		// setText would be read as a string resource id.
		txt_pinCount.setText("" + mPost.getLikeCount());
		txt_pinCount.setOnClickListener(this);
		// The full pin icon marks a post the user has pinned and img_pin_15 one they have not;
		// likeUnlikePost and onCommentAdded switch the same pair.
		if(mPost.getIsLikedByUser())
			txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.img_pin, 0, 0);
		else 
			txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.img_pin_15, 0, 0);

		txt_commentCount = (TextView) mHeaderView.findViewById(R.id.txt_commentCount);
		txt_commentCount.setText("" + mPost.getCommentCount());
		// The post owner sees the king icon on the comment count, and other users see the plain
		// comment icon.
		if(mPost.isMyPost())
			txt_commentCount.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.icon_bigking, 0, 0);
		else
			txt_commentCount.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.icon_bigcomment, 0, 0);

		// global feed button
		layout_globalFeed = (LinearLayout) findViewById(R.id.layout_globalFeed);
		layout_globalFeed.setOnClickListener(this);
		img_icon = (ImageView) findViewById(R.id.img_icon);
		txt_globalFeed = (TextView) findViewById(R.id.txt_globalFeed);
		btn_commentNotification = (ImageButton) findViewById(R.id.btn_commentNotification);
		btn_messageNotification = (ImageButton) findViewById(R.id.btn_messageNotification);
		btn_friendNotification = (ImageButton) findViewById(R.id.btn_friendNotification);

		// load global messages
		mMessageId = 0;
		// A self-rescheduling poll: each run sends one request and posts itself again after
		// GLOBAL_MESSAGE_DELAY without waiting for the response. Nothing starts it here; onResume
		// calls run and onPause removes pending callbacks.
		mLoadGlobalMessageTask = new Handler();
		mLoadGlobalMessageRunnable = new Runnable() {
			@Override 
			public void run() {
				loadGlobalMessage();
				mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
			}
		};

		////////////////////////////////////////////
		/////////////////////////
		// fragment list
		fragment_chat = new FragmentChat();
		// The fragment is given everything it needs before the transaction adds it, so the values
		// are set by the time its lifecycle starts.
		fragment_chat.initializePostChat(mHeaderView, mLorlebexId, 
				mLorlebexKey, mIsAdmin, mPost.getId(), mPost.getChatId(), mPost.isMyPost(), mFbGender);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.layout_chat_fragment, fragment_chat);
		// commit is asynchronous; the fragment is attached on a later pass of the main thread.
		ft.commit();

	}

	/**
	 * Turns hours into text: 0 gives "< 1 hour ago", 1 gives "1 hour ago", any other value below
	 * 25 gives "n hours ago", and 25 or more gives the date n hours before now as yyyy.MM.dd. A
	 * negative n takes the "n hours ago" branch.
	 */
	private String getTimeFromHoursAgo(int n) {
		String time = null;

		if (n == 0)	
			time = "< 1 hour ago";
		else if (n == 1)	
			time = "1 hour ago";
		else if (n < 25)
			time = n + " hours ago";
		else {
			SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd");
			Calendar cal = Calendar.getInstance(); 
			// Subtracts n hours from the current time in the default time zone; e.g. n = 48 gives
			// the date two days earlier.
			cal.add(Calendar.HOUR, n * -1); 
			time = date_format.format(cal.getTime());
		}
		return time;
	}

	@Override
	public void onClick(View v) {
		// The back button and onBackPressed both return the cached post JSON under
		// RESULT_TYPE_POST, so pin and comment counts changed here reach the caller.
		if(v.equals(btn_back)) {
			Intent data = new Intent();
			data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_POST);
			data.putExtra(getString(R.string.PROPERTY_POST), mPost.getJsonString());
			data.putExtra(getString(R.string.PROPERTY_POST_ID), mPost.getId());
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		else if(v.equals(layout_globalFeed)) {
			// onActivityResult passes an OK result from the grid straight back to this activity's
			// caller and then finishes.
			Intent intent_globalChatGrid = new Intent(mContext, ActivityGlobalChatGrid.class);
			startActivityForResult(intent_globalChatGrid, RETURN_ACTION_TYPE);
		}
		else if(v.equals(txt_pinCount)) {
			likeUnlikePost();
		}
		else if(v.equals(btn_report)) {
			// DialogReport receives the user id, the post report type and the post id as fragment
			// arguments.
			DialogReport reportDialog = new DialogReport();
			Bundle args = new Bundle();
			args.putInt(getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
			args.putString(getString(R.string.PROPERTY_REPORT_TYPE), REPORT_TYPE_POST);
			args.putInt(getString(R.string.PROPERTY_REPORT_ID), mPost.getId());
			reportDialog.setArguments(args);
			reportDialog.show(getSupportFragmentManager(), "report");
		}
		else if(v.equals(btn_delete)) {
			// Deletion asks for confirmation first; only the yes button sends the request, and no
			// closes the dialog without doing anything.
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.post_delete_title)
			.setMessage(R.string.post_delete_message)
			.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					Map<String, String> params = new HashMap<String, String>();
					params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
					params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
					params.put(mContext.getString(R.string.PROPERTY_POST_ID), "" + mPost.getId());
					JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
							(Request.Method.POST, mContext.getString(R.string.server_deletePost), 
									params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// Any response without an error property counts as success, and the
							// caller gets the PROPERTY_POST_DELETED marker string in place of the
							// post JSON.
							if(!response.has(getString(R.string.PROPERTY_ERROR))) {
								Intent data = new Intent();
								data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_POST);
								data.putExtra(getString(R.string.PROPERTY_POST), getString(R.string.PROPERTY_POST_DELETED));
								data.putExtra(getString(R.string.PROPERTY_POST_ID), mPost.getId());
								setResult(Activity.RESULT_OK, data);
								finish();
							}
							else {
								showToast(getString(R.string.error_server_down));
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A Volley failure shows the no-internet toast, while a server error
							// response shows the server-down toast above.
							showToast(getString(R.string.error_no_internet));
							error.printStackTrace();
						}
					});
					RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);    	
				}
			})
			.setNegativeButton(mContext.getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 

				}
			})
			.show();
		}
		else if(v.equals(btn_goToLink)) {
			// The click log request is queued and the browser opened right away, without waiting
			// for the server.
			logLinkClicked();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPost.getLinkURL()));
			startActivity(browserIntent);
		}
	}

	/**
	 * Reports a link click to the server; a successful response is ignored, and only failures show
	 * a toast.
	 */
	private void logLinkClicked() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(getString(R.string.PROPERTY_POST_ID), "" + mPost.getId());
		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, getString(R.string.server_logLinkClicked), 
						params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(getString(R.string.error_no_internet));
						error.printStackTrace();
					}
				});
		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);    	
	}

	/**
	 * Sends the current pin state, "1" when already pinned, and changes local state only after an
	 * answer without an error, so the icon and count change only on success; e.g. unpinned with 5
	 * pins becomes pinned with 6.
	 */
	private void likeUnlikePost() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(mContext.getString(R.string.PROPERTY_POST_ID), "" + mPost.getId());
		params.put(mContext.getString(R.string.PROPERTY_POST_LIKE_UNLIKE), mPost.getIsLikedByUser() ? "1" : "0");
		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST, getString(R.string.server_likeUnlikePost), 
				params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
                if(response.has(getString(R.string.PROPERTY_ERROR))) {
                    showToast(getString(R.string.error_server_down));
                }
                else {
                    try {
                        // Flips the flag first, then moves the count by one in the direction of
                        // the new state, then switches the icon to match.
                        mPost.setIsLikedByUser(!mPost.getIsLikedByUser());
                        if(mPost.getIsLikedByUser()) {
                            mPost.setLikeCount(mPost.getLikeCount() + 1);
                            txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.img_pin, 0, 0);
                        } else {
                            mPost.setLikeCount(mPost.getLikeCount() - 1);
                            txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0,
                                    R.drawable.img_pin_15, 0, 0);
                        }
                        txt_pinCount.setText("" + mPost.getLikeCount());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the pin state and count stay as they were.
				showToast(getString(R.string.error_no_internet));
				error.printStackTrace();
			}
		});
		RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);   	
	}

	/**
	 * Shared by the chat receiver and the global message poll. A chat message shows a tinted
	 * letter icon with black text; a server message hides the icon, colors the text, and ignores
	 * messageLetter. Callers must pass indices within mLetters and mColors; the receiver checks
	 * both before calling.
	 */
	public void updateGlobalFeed(String message, boolean chatMessage, int messageLetter, int messageColor) {
		Resources r = getResources();
		if(chatMessage) {
			Drawable drawable = r.getDrawable(mLetters[messageLetter]);
			// mutate gives this drawable its own state, so the color filter does not tint other
			// drawables loaded from the same resource; MULTIPLY tints the icon with the chosen
			// color.
			drawable.mutate().setColorFilter(r.getColor(mColors[messageColor]), PorterDuff.Mode.MULTIPLY);
			img_icon.setImageDrawable(drawable);
			img_icon.setVisibility(View.VISIBLE);
			txt_globalFeed.setTextColor(r.getColor(R.color.black));
		}
		else {
			img_icon.setVisibility(View.GONE);
			txt_globalFeed.setTextColor(r.getColor(mColors[messageColor]));
		}
		txt_globalFeed.setText(message);	
	}

	private void loadGlobalMessage() {
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		// Location id is read from preferences on every poll, defaulting to 1; the age flags are
		// sent as "1" or "0".
		int locationId = prefs.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);

		Map<String, String> params = new HashMap<String, String>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(mContext.getString(R.string.PROPERTY_MESSAGE_ID), "" + mMessageId);
		params.put(mContext.getString(R.string.PROPERTY_OVER18), (mOver18 ? "1" : "0"));
		params.put(mContext.getString(R.string.PROPERTY_OVER25), (mOver25 ? "1" : "0"));
		params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), "" + locationId);
		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, getString(R.string.server_getGlobalMessage), 
						params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(!response.has(getString(R.string.PROPERTY_ERROR))) {
						// The returned id is sent with the next poll. If a later key is missing,
						// getString throws and the catch logs it, but mMessageId has already been
						// updated; an error response leaves both the id and the strip unchanged.
						mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
						String message = response.getString(getString(R.string.PROPERTY_MESSAGE));
						int messageColor = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
						updateGlobalFeed(message, false, 0, messageColor);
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
	 * Shows a long toast centered on the screen.
	 */
	private void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with data from the global chat grid is forwarded; this activity then
		// finishes, so its caller receives the grid's result.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == RETURN_ACTION_TYPE && data != null) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Points the static ApplicationLifecycleHandler fields at this activity and its
		// credentials while it is in front.
		ApplicationLifecycleHandler.mContext = this;
		ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
		ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
		mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
		mRandomChatListenerSingleton.setNotificationCommentView(btn_commentNotification);
		mRandomChatListenerSingleton.setNotificationMessageView(btn_messageNotification);
		mRandomChatListenerSingleton.setNotificationFriendView(btn_friendNotification);
		// Accepting any notification closes this screen with the matching result type so the
		// caller can act on it; search changes are ignored.
		mRandomChatListenerSingleton.setRandomChatListener(new RandomChatListenerSingleton.RandomChatListener() {
			@Override
			public void onSearchChanged(boolean searching) { }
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

		// set up shared prefs
		SharedPreferences prefs = getSharedPreferences(
				getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		// The global chat id is read again on each resume so the receiver matches the current one;
		// 1101 is used when the preference is unset.
		mChatId = prefs.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);

		// Runs the first poll at once; the runnable then keeps rescheduling itself until onPause
		// removes it.
		mLoadGlobalMessageRunnable.run();

		// Priority 1 makes this receiver run ahead of default-priority receivers for an ordered
		// broadcast, and the permission argument accepts only senders holding the C2DM SEND
		// permission. Each registration here is paired with the unregister in onPause.
		IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		filter.setPriority(1);
		registerReceiver(chatReceiver, filter, "com.google.android.c2dm.permission.SEND", null);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops both feed sources while paused; a request already in flight can still call back
		// and update the strip.
		unregisterReceiver(chatReceiver);
		mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);

		super.onPause();
		// Applies the fade animations to the activity transition that is pending.
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Mirrors the back-button branch in onClick; the two should stay in step so both return
		// the same result.
		Intent data = new Intent();
		data.putExtra(getString(R.string.PROPERTY_TYPE), RESULT_TYPE_POST);
		// pass cached post back to the caller
		data.putExtra(getString(R.string.PROPERTY_POST), mPost.getJsonString());
		data.putExtra(getString(R.string.PROPERTY_POST_ID), mPost.getId());
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onCommentAdded(Comment comment) {
        try {
            // The setters write into the post's JSON and can throw JSONException. Adding a comment
            // of one's own also pins the post for this user, counting the pin if it is a new one.
            mPost.setCommentCount(mPost.getCommentCount() + 1);
            txt_commentCount.setText("" + mPost.getCommentCount());
            if (comment.isMyComment() && !mPost.getIsLikedByUser()) {
                mPost.setIsLikedByUser(true);
                mPost.setLikeCount(mPost.getLikeCount() + 1);
                txt_pinCount.setText("" + mPost.getLikeCount());
                txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin, 0, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onCommentDeleted() {
        try {
            // Lowers the shown comment count by one and leaves the pin state as it is.
            mPost.setCommentCount(mPost.getCommentCount() - 1);
            txt_commentCount.setText("" + mPost.getCommentCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a fixed entry to the state bundle before the superclass saves its own state, so the
        // bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

}
