/*
 * Lets the user write and send a post, either plain text tinted by a colour chooser or a link post
 * whose preview image and title are scraped from the linked page. Above the editor it shows a
 * strip with the latest global chat message. Sends go through the shared Volley queue as POST
 * requests carrying the stored id and key. A successful reply records the post's update time in
 * shared preferences and closes the activity. While resumed, a handler re-runs the global message
 * poll every three seconds and a push broadcast receiver updates the same strip; both stop in
 * onPause.
 */
package com.lorlebex.lorlebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lorlebex.lorlebex.DialogFirstGuide.TutType;
import com.lorlebex.lorlebex.views.ColorChooser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Serves as the click listener for every button and as the text watcher for both edit fields, so
 * the callbacks below tell their sources apart by view or Editable identity.
 */
public class ActivityCompose extends FragmentActivity implements OnClickListener, TextWatcher {
	private SharedPreferences mSharedPreferences;
	/**
	 * One editor made in onCreate and reused by both compose callbacks to store each new post's
	 * update time.
	 */
	private Editor mEdit;
	private Context mContext;
	
	private ImageView img_icon;
	private TextView txt_globalFeed;
	private ImageButton btn_back, btn_send, btn_link, img_link;
	private ImageButton btn_commentNotification, btn_messageNotification, btn_friendNotification;
	private EditText edt_compose, edt_link, edt_linkText;
	private TextView txt_linkTitle, txt_linkURL;
	private ColorChooser cc_color;
	private ProgressBar prg_loading;
	
	private RandomChatListenerSingleton mRandomChatListenerSingleton;
	
	private LinearLayout layout_globalFeed;
	private LinearLayout layout_link;
	/**
	 * mLocationId is read once in onCreate for composing. mMessageId is the last global message
	 * id, sent with each poll and replaced from each reply. mChatId is compared with the chat id
	 * of incoming pushes.
	 */
	private int mLocationId, mMessageId, mChatId;
	/**
	 * Request code for the global chat grid; onActivityResult acts only when the returning request
	 * carries it.
	 */
	private final int RETURN_ACTION_TYPE = 0;
	/**
	 * Values written under the PROPERTY_TYPE extra of the result intent, so the caller can tell
	 * which kind of notification was accepted before this screen closed.
	 */
	private final int RESULT_TYPE_COMMENT_NOTIFICATION = 2;
	private final int RESULT_TYPE_MESSAGE_NOTIFICATION = 3;
	private final int RESULT_TYPE_FRIEND_NOTIFICATION = 5;
	
	// loading new global message
	private Handler mLoadGlobalMessageTask;
	/**
	 * Re-posts itself after each poll, forming a loop that runs until onPause removes it from the
	 * handler.
	 */
	private Runnable mLoadGlobalMessageRunnable;
	/**
	 * Delay between global message polls, in milliseconds.
	 */
	private final int GLOBAL_MESSAGE_DELAY = 3000;
	
	/**
	 * Read once in onCreate, sent with every request, and copied into ApplicationLifecycleHandler
	 * on each resume.
	 */
	private int mLorlebexId;
	private String mLorlebexKey;
	private boolean mOver18;
	
	/**
	 * Icon drawables picked by the letter index that arrives with a push message; indexes outside
	 * the array are rejected before lookup.
	 */
	private final int[] mLetters = new int[] { R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd,
		R.drawable.icon_ee, R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii, R.drawable.icon_jj,
		R.drawable.icon_kk, R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn, R.drawable.icon_pp, R.drawable.icon_qq, 
		R.drawable.icon_rr, R.drawable.icon_ss, R.drawable.icon_tt, R.drawable.icon_uu, R.drawable.icon_vv, R.drawable.icon_ww, 
		R.drawable.icon_xx, R.drawable.icon_yy, R.drawable.icon_zz, R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, 
		R.drawable.icon_f, R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t, R.drawable.icon_d, R.drawable.icon_w, 
		R.drawable.icon_c, R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g, R.drawable.icon_k, 
		R.drawable.icon_i, R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h, R.drawable.icon_y, R.drawable.icon_n, 
		R.drawable.icon_b, R.drawable.icon_apple, R.drawable.icon_balloon, R.drawable.icon_bee, R.drawable.icon_beetle, 
		R.drawable.icon_bell, R.drawable.icon_bulb, R.drawable.icon_butterfly, R.drawable.icon_camera, R.drawable.icon_candy, 
		R.drawable.icon_clock, R.drawable.icon_cloud, R.drawable.icon_clover, R.drawable.icon_diamond, R.drawable.icon_fire, 
		R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses, R.drawable.icon_grape, 
		R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2, R.drawable.icon_heel, R.drawable.icon_hourglass, 
		R.drawable.icon_house, R.drawable.icon_lightning, R.drawable.icon_lips, R.drawable.icon_maple, R.drawable.icon_melon, 
		R.drawable.icon_mic, R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug, R.drawable.icon_music, 
		R.drawable.icon_mustache, R.drawable.icon_pc, R.drawable.icon_pill, R.drawable.icon_rain, R.drawable.icon_skull,
		R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout, R.drawable.icon_star, R.drawable.icon_sun,
		R.drawable.icon_umbrella, R.drawable.icon_watch, R.drawable.icon_whale, R.drawable.icon_zipper };
	/**
	 * Eleven colour resources, so valid colour indexes run from 0 to 10; indexes from the server
	 * and from pushes are checked against this length.
	 */
	private final int[] mColors = new int[] { R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3, R.color.comment4,
			R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10 };
	
	// text over content
	private final int MAX_LINES = 12;
	
	// link posts
	private String mLinkURL = "";
	/**
	 * Filled by setURLImageAndTitle; an empty string means no image was found and skips the
	 * preview image request.
	 */
	private String mLinkImageURL = "";
	private String mLinkTitle = "";
	/**
	 * Set true only by a successful page fetch and reset to false on every focus change of the
	 * link field, so any edit invalidates the link until a new fetch succeeds.
	 */
	private boolean mValidLink = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_compose);
	    
	    // The application context is used for preferences, strings and the request queue; toasts
	    // use the activity itself.
	    mContext = getApplicationContext();
	    mSharedPreferences = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
	    mEdit = mSharedPreferences.edit();
	    
	    mLorlebexId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LORLEBEX_ID), 0);
	    mLorlebexKey = mSharedPreferences.getString(getString(R.string.PROPERTY_LORLEBEX_KEY), "");
	    
	    // Shared instance; onResume binds it again to this activity and its notification buttons.
	    mRandomChatListenerSingleton = RandomChatListenerSingleton.getInstance(this, getSupportFragmentManager(), mLorlebexId, mLorlebexKey);
	    
	    layout_globalFeed = (LinearLayout)findViewById(R.id.layout_globalFeed);
	    layout_globalFeed.setOnClickListener(this);
	    
	    img_icon = (ImageView)findViewById(R.id.img_icon);
	    txt_globalFeed = (TextView)findViewById(R.id.txt_globalFeed);
	    
	    btn_back = (ImageButton)findViewById(R.id.btn_back);
	    btn_back.setOnClickListener(this);
	    btn_send = (ImageButton)findViewById(R.id.btn_send);
	    btn_send.setOnClickListener(this);
	    btn_link = (ImageButton)findViewById(R.id.btn_link);
	    btn_link.setOnClickListener(this);
	    img_link = (ImageButton)findViewById(R.id.img_link);
	    img_link.setOnClickListener(this);
	    layout_link = (LinearLayout)findViewById(R.id.layout_link);
	    // Hidden until btn_link is tapped; its visibility later decides whether send takes the
	    // link path or the plain text path.
	    layout_link.setVisibility(View.GONE);
	    edt_compose = (EditText)findViewById(R.id.edt_compose);
	    edt_link = (EditText)findViewById(R.id.edt_link);
	    edt_link.setOnFocusChangeListener( new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Cleared on both gaining and losing focus; the fetch below only starts when focus
				// is lost.
				mValidLink = false;
				if (!hasFocus){
					String tempLinkURL = edt_link.getText().toString();
					if (tempLinkURL.length() < 4 || !tempLinkURL.substring(0, 4).equals("http")) {
						tempLinkURL = "http://" + tempLinkURL;
						edt_link.setText(tempLinkURL);
					}
					final String linkURL = tempLinkURL;
					
					// Fetches the page as a string; success marks the link valid and remembers its
					// URL before scraping, failure clears the flag and shows a toast.
					UTF8StringRequest jsObjRequest = new UTF8StringRequest(Request.Method.GET, linkURL, new Response.Listener<String>() {
						
						@Override
						public void onResponse(String response) {
							mValidLink = true;
							mLinkURL = linkURL;
							// Fills mLinkImageURL and mLinkTitle from the parsed HTML.
							setURLImageAndTitle(Jsoup.parse(response));
							
							// The preview only appears once the image itself loads; with no image
							// URL, or a failed image load, the preview stays hidden and the link
							// field stays visible, yet the link still counts as valid.
							if (!(mLinkImageURL.equals(""))) {
								// A width and height of 0 tell Volley not to scale the bitmap
								// down; a null config leaves decoding at its default.
								ImageRequest request = new ImageRequest(mLinkImageURL,
										new Response.Listener<Bitmap>() {
									@Override
									public void onResponse(Bitmap bitmap) {
										img_link.setImageBitmap(bitmap);
										txt_linkTitle.setText(mLinkTitle);
										txt_linkURL.setText(linkURL);
										img_link.setVisibility(View.VISIBLE);
										txt_linkTitle.setVisibility(View.VISIBLE);
										txt_linkURL.setVisibility(View.VISIBLE);
										// INVISIBLE hides the field but keeps its layout space;
										// tapping the preview image brings the field back in
										// onClick.
										edt_link.setVisibility(View.INVISIBLE);
									}
								}, 0, 0, null,
								new Response.ErrorListener() {
									public void onErrorResponse(VolleyError error) {
									}
								});
								RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
							}
						}
					}, new Response.ErrorListener() {
						
						@Override
						public void onErrorResponse(VolleyError error) {
							mValidLink = false;
							showToast(getString(R.string.error_invalid_link));
						}
					});
					RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
				}
			}
		});
	    edt_linkText = (EditText)findViewById(R.id.edt_linkText);
	    txt_linkTitle = (TextView)findViewById(R.id.txt_linkTitle);
	    txt_linkURL = (TextView)findViewById(R.id.txt_linkURL);
	    
	    cc_color = (ColorChooser)findViewById(R.id.cc_color);
	    // The chooser is linked to the compose field; its current colour is read again at send
	    // time.
	    cc_color.setUpdateView(edt_compose);
	    
	    prg_loading = (ProgressBar)findViewById(R.id.prg_loading);
	    prg_loading.setVisibility(View.INVISIBLE);
	    
	    btn_commentNotification = (ImageButton)findViewById(R.id.btn_commentNotification);
	    btn_messageNotification = (ImageButton)findViewById(R.id.btn_messageNotification);
	    btn_friendNotification = (ImageButton)findViewById(R.id.btn_friendNotification);
	    
	    // Both fields share this watcher; afterTextChanged compares the Editable with each field's
	    // text to apply the right line limit.
	    edt_compose.addTextChangedListener(this);
	    edt_linkText.addTextChangedListener(this);
	    
		// Unset preferences default to over 18 and location 1.
		mOver18 = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_OVER18), true);
	    
		mLocationId = mSharedPreferences.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
	    
		// Read before it is overwritten with false below, so the guide shows on the very first
		// open; the settings flag forces it on any later open.
		boolean first_start = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_FIRST_OPEN_COMPOSE), true);
		boolean settings_show_guide = mSharedPreferences.getBoolean(getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), false);
		
		Editor ed = mSharedPreferences.edit();
		ed.putBoolean(getString(R.string.PROPERTY_FIRST_OPEN_COMPOSE), false);
		ed.apply();
		
		if (first_start || settings_show_guide) {
			DialogFirstGuide dialogGuide = new DialogFirstGuide();
			dialogGuide.setType(TutType.post);
			dialogGuide.show(getSupportFragmentManager(), "guide");
		}
		    
	    // Zero is sent on the first poll, before any message id has come back.
	    mMessageId = 0;
	    mLoadGlobalMessageTask = new Handler();
		// Not started here; onResume runs it directly once, and each run schedules the next.
		mLoadGlobalMessageRunnable = new Runnable() {
			@Override
			public void run() { 
				loadGlobalMessage();
				mLoadGlobalMessageTask.postDelayed(mLoadGlobalMessageRunnable, GLOBAL_MESSAGE_DELAY);
			}
		};
	}
	
	/**
	 * Picks the image from og:image, else from the first img tag, using jsoup's abs: prefix to ask
	 * for an absolute URL. Picks the title from og:title, else the page title, else the text of
	 * the first h1, else leaves it empty. Both fields are reset first so values from an earlier
	 * link never carry over.
	 */
	private void setURLImageAndTitle(Document doc) {
		Element elem = doc.select("meta[property=og:image]").first();
		Element elemTitle = doc.select("meta[property=og:title]").first();
		
		mLinkImageURL = "";
		mLinkTitle = "";
		
		if (elem != null) {
			mLinkImageURL = elem.attr("content");
		}
		else {
			elem = doc.select("img").first();
			if (elem != null) {
				mLinkImageURL = elem.attr("abs:src");
			}
		}
		
		if (elemTitle != null) {
			mLinkTitle = elemTitle.attr("content");
		}
		else {
			mLinkTitle = doc.title();
			if (mLinkTitle.equals("")) {
				elemTitle = doc.select("h1").first();
				if (elemTitle != null) {
					mLinkTitle = elemTitle.text();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches on view identity; views not listed here are ignored.
		if(view.equals(btn_back)) {
			finish();
		}
		else if(view.equals(btn_send)) {
			// Once btn_link has shown the link panel, nothing in this class hides it again, so
			// every later send takes the link path.
			if (layout_link.getVisibility() == View.VISIBLE) {
				validateAndComposeLink(edt_linkText.getText().toString(), mLinkURL, mLinkImageURL, mLinkTitle);
			} else {
				validateAndCompose(edt_compose.getText().toString(), cc_color.getCurrentColor());
			}
		}
		else if(view.equals(layout_globalFeed)) {
			Intent intent_globalChatGrid = new Intent(mContext, ActivityGlobalChatGrid.class);
			// The chat grid's answer returns through onActivityResult with RETURN_ACTION_TYPE as
			// the request code.
			startActivityForResult(intent_globalChatGrid, RETURN_ACTION_TYPE);
		}
		else if(view.equals(btn_link)) {
			layout_link.setVisibility(View.VISIBLE);
		}
		else if(view.equals(img_link)) {
			// Tapping the preview swaps back to the editable link field; the valid flag changes
			// only on the next focus change.
			img_link.setVisibility(View.GONE);
			txt_linkTitle.setVisibility(View.GONE);
			txt_linkURL.setVisibility(View.GONE);
			edt_link.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Whitespace-only content is ignored without a message; otherwise the editor is disabled and
	 * the spinner shown until the reply arrives.
	 */
	private void validateAndCompose(String postContent, int color) {
		if(postContent.trim().length() > 0) {
			edt_compose.setEnabled(false);
			prg_loading.setVisibility(View.VISIBLE);
			composePost(postContent, color);
		}
	}
	
	/**
	 * Empty text with a valid link does nothing; an invalid link shows a toast whatever the text
	 * holds.
	 */
	private void validateAndComposeLink(String postContent, String linkURL, String linkImageURL, String linkTitle) {
		if(postContent.trim().length() > 0 && mValidLink) {
			edt_compose.setEnabled(false);
			prg_loading.setVisibility(View.VISIBLE);
			// Link posts always send colour 0.
			composeLink(postContent, 0, linkURL, linkImageURL, linkTitle);
		}
		else if (!mValidLink) {
			showToast(getString(R.string.error_invalid_link));
		}
	}
	
	/**
	 * Builds the form parameters keyed by string resources and posts them to the compose endpoint;
	 * the outcome is handled entirely in the callbacks.
	 */
	private void composePost(String postContent, int color) {
		Map<String, String> params = new HashMap<String, String>();
    	params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(mContext.getString(R.string.PROPERTY_OVER18), mOver18 ? "1" : "0");
    	params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), mLocationId + "");
    	params.put(mContext.getString(R.string.PROPERTY_POST_CONTENT), postContent);
    	params.put(mContext.getString(R.string.PROPERTY_POST_COLOR), color + "");
    	
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
        		(Request.Method.POST, getString(R.string.server_compose), params, new Response.Listener<JSONObject>() {
		    
		    @Override
		    public void onResponse(JSONObject response) {
		    	try {
	    			String postUpdatedOn = response.getString(getString(R.string.PROPERTY_POST_UPDATED_ON));
		    		int postId = response.getInt(getString(R.string.PROPERTY_POST_ID));
		    		// The key is the updated-on property name followed by the post id, so post 42
		    		// gets its own entry beside those of other posts.
		    		mEdit.putString(getString(R.string.PROPERTY_POST_UPDATED_ON) + postId, postUpdatedOn);
		    		mEdit.apply();
		    		finish();
		    	}
		    	catch (Exception e) {
		    		Log.e("error compose", e.toString());
		    		edt_compose.setEnabled(true);
		    		prg_loading.setVisibility(View.INVISIBLE);
		    	}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	edt_compose.setEnabled(true);
		    	prg_loading.setVisibility(View.INVISIBLE);
		    	showToast(getString(R.string.error_no_internet));
		        error.printStackTrace();
		    }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
	}
	
	/**
	 * Same flow as composePost, with the link URL, image URL and title added and a separate
	 * endpoint.
	 */
	private void composeLink(String postContent, int color, String linkURL, String linkImageURL, String linkTitle) {
		Map<String, String> params = new HashMap<String, String>();
    	params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		params.put(mContext.getString(R.string.PROPERTY_OVER18), mOver18 ? "1" : "0");
    	params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), mLocationId + "");
    	params.put(mContext.getString(R.string.PROPERTY_POST_CONTENT), postContent);
    	params.put(mContext.getString(R.string.PROPERTY_POST_LINK_URL), linkURL + "");
    	params.put(mContext.getString(R.string.PROPERTY_POST_LINK_IMAGE_URL), linkImageURL + "");
    	params.put(mContext.getString(R.string.PROPERTY_POST_LINK_TITLE), linkTitle + "");
    	params.put(mContext.getString(R.string.PROPERTY_POST_COLOR), color + "");
    	
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
        		(Request.Method.POST, getString(R.string.server_composeLink), params, new Response.Listener<JSONObject>() {
		    
		    @Override
		    public void onResponse(JSONObject response) {
		    	try {
	    			String postUpdatedOn = response.getString(getString(R.string.PROPERTY_POST_UPDATED_ON));
		    		int postId = response.getInt(getString(R.string.PROPERTY_POST_ID));
		    		mEdit.putString(getString(R.string.PROPERTY_POST_UPDATED_ON) + postId, postUpdatedOn);
		    		mEdit.apply();
		    		finish();
		    	}
		    	catch (Exception e) {
		    		Log.e("error compose", e.toString());
		    		edt_compose.setEnabled(true);
		    		prg_loading.setVisibility(View.INVISIBLE);
		    	}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	edt_compose.setEnabled(true);
		    	prg_loading.setVisibility(View.INVISIBLE);
		    	showToast(getString(R.string.error_no_internet));
		        error.printStackTrace();
		    }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
	}
	
	/**
	 * Reads location, over 18 and over 25 afresh from preferences on each poll, whereas composing
	 * uses the values read in onCreate.
	 */
	private void loadGlobalMessage() {
		SharedPreferences sp = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		int locationId = sp.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
		boolean over18 = sp.getBoolean(getString(R.string.PROPERTY_OVER18), true);
		boolean over25 = sp.getBoolean(getString(R.string.PROPERTY_OVER25), false);
		
    	Map<String, String> params = new HashMap<String, String>();
    	params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId + "");
    	params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
    	params.put(mContext.getString(R.string.PROPERTY_MESSAGE_ID), mMessageId + "");
    	params.put(mContext.getString(R.string.PROPERTY_OVER18), over18 ? "1" : "0");
    	params.put(mContext.getString(R.string.PROPERTY_OVER25), over25 ? "1" : "0");
    	params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), locationId + "");
		
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
        		(Request.Method.POST, getString(R.string.server_getGlobalMessage), params, new Response.Listener<JSONObject>() {
		    
		    @Override
		    public void onResponse(JSONObject response) {
		    	try {
		    		// Replies holding the error key are dropped silently; otherwise the message id
		    		// is kept for the next poll, and the id and colour arrive as strings that are
		    		// parsed to ints.
		    		if (!response.has(getString(R.string.PROPERTY_ERROR))) {
		    			mMessageId = Integer.parseInt(response.getString(getString(R.string.PROPERTY_MESSAGE_ID)));
			    		String message = response.getString(getString(R.string.PROPERTY_MESSAGE));
			    		int color = Integer.parseInt(response.getString(getString(R.string.PROPERTY_COMMENT_COLOR)));
			    		// Server messages are always shown as text only, without an icon.
			    		updateGlobalFeed(message, false, 0, color);
		    		}
		    	}
		    	catch(JSONException e) {
		    		Log.d("error", e.toString());
		    	}
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        // Poll failures are only logged; the loop keeps running because rescheduling does
		        // not depend on the reply.
		        error.printStackTrace();
		    }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsObjRequest);
	}
	
	/**
	 * Validates before touching any view, so a bad index leaves the strip unchanged; the letter is
	 * checked only when icon is true. For example colour 3 selects comment3, while colour 11
	 * returns at once.
	 */
	public void updateGlobalFeed(String message, boolean icon, int letter, int color) {
		if (color < 0 || color >= mColors.length || (icon && (letter < 0 || letter >= mLetters.length))) {
			return;
		}
		Resources res = getResources();
		if(icon) {
			Drawable drawable = res.getDrawable(mLetters[letter]);
			// mutate gives this drawable its own state, so the multiply tint does not spread to
			// other users of the same resource.
			drawable.mutate().setColorFilter(res.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);  
			img_icon.setImageDrawable(drawable);
			img_icon.setVisibility(View.VISIBLE);
			// With an icon, the colour goes to the icon and the text stays black; without one, the
			// colour goes to the text.
			txt_globalFeed.setTextColor(res.getColor(R.color.black));
		}
		else {
			img_icon.setVisibility(View.GONE);
			txt_globalFeed.setTextColor(res.getColor(mColors[color]));
		}
		
		txt_globalFeed.setText(message);
	}
	
	/**
	 * Shown centred and for the long duration.
	 */
	private void showToast(String message) {
		// display toast
		Toast toast = Toast.makeText(ActivityCompose.this, message, Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only OK results from the chat grid that carry data are passed on to the caller; anything
		// else leaves this screen open. The superclass is called in every case.
		if (resultCode == RESULT_OK && requestCode == RETURN_ACTION_TYPE) {
			if (data != null) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// Points the static lifecycle fields at this activity and its credentials.
		ApplicationLifecycleHandler.mContext = this;
		ApplicationLifecycleHandler.mLorlebexId = mLorlebexId;
		ApplicationLifecycleHandler.mLorlebexKey = mLorlebexKey;
		
		// Binds the shared listener to this activity and its three notification buttons each time
		// the screen comes back.
		mRandomChatListenerSingleton.setNewFragmentActivity(this, getSupportFragmentManager());
		mRandomChatListenerSingleton.setNotificationCommentView(btn_commentNotification);
		mRandomChatListenerSingleton.setNotificationMessageView(btn_messageNotification);
		mRandomChatListenerSingleton.setNotificationFriendView(btn_friendNotification);
		
		// Each accept callback hands the caller a type code through the result intent and closes
		// this screen.
		mRandomChatListenerSingleton.setRandomChatListener(new RandomChatListenerSingleton.RandomChatListener() {
			@Override
			public void onSearchChanged(boolean searching) {
				// do nothing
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
		
		// get activity vars from shared preference
		SharedPreferences sp = getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
    	sp.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
    	// Defaults to 1101 when unset; only pushes whose chat id equals this value update the
    	// strip.
    	mChatId = sp.getInt(getString(R.string.PROPERTY_CHAT_GLOBAL), 1101);
    	// Runs the first poll at once; the run schedules the next one GLOBAL_MESSAGE_DELAY later.
    	mLoadGlobalMessageRunnable.run();
		
		// Registered with priority 1 for the ordered push broadcast; only senders holding the
		// given permission are delivered.
		IntentFilter intentFilter = new IntentFilter(
                "com.google.android.c2dm.intent.RECEIVE");
		intentFilter.setPriority(1);
		
		// display new message
		registerReceiver(chatReceiver, intentFilter, "com.google.android.c2dm.permission.SEND", null);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Must pair with the registration in onResume, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(chatReceiver);
		// Stops the polling loop so no requests run while the screen is paused.
		mLoadGlobalMessageTask.removeCallbacks(mLoadGlobalMessageRunnable);
		super.onPause();
		overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
	}
	
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The chat id, letter and colour arrive as string extras; a missing or non-numeric
			// value makes parseInt throw NumberFormatException, and the push is ignored.
			int letter, color;
			
			String messageType = intent.getStringExtra(getString(R.string.PROPERTY_TYPE));
			if (messageType != null) {
				if (messageType.equals(getString(R.string.PROPERTY_CHAT))) {
					int chatId;
					try {
						chatId = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_CHAT_ID)));
						letter = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_LETTER)));
						color = Integer.parseInt(intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_COLOR)));
					}
					catch (NumberFormatException e) {
						return;
					}
					// Pushes for other chats, or with an out-of-range letter or colour, pass
					// through untouched to later receivers.
					if (mChatId == chatId) {
						if (letter < 0 || letter >= mLetters.length || color < 0 || color >= mColors.length) {
							return;
						}
						String message = intent.getStringExtra(getString(R.string.PROPERTY_COMMENT_CONTENT));
						updateGlobalFeed(message, true, letter, color);
						// Stops delivery of the ordered broadcast to lower-priority receivers, but
						// only for messages shown here.
						abortBroadcast();
					}
				}
			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// do nothing		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Always measures edt_compose, whichever field changed. The size steps down as lines grow:
		// 1 to 2 lines give 22sp, 3 to 4 give 20, 5 to 6 give 18, 7 to 8 give 16, 9 to 10 give 14,
		// and 11 or more give 12. For example 6 lines give 18sp.
		int linesCount = edt_compose.getLineCount();
		if (linesCount < 3) {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
		}
		else if (linesCount < 5) {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		}
		else if (linesCount < 7) {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		}
		else if (linesCount < 9) {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		}
		else if (linesCount < 11) {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		}
		else {
			edt_compose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Past 12 lines the last character of the text is removed and the text set again. Setting
		// the text fires this watcher again, so removal repeats one character at a time until the
		// field is within the limit; the caret is then moved to the end.
		if (s == edt_compose.getText() && edt_compose.getLineCount() > MAX_LINES) {
			int startPos = edt_compose.length();
		    Editable editable = s.delete(startPos - 1, startPos);
		    edt_compose.setText(editable.toString());
		    edt_compose.setSelection(edt_compose.length());
		}
		// The link text has a tighter limit of 12 / 3 = 4 lines, trimmed the same way.
		if (s == edt_linkText.getText() && edt_linkText.getLineCount() > MAX_LINES / 3) {
			int startPos = edt_linkText.length();
		    Editable editable = s.delete(startPos - 1, startPos);
		    edt_linkText.setText(editable.toString());
		    edt_linkText.setSelection(edt_linkText.length());
		}
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
	 // Adds one fixed string entry to the bundle before the superclass writes its own state.
	 outState.putString( "WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE" );
	 super.onSaveInstanceState( outState );
	}
}
