/*
 * Shows a list of PostData items as note-style rows: content on a background picked by the post's
 * color index, like and comment counts, a marker for updated posts and an age label. Padding
 * values are written in dp, converted to pixels once in the constructor and then applied to every
 * row. getTimeFromHoursAgo turns the post's age in hours into relative text up to 24 hours and
 * into a calendar date beyond that.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.lorlebex.R;
import com.lorlebex.lorlebex.dto.PostData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AdapterMyPage extends BaseAdapter {

    private Context mContext;
    private ArrayList<PostData> mPosts;
    private LayoutInflater mInflater;
    private int mLorlebexId;

    /**
     * Indexed directly by PostData.getColor(), so each post's color value must lie inside this
     * array.
     */
    private int[] postBackgrounds =  {R.drawable.img_yellowpostit, R.drawable.img_orangepostit,R.drawable.img_pinkpostit,R.drawable.img_graypostit,R.drawable.img_purplepostit,R.drawable.img_bluepostit,R.drawable.img_skybluepostit,R.drawable.img_greenpostit};
    /**
     * These four start as dp values; the constructor overwrites them with pixel sizes, so they
     * must not be converted a second time.
     */
    private int PADDING_LEFT = 40;
    private int PADDING_TOP = 30;
    private int PADDING_RIGHT = 40;
    private int PADDING_BOTTOM = 30;

    public AdapterMyPage(Context context, int lorlebexId, ArrayList<PostData> postList) {
        this.mContext = context;
        this.mLorlebexId = lorlebexId;
        this.mPosts = postList;
        this.mInflater = LayoutInflater.from(mContext);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, so 40 dp at density 2.0 gives 80 px;
        // the int cast drops any fraction.
        PADDING_LEFT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_LEFT, metrics);
        PADDING_TOP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_TOP, metrics);
        PADDING_RIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_RIGHT, metrics);
        PADDING_BOTTOM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_BOTTOM, metrics);
    }

    @Override
    public int getCount() {
        return mPosts.size();
    }

    @Override
    public Object getItem(int position) {
        return mPosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_post_mypage, null);
            holder.txt_post = (TextView)convertView.findViewById(R.id.txt_post_myPage);
            holder.txt_likeCount = (TextView)convertView.findViewById(R.id.txt_likeCount);
            holder.txt_commentCount = (TextView)convertView.findViewById(R.id.txt_commentCount);
            holder.img_new = (ImageView)convertView.findViewById(R.id.img_new);
            holder.txt_hoursAgo = (TextView)convertView.findViewById(R.id.txt_hoursAgo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        PostData post = mPosts.get(position);
        holder.txt_post.setText(post.getContent());
        // Applied on every bind so each row, recycled or new, gets the same inner spacing around
        // the text.
        holder.txt_post.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
        holder.txt_post.setBackgroundResource(postBackgrounds[post.getColor()]);
        // Appending "" makes a String; passing the int on its own would be read as a string
        // resource id.
        holder.txt_likeCount.setText(post.getLikeCount() + "");
        holder.txt_commentCount.setText(post.getCommentCount() + "");

        // Both branches set visibility so a recycled row does not keep the previous post's marker.
        if(post.getIsUpdated()) {
            holder.img_new.setVisibility(View.VISIBLE);
        } else {
            holder.img_new.setVisibility(View.GONE);
        }
        // The heart goes to the left of the count, red when the current user has liked the post.
        if(post.getIsLikedByUser()) {
            holder.txt_likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_redheart, 0, 0, 0);
        } else {
            holder.txt_likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_heart, 0, 0, 0);
        }
        holder.txt_hoursAgo.setText(getTimeFromHoursAgo(post.getHoursAgo()));
        // Forced visible on every bind, so a recycled row always shows the age label.
        holder.txt_hoursAgo.setVisibility(View.VISIBLE);

        return convertView;
    }

    // Function to get displayed time from hoursAgo
    private String getTimeFromHoursAgo(int hoursAgo) {
        String time;
        // Ranges: 0 gives "< 1 hour ago", 1 gives "1 hour ago", 2 to 24 give "N hours ago", and 25
        // or more give a date; a negative value lands in the middle branch, so -3 gives "-3 hours
        // ago".
        if(hoursAgo == 0) {
            time = "< 1 hour ago";
        } else if(hoursAgo == 1) {
            time = "1 hour ago";
        } else if(hoursAgo < 25) {
            time = hoursAgo + " hours ago";
        } else {
            // Uses the device's default locale and time zone, and a new formatter is built on
            // every call.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy.MM.dd");
            Calendar calendar = Calendar.getInstance();
            // Subtracts the hours from the current time, so 48 gives the date two days before now
            // in yyyy.MM.dd form; the result depends on when the row is bound.
            calendar.add(Calendar.HOUR, hoursAgo * -1);
            time = date_format.format(calendar.getTime());
        }
        return time;
    }

    /**
     * Caches a post row's child views, stored in the row's tag.
     */
    class ViewHolder {
        TextView txt_post;
        TextView txt_likeCount;
        TextView txt_commentCount;
        ImageView img_new;
        TextView txt_hoursAgo;
    }
}
