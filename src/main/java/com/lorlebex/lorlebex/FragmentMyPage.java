/*
 * Shows the user's key-point balance, liked posts and own posts, each fetched from the server by a
 * POST request that carries the stored id and key. onCreate reads the id and key from the fragment
 * arguments, onCreateView builds two horizontal lists backed by mInterestPosts and mMyPosts, and
 * every onResume fires all three requests again. Response handlers refill the lists, flag posts as
 * updated by comparing against last-viewed times in shared preferences, and refresh the adapters.
 * Each response handler first checks isAdded, so a response that arrives after detach does
 * nothing. Tapping a post opens ActivityPost, and tapping the key text asks the host activity for
 * a purchase dialog.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.devsmart.android.ui.HorizontalListView;
import com.lorlebex.lorlebex.adapters.AdapterMyPage;
import com.lorlebex.lorlebex.dto.PostData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My Page.
 */
public class FragmentMyPage extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Implemented by the host activity; onAttach casts the activity to it, and tapping the
     * key-count text calls it.
     */
    public interface PurchaseDialogListener {
        public void PurchaseDialogClicked();
    }

    /* load info */
    private Context mContext;
    /**
     * Set once in onCreate from the arguments and sent with every server request together with
     * mLorlebexKey; both adapters also receive it.
     */
    private int mLorlebexId;
    private String mLorlebexKey;

    PurchaseDialogListener mCallback;

    /* load key points */
    private TextView txt_keys;

    /* load latest interests */
    private AdapterMyPage mInterestAdapter;
    /**
     * Both lists use this fragment as their click listener; onItemClick tells them apart by
     * reference.
     */
    private HorizontalListView mList_interests;
    /**
     * Backing data for mInterestAdapter; loadMyInterests clears and refills it, and onItemClick
     * indexes it by the tapped position.
     */
    private ArrayList<PostData> mInterestPosts;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /* load my posts */
    private AdapterMyPage mMyPostsAdapter;
    private HorizontalListView mList_myPosts;
    /**
     * Backing data for mMyPostsAdapter; loadMyPosts clears and refills it, and onItemClick indexes
     * it by the tapped position.
     */
    private ArrayList<PostData> mMyPosts;

    /**
     * Request code passed to startActivityForResult for every post opened from either list.
     */
    private final int RETURN_ACTION_TYPE  = 0;

    /* Settings Button*/
    private ImageButton btn_settings;

    /**
     * Fails fast when attached to an activity that does not implement PurchaseDialogListener,
     * rethrowing with a message naming the activity, so the txt_keys click can call mCallback
     * without a null or type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (PurchaseDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PurchaseDialogListener");
        }
    }

    /**
     * Requires arguments holding the id under PROPERTY_LORLEBEX_ID and the key under
     * PROPERTY_LORLEBEX_KEY; with no arguments getArguments returns null and this throws, and a
     * missing id reads as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle args = getArguments();
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_my_page,container,false);

        // These preferences hold the last-viewed update time per post, which the two list loaders
        // compare against.
        mSharedPreferences = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mContext = getActivity();

        mInterestPosts = new ArrayList<PostData>();
        mMyPosts = new ArrayList<PostData>();

        mList_interests = (HorizontalListView)rootView.findViewById(R.id.list_interest_post);
        // Both lists use the same adapter class and the same id and differ only in the list of
        // posts they display.
        mInterestAdapter = new AdapterMyPage(mContext, mLorlebexId, mInterestPosts);
        mList_interests.setAdapter(mInterestAdapter);
        mList_interests.setOnItemClickListener(this);

        mList_myPosts = (HorizontalListView)rootView.findViewById(R.id.list_my_post);
        mMyPostsAdapter = new AdapterMyPage(mContext, mLorlebexId, mMyPosts);
        mList_myPosts.setAdapter(mMyPostsAdapter);
        mList_myPosts.setOnItemClickListener(this);

        btn_settings = (ImageButton)rootView.findViewById(R.id.btn_settings);
        // Opens the settings screen without expecting a result.
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_settings = new Intent(mContext, ActivitySettings.class);
                startActivity(intent_settings);
            }
        });

        txt_keys = (TextView)rootView.findViewById(R.id.txt_keys);
        txt_keys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCallback was set in onAttach, so the host activity handles the purchase dialog.
                mCallback.PurchaseDialogClicked();
            }
        });

        return rootView;
    }

    // load key points
    public void getKeyPoints() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        // The request is asynchronous: this method returns at once, and txt_keys changes only when
        // a response arrives.
        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST,
                getString(R.string.server_getKeyPoints),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Skips responses that arrive after the fragment is detached, so getString
                        // and the views are never touched then.
                        if (isAdded()) {
                            if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                try {
                                    int keyPoints = response.getInt(getString(R.string.PROPERTY_KEY_POINTS));
                                    int dayPassMinutes = response.getInt(getString(R.string.PROPERTY_DAY_PASS));
                                    // A positive day-pass remainder takes priority over the point
                                    // count; zero or below shows the points, e.g. keyPoints 12
                                    // with dayPassMinutes 0 shows "12".
                                    if (dayPassMinutes > 0) {
                                        txt_keys.setText(minutesToTime(dayPassMinutes));
                                    } else {
                                        txt_keys.setText(""+keyPoints);
                                    }
                                } catch (JSONException e) {
                                    // A missing or non-integer field ends up here and is reported
                                    // the same way as an error response.
                                    showToast(getString(R.string.error_server_down));
                                }
                            } else {
                                showToast(getString(R.string.error_server_down));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports network, timeout and HTTP failures here instead of calling
                // onResponse.
                if (isAdded()) {
                    error.printStackTrace();
                    showToast(getString(R.string.error_no_internet));
                }
            }
        });
        // Volley sends the request in the background and delivers both callbacks on the main
        // thread.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Splits total minutes into whole days and remaining whole hours; leftover minutes do not
     * appear in the text. For example, 1500 gives day 1 (1500/1440) and hour 1 (60/60), so "1일 1시간
     * 패스"; 90 gives day 0 and hour 1; 45 gives day 0 and hour 0, which selects the fixed
     * under-one-hour text.
     */
    private String minutesToTime(int minutes) {
        int day  = minutes / (24 * 60);
        int hour = (minutes % (24 * 60)) / 60;
        int min  = minutes - (day * 24 * 60) - (hour * 60);

        String time;

        if (day > 0) {
            time = day + "일 " + hour + "시간 패스";
        } else if (hour > 0) {
            time = hour + "시간 패스";
        } else {
            time = "< 1시간 패스";
        }

        return time;
    }

    /**
     * Follows the same flow as loadMyInterests but posts to server_getMyPosts and fills mMyPosts.
     */
    private void loadMyPosts() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST,
                getString(R.string.server_getMyPosts),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded()) {
                            try {
                                // The list is replaced when the response has no error and
                                // count > 0, and emptied when count is 0. An error leaves the
                                // previously loaded posts on screen.
                                if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))
                                        && response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {
                                    mMyPosts.clear();

                                    // Posts are added in the order of the feed array.
                                    JSONArray jsArray = response.getJSONArray(mContext.getString(R.string.PROPERTY_FEED));
                                    int len = jsArray.length();
                                    for (int i = 0; i < len; i++) {
                                        PostData newPost = new PostData(mContext, jsArray.getJSONObject(i));
                                        // The last-viewed time is stored per post under
                                        // PROPERTY_POST_UPDATED_ON followed by the post id, and
                                        // defaults to "0" when nothing was saved.
                                        String lastViewedTime = mSharedPreferences.getString(getString(R.string.PROPERTY_POST_UPDATED_ON) + newPost.getId(), "0");
                                        // A post is flagged as updated only when its last change
                                        // was not made by this user and its updatedOn differs from
                                        // the saved time, so a never-viewed post counts as updated
                                        // unless its updatedOn is itself "0".
                                        newPost.setIsUpdated(!newPost.isUpdatedByMe() && !lastViewedTime.equals(newPost.getUpdatedOn()));
                                        mMyPosts.add(newPost);
                                    }

                                    // The adapter is notified once, after the whole feed has been
                                    // added.
                                    mMyPostsAdapter.notifyDataSetChanged();
                                } else {
                                    if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                        mMyPosts.clear();
                                        mMyPostsAdapter.notifyDataSetChanged();
                                    }
                                    // Reads the literal "count" key; if an error response carries
                                    // no count, getInt throws and the catch below shows the
                                    // server-down toast.
                                    Log.e("Error", "Error: " + response.getInt("count"));
                                }
                            } catch (JSONException e) {
                                // Also reached when the success branch finds count or feed missing
                                // or malformed.
                                Log.d("error", e.toString());
                                showToast(getString(R.string.error_server_down));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    showToast(getString(R.string.error_no_internet));
                    error.printStackTrace();
                    Log.e("Error", error.toString());
                }
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Fetches liked posts from server_getLikedPosts into mInterestPosts, using the same replace,
     * empty and error rules as loadMyPosts.
     */
    private void loadMyInterests(){
        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(
                Request.Method.POST,
                getString(R.string.server_getLikedPosts),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (isAdded()) {
                            try {
                                if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))
                                        && response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {
                                    mInterestPosts.clear();

                                    JSONArray jsArray = response.getJSONArray(mContext.getString(R.string.PROPERTY_FEED));
                                    int len = jsArray.length();
                                    for (int i = 0; i < len; i++) {
                                        PostData newPost = new PostData(mContext, jsArray.getJSONObject(i));
                                        String lastViewedTime = mSharedPreferences.getString(getString(R.string.PROPERTY_POST_UPDATED_ON) + newPost.getId(), "0");
                                        newPost.setIsUpdated(!newPost.isUpdatedByMe() && !lastViewedTime.equals(newPost.getUpdatedOn()));
                                        mInterestPosts.add(newPost);
                                    }

                                    mInterestAdapter.notifyDataSetChanged();
                                } else {
                                    if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                                        mInterestPosts.clear();
                                        mInterestAdapter.notifyDataSetChanged();
                                    }
                                    Log.e("Error", "Error: " + response.getInt("count"));
                                }
                            } catch (JSONException e) {
                                Log.d("error", e.toString());
                                showToast(getString(R.string.error_server_down));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the toast needs the fragment to be attached; the stack trace and error log
                // run in either case.
                if (isAdded()) {
                    showToast(getString(R.string.error_no_internet));
                } else {
                    Log.d("Error", "FragmentMyPage is not attached to its activity");
                }

                error.printStackTrace();
                Log.e("Error", error.toString());
            }
        });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Reloads all three on every resume, including the return from ActivityPost or the settings
     * screen, so counts and updated flags are refreshed; the requests are independent and their
     * responses may arrive in any order.
     */
    @Override
    public void onResume() {
        getKeyPoints();
        loadMyInterests();
        loadMyPosts();

        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Both lists send clicks here; the source list is matched by reference, and the position
        // indexes that list's backing data.
        if (adapterView.equals(mList_interests)) {
            Intent intent_post = new Intent(mContext, ActivityPost.class);
            // The post is passed to ActivityPost as its JSON string under PROPERTY_POST.
            intent_post.putExtra(getString(R.string.PROPERTY_POST), mInterestPosts.get(position).getJsonString());
            startActivityForResult(intent_post, RETURN_ACTION_TYPE);
        } else if (adapterView.equals(mList_myPosts)) {
            Intent intent_post = new Intent(mContext, ActivityPost.class);
            intent_post.putExtra(getString(R.string.PROPERTY_POST), mMyPosts.get(position).getJsonString());
            startActivityForResult(intent_post, RETURN_ACTION_TYPE);
        }
    }

    /**
     * Shows a long toast centred on screen; it uses mContext, which onCreate sets before any
     * request can be made.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        toast.show();
    }
}
