/*
 * Shows a paged list of posts fetched from the server, either the user's own posts or a feed
 * filtered by location and an over-18 preference. The creation arguments carry the user id, key
 * and feed type. onCreateView builds the list and asks for the first page. Later pages come from
 * the scroll listener, and a swipe or the public refresh method clears the list and starts again;
 * all of these go through loadMoreFeed, which appends to mPosts, the list the adapter shows. The
 * hosting activity must implement InterfaceScroll to receive scroll direction callbacks, and
 * updatePost lets it push edited or deleted posts back in.
 */
package com.lorlebex.lorlebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.adapters.AdapterNewsFeed;
import com.lorlebex.lorlebex.dto.PostData;
import com.lorlebex.lorlebex.interfaces.InterfaceScroll;
import com.lorlebex.lorlebex.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFeed extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the ActivityPost launch; the launch goes through the activity, so the
     * result reaches the activity rather than this fragment.
     */
    private final int RETURN_ACTION_TYPE = 0;
    /**
     * Feed type values compared against mFeedType: MYPOSTS switches the server URL, and GLOBAL
     * forces location 0 and makes the adapter's last flag false.
     */
    private final int FEED_TYPE_MYPOSTS = 0;
    private final int FEED_TYPE_GLOBAL = 1;
    private final int FEED_TYPE_LOCAL = 2;

    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;

    private ArrayList<PostData> mPosts;
    private AdapterNewsFeed mPostAdapter;
    private int mFeedType;
    /**
     * Cleared when a response has an error or a zero count, which stops scroll-triggered loads;
     * each refresh sets it again.
     */
    private boolean mMoreToLoad = true;
    private EndlessScrollListener mFeedScrollListener;
    private InterfaceScroll mScrollInterface;
    private SharedPreferences mSharedPreferences;

    private ListView list_feed;
    private ProgressBar prg_loading;
    private SwipeRefreshLayout layout_swipe;
    private ImageButton btn_goToTop;

    /**
     * Stores the id, key and feed type under string-resource keys, the same keys onCreate reads
     * them back with, so a recreated fragment gets them from its arguments.
     */
    public static FragmentFeed newInstance(Context context, int lorlebexId, String lorlebexKey, int feedType) {
        FragmentFeed f = new FragmentFeed();
        Bundle args = new Bundle();
        args.putInt(context.getString(R.string.PROPERTY_LORLEBEX_ID), lorlebexId);
        args.putString(context.getString(R.string.PROPERTY_LORLEBEX_KEY), lorlebexKey);
        args.putInt(context.getString(R.string.PROPERTY_FEED_TYPE), feedType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so the scroll listener's scrollUp and scrollDown calls can use
        // mScrollInterface without checks.
        try {
            mScrollInterface = (InterfaceScroll) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InterfaceScroll");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        Bundle args = getArguments();
        mLorlebexId = args.getInt(getString(R.string.PROPERTY_LORLEBEX_ID));
        mLorlebexKey = args.getString(getString(R.string.PROPERTY_LORLEBEX_KEY));
        mFeedType = args.getInt(getString(R.string.PROPERTY_FEED_TYPE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        // Kept for the per-post last-updated lookups in loadMoreFeed's response handler.
        mSharedPreferences = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);

        btn_goToTop = (ImageButton) view.findViewById(R.id.btn_goToTop);
        btn_goToTop.setOnClickListener(this);

        layout_swipe = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe);
        layout_swipe.setColorScheme(R.color.color0, R.color.color1, R.color.color2, R.color.color3, R.color.color4,
                R.color.color5, R.color.color6, R.color.color7);
        layout_swipe.setOnRefreshListener(this);

        // Reset here because a recreated view starts with an empty list, so paging must start over
        // from index 0.
        mMoreToLoad = true;
        mPosts = new ArrayList<>();
        // The last flag is true for the my-posts and local feeds and false only for the global
        // feed.
        mPostAdapter = new AdapterNewsFeed(mContext, mLorlebexId, mLorlebexKey, mPosts, !(mFeedType == FEED_TYPE_GLOBAL));

        prg_loading = (ProgressBar) view.findViewById(R.id.prg_loading);
        prg_loading.setVisibility(View.INVISIBLE);

        mFeedScrollListener = new EndlessScrollListener(5) {
            @Override
            public void loadMore() {
                // Drops scroll-triggered loads once the server has reported no more posts.
                if (mMoreToLoad) {
                    loadMoreFeed(false);
                }
            }

            @Override
            public void goToTopButton(boolean show) {
                if (show) {
                    btn_goToTop.setVisibility(View.VISIBLE);
                } else {
                    btn_goToTop.setVisibility(View.GONE);
                }
            }

            @Override
            public void scrollUp() {
                mScrollInterface.onScrollUp();
            }

            @Override
            public void scrollDown() {
                mScrollInterface.onScrollDown();
            }
        };

        list_feed = (ListView) view.findViewById(R.id.list_feed);
        list_feed.setAdapter(mPostAdapter);
        list_feed.setOnScrollListener(mFeedScrollListener);
        list_feed.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent_post = new Intent(mContext, ActivityPost.class);
                intent_post.putExtra(getString(R.string.PROPERTY_POST), mPosts.get(position).getJsonString());
                getActivity().startActivityForResult(intent_post, RETURN_ACTION_TYPE);
            }
        });

        // First page; mPosts is empty here, so the request asks from index 0.
        loadMoreFeed(false);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btn_goToTop)) {
            list_feed.post(new Runnable() {

                @Override
                public void run() {
                    mFeedScrollListener.setIsScrollingToTop(true);
                    // The scroll distance scales with the row count: with 20 items the list is
                    // asked to move 20 * -1500 = -30000 pixels over 2000 milliseconds, and the
                    // listener is flagged before the scroll starts.
                    list_feed.smoothScrollBy(list_feed.getCount() * -1500, 2000);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Clears before loading so the new request's post index is 0; passing true keeps the
        // progress bar hidden while the swipe layout shows its own spinner.
        mPosts.clear();
        mPostAdapter.notifyDataSetChanged();
        mMoreToLoad = true;
        mFeedScrollListener.reset();
        loadMoreFeed(true);
    }

    private void loadMoreFeed(final boolean refresh) {
        // Skipped when the fragment is not attached, since getString and the views need it.
        if (isAdded()) {
            prg_loading.setVisibility(refresh ? View.INVISIBLE : View.VISIBLE);

            // The current count is the offset of the next page: with 30 posts shown, the server is
            // asked for posts from index 30.
            int postIndex = 0;

            if (!mPosts.isEmpty()) {
                postIndex = mPosts.size();
            }

            SharedPreferences prefs = mContext.getSharedPreferences(getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
            // Location defaults to 1 and over-18 to true when the preferences hold no value.
            int locationId = prefs.getInt(getString(R.string.PROPERTY_LOCATION_ID), 1);
            boolean over18 = prefs.getBoolean(getString(R.string.PROPERTY_OVER18), true);

            // The global feed sends location 0; the my-posts and local feeds send the stored
            // location.
            locationId = mFeedType == FEED_TYPE_GLOBAL ? 0 : locationId;
            String serverURL = mFeedType == FEED_TYPE_MYPOSTS ? getString(R.string.server_getMyPosts) : getString(R.string.server_feed);

            Map<String, String> params = new HashMap<>();
            params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
            params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
            params.put(mContext.getString(R.string.PROPERTY_POST_INDEX), "" + postIndex);
            params.put(mContext.getString(R.string.PROPERTY_OVER18), (over18) ? "1" : "0");
            params.put(mContext.getString(R.string.PROPERTY_LOCATION_ID), "" + locationId);

            // All values go as strings in a POST; both listeners below act only if the fragment is
            // still attached when the answer arrives.
            JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(JsonObjectParamsRequest.Method.POST,
                    serverURL, params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isAdded()) {
                                try {
                                    // An error key or a zero count ends paging; a missing count
                                    // makes getInt throw, which lands in the catch.
                                    if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))
                                            && response.getInt(mContext.getString(R.string.PROPERTY_COUNT)) > 0) {
                                        JSONArray posts = response.getJSONArray(mContext.getString(R.string.PROPERTY_FEED));

                                        int postsToLoad = posts.length();
                                        boolean newFromHere = false;

                                        for (int i = 0; i < postsToLoad; i++) {
                                            PostData newPost = new PostData(mContext, posts.getJSONObject(i));
                                            String lastUpdated = mSharedPreferences.getString(getString(R.string.PROPERTY_POST_UPDATED_ON) + newPost.getId(), "0");

                                            // A post is marked updated only when someone else
                                            // changed it and the stored time differs from the
                                            // server's, so the user's own edits never mark a post.
                                            newPost.setIsUpdated(!newPost.isUpdatedByMe() && !lastUpdated.equals(newPost.getUpdatedOn()));

                                            // Skips posts already shown until the first new one;
                                            // after that, the rest of the page is added without
                                            // checks. Example: with ids 10, 9, 8 shown, a page of
                                            // 8, 7, 6 adds 7 and 6.
                                            if (newFromHere || !postsContains(newPost.getId())) {
                                                mPosts.add(newPost);
                                                newFromHere = true;
                                            }
                                        }

                                        mPostAdapter.notifyDataSetChanged();
                                    } else {
                                        mMoreToLoad = false;
                                    }
                                } catch (JSONException e) {
                                    Log.d("error", e.toString());
                                    showToast(getString(R.string.error_server_down));
                                }

                                // Both loading indicators are hidden whichever branch ran.
                                prg_loading.setVisibility(View.INVISIBLE);
                                layout_swipe.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures also leave mMoreToLoad unchanged.
                    if (isAdded()) {
                        showToast(getString(R.string.error_no_internet));
                        error.printStackTrace();
                        prg_loading.setVisibility(View.INVISIBLE);
                        layout_swipe.setRefreshing(false);
                    }
                }
            });

            RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Linear scan over the shown posts, called for each incoming post until the first new one.
     */
    private boolean postsContains(int postId) {
        for (int i = 0, size = mPosts.size(); i < size; i++) {
            if (mPosts.get(i).getId() == postId) {
                return true;
            }
        }

        return false;
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Needs onCreateView to have run, since list_feed and mFeedScrollListener are set there; jumps
     * to the first row, then reloads the same way a swipe does.
     */
    public void refresh() {
        list_feed.post(new Runnable() {

            @Override
            public void run() {
                mFeedScrollListener.setIsScrollingToTop(true);
                list_feed.setSelection(0);
            }
        });

        mPosts.clear();
        mPostAdapter.notifyDataSetChanged();
        mMoreToLoad = true;
        mFeedScrollListener.reset();
        loadMoreFeed(true);
    }

    /**
     * Applies an outside change to the shown copy of one post; does nothing before onCreateView
     * has created mPosts or when the id is not shown.
     */
    public void updatePost(final int postId, final String postJson) {
        if (mPosts != null) {
            try {
                int position = -1;

                // There is no break, so with duplicate ids the last match is the one changed.
                for (int i = 0; i < mPosts.size(); i++) {
                    if (mPosts.get(i).getId() == postId) {
                        position = i;
                    }
                }

                if (position > -1) {
                    // The deleted marker string in place of JSON removes the row; any other value
                    // must parse as a post.
                    if (postJson.equals(getString(R.string.PROPERTY_POST_DELETED))) {
                        mPosts.remove(position);
                    } else {
                        mPosts.set(position, new PostData(mContext, new JSONObject(postJson)));
                    }

                    mPostAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
