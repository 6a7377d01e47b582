/*
 * Feeds a list view with posts. Each post is drawn with one of two row layouts: a link card with a
 * network image, link URL and link title, or a plain post-it note on a colored background. getView
 * picks the layout per post and reuses a recycled row only if its holder type matches. Tapping the
 * pin count sends a like or unlike request through the shared Volley queue. On success the adapter
 * flips the post's liked flag, moves its count by one and redraws through update.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorlebex.lorlebex.JsonObjectParamsRequest;
import com.lorlebex.lorlebex.LruBitmapCache;
import com.lorlebex.lorlebex.R;
import com.lorlebex.lorlebex.RequestQueueSingleton;
import com.lorlebex.lorlebex.dto.PostData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter holds the caller's post list and changes PostData objects in it directly when a like
 * succeeds.
 */
public class AdapterNewsFeed extends BaseAdapter {
    private Context mContext;
    private int mLorlebexId;
    private String mLorlebexKey;
    private ArrayList<PostData> mPosts;
    private boolean mShowCity;

    private ImageLoader mImageLoader;

    private LayoutInflater mInflater;

    /**
     * These values start in dp and the constructor converts each one to pixels in place. After
     * construction they hold pixel values.
     */
    private int PADDING_LEFT = 40;
    private int PADDING_TOP = 30;
    private int PADDING_RIGHT = 40;
    private int PADDING_BOTTOM = 30;

    /**
     * Indexed by PostData color, so the order of entries is the color numbering; getView maps any
     * color outside 0..7 to index 0.
     */
    private int[] postBackgrounds = {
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
     * lorlebexId and lorlebexKey are kept only to authenticate the like requests.
     */
    public AdapterNewsFeed(Context context, int lorlebexId, String lorlebexKey, ArrayList<PostData> posts, boolean showCity) {
        mContext = context;
        mLorlebexId = lorlebexId;
        mLorlebexKey = lorlebexKey;
        mPosts = posts;
        mShowCity = showCity;
        // Each adapter instance gets its own bitmap cache but shares the app-wide request queue
        // for image downloads.
        mImageLoader = new ImageLoader(RequestQueueSingleton.getInstance(mContext).getRequestQueue(),
                new LruBitmapCache(LruBitmapCache.getCacheSize(mContext)));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the screen density; for example, 40 dp at density 2.0 gives
        // 80 px, and the int cast drops any fraction.
        PADDING_LEFT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_LEFT, dm);
        PADDING_TOP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_TOP, dm);
        PADDING_RIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_RIGHT, dm);
        PADDING_BOTTOM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_BOTTOM, dm);

        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mPosts.size();
    }

    public Object getItem(int position) {
        return mPosts.get(position);
    }

    public long getItemId(int position) {
        // The row id is the position, not the post's server id, so ids shift when the list is
        // reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PostData post = mPosts.get(position);

        // A post counts as a link when its link URL is anything other than the exact two-character
        // text of two double quotes.
        boolean isLink = !post.getLinkURL().equals("\"\""); // Link has something

        // Inflate views
        if (isLink) {
            // A recycled row built for the other layout cannot be reused, so a fresh link layout
            // is inflated. This keeps a ViewHolderPost tag from being cast to ViewHolderLink.
            if ((convertView == null) || (convertView.getTag() instanceof ViewHolderPost)) {
                ViewHolderLink linkHolder = new ViewHolderLink();

                // Setting up View
                convertView = mInflater.inflate(R.layout.item_post_link, null);

                linkHolder.img_link = (NetworkImageView) convertView.findViewById(R.id.img_link);
                linkHolder.txt_linkURL = (TextView) convertView.findViewById(R.id.txt_linkURL);
                linkHolder.txt_linkTitle = (TextView) convertView.findViewById(R.id.txt_linkTitle);

                linkHolder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
                linkHolder.txt_post = (TextView) convertView.findViewById(R.id.txt_post);
                linkHolder.txt_pinCount = (TextView) convertView.findViewById(R.id.txt_pinCount);
                linkHolder.txt_commentCount = (TextView) convertView.findViewById(R.id.txt_commentCount);
                linkHolder.txt_meta = (TextView) convertView.findViewById(R.id.txt_meta);
                linkHolder.img_new = (ImageView) convertView.findViewById(R.id.img_new);

                convertView.setTag(linkHolder);
                holder = linkHolder;
            } else {
                holder = (ViewHolderLink) convertView.getTag();
            }
        } else {
            // Mirrors the link branch: plain posts reject recycled link rows so the holder cast on
            // the else path is always valid.
            if ((convertView == null) || (convertView.getTag() instanceof ViewHolderLink)) {
                holder = new ViewHolderPost();

                // Setting up View
                convertView = mInflater.inflate(R.layout.item_post, null);

                holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
                holder.txt_post = (TextView) convertView.findViewById(R.id.txt_post);
                holder.txt_pinCount = (TextView) convertView.findViewById(R.id.txt_pinCount);
                holder.txt_commentCount = (TextView) convertView.findViewById(R.id.txt_commentCount);
                holder.txt_meta = (TextView) convertView.findViewById(R.id.txt_meta);
                holder.img_new = (ImageView) convertView.findViewById(R.id.img_new);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderPost) convertView.getTag();
            }
        }

        // Now convertView refers to the correct view, holder

        if (isLink) {
            ((ViewHolderLink) holder).img_link.setImageUrl(post.getLinkImageURL(), mImageLoader);

            ((ViewHolderLink) holder).txt_linkURL.setText(post.getLinkURL());
            ((ViewHolderLink) holder).txt_linkTitle.setText(post.getLinkTitle());
        }

        String postString = post.getContent();
        String postCityString = post.getCity();
        int postColorNumber = post.getColor();
        int postCommentCount = post.getCommentCount();
        int postPinCount = post.getLikeCount();

        // Guards the postBackgrounds lookup against out-of-range colors.
        if (postColorNumber < 0 || postColorNumber > 7) {
            postColorNumber = 0;
        }
        // Content longer than 75 characters is cut to its first 72 characters plus "...". A
        // 100-character post therefore shows 75 characters.
        if (postString.length() > 75) {
            postString = postString.substring(0, 72) + "...";
        }

        // Only plain posts get the post-it background and padding
        if (isLink) {
            // Link rows are only ever reused for link posts, so they never carry a post-it
            // background or padding that would need clearing here.
            holder.txt_post.setText(postString);
        } else {
            holder.txt_post.setBackgroundResource(postBackgrounds[postColorNumber]);
            holder.txt_post.setText(postString);
            holder.txt_post.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
        }

        if (mShowCity) {
            holder.txt_meta.setVisibility(View.VISIBLE);

            // The meta line reads, for example, "3 hours ago - " followed by the city.
            holder.txt_meta.setText(getTimeFromHoursAgo(post.getHoursAgo()) + " - " + postCityString);
            // Only link rows change the meta color. Because rows are never shared across the two
            // layouts, this color never reaches a plain post row.
            if (isLink) holder.txt_meta.setTextColor(mContext.getResources().getColor(R.color.link));
        }
        else {
            holder.txt_meta.setVisibility(View.INVISIBLE);
        }

        holder.txt_commentCount.setText(postCommentCount + "");

        // drawableLeft, drawableTop, drawableRight, drawableBottom
        if (post.isMyPost()) {
            holder.txt_commentCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_king2, 0, 0);
        } else {
            holder.txt_commentCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_comment, 0, 0);
        }




        holder.txt_pinCount.setText(postPinCount + "");
        // A new listener is set on every bind, so a recycled row always likes or unlikes the post
        // now at this position, not the one it showed before.
        holder.txt_pinCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeUnlikePost(position);
            }
        });
        // The full pin image marks a post the user has liked; otherwise the alternate pin image is
        // shown.
        if (post.getIsLikedByUser()) {
            holder.txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin, 0, 0);
        } else {
            holder.txt_pinCount.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_pin_15, 0, 0);
        }

        // New Post
        if (post.getIsUpdated()) {
            holder.img_new.setVisibility(View.VISIBLE);
        }
        else {
            holder.img_new.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Fields common to both layouts, so getView can fill a row through one reference after
     * choosing the layout. The concrete subclass stored as the tag records which layout a recycled
     * row was inflated from.
     */
    abstract class ViewHolder {
        Button btn_delete;
        TextView txt_post;
        TextView txt_pinCount;
        TextView txt_commentCount;
        TextView txt_meta;
        ImageView img_new;
    }

    class ViewHolderPost extends ViewHolder {

    }

    class ViewHolderLink extends ViewHolder {
        NetworkImageView img_link;
        TextView txt_linkURL;
        TextView txt_linkTitle;
    }

    /**
     * Turns an hour count into a label. 0 gives "< 1 hour ago", 1 gives "1 hour ago" and 2 to 24
     * give "N hours ago". From 25 upward, the hours are subtracted from the current time and the
     * result is shown as a date; for example, 48 gives the date two days back as yyyy.MM.dd.
     */
    private String getTimeFromHoursAgo(int hoursAgo) {
        String output = "";
        if (hoursAgo == 0) {
            output = "< 1 hour ago";
        } else if (hoursAgo == 1) {
            output = "1 hour ago";
        } else if (hoursAgo < 25) {
            output = hoursAgo + " hours ago";
        } else {
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd");

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, hoursAgo * -1);
            output = date_format.format(cal.getTime());

        }

        return output;
    }

    /**
     * Re-binds the visible rows from mPosts. A like response calls this after it changes the post.
     */
    public void update() {
        notifyDataSetChanged();
    }

    /**
     * Sends the post's current liked state as "1" for liked or "0" for not liked. The local state
     * is changed only after the server replies without an error property, so a failed request
     * leaves the count and pin as they were.
     */
    private void likeUnlikePost(final int position) {
        final PostData post = mPosts.get(position);

        Map<String, String> params = new HashMap<String, String>();
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), "" + mLorlebexId);
        params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
        params.put(mContext.getString(R.string.PROPERTY_POST_ID), "" + post.getId());
        params.put(mContext.getString(R.string.PROPERTY_POST_LIKE_UNLIKE), (post.getIsLikedByUser()) ? "1" : "0");

        JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest(Request.Method.POST,
                mContext.getString(R.string.server_likeUnlikePost),
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply carrying the error property means the server refused or failed. The user
                // sees a toast and the post stays unchanged.
                if (response.has(mContext.getString(R.string.PROPERTY_ERROR))) {
                    showToast(mContext.getString(R.string.error_server_down));
                } else {
                    try {
                        // Success
                        post.setIsLikedByUser(!post.getIsLikedByUser());
                        if (post.getIsLikedByUser()) {
                            post.setLikeCount(post.getLikeCount() + 1);
                        } else {
                            post.setLikeCount(post.getLikeCount() - 1);
                        }
                        update();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports network-level failures here, shown to the user as a no-internet
                // message.
                showToast(mContext.getString(R.string.error_no_internet));
                error.printStackTrace();
            }
        });

        // The request runs asynchronously; both listeners fire later, after getView has already
        // returned.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);
    }

    /**
     * Shows a long toast centered on the screen, used for both like-request failure messages.
     */
    private void showToast(String text) {
        Toast error = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
        error.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        error.show();
    }
}
