/*
 * Binds a list of Comment objects to chat-bubble rows and handles each comment's actions through a
 * long-press popup. getView decides, per comment type, which child views go into the row's
 * container. Type 0 rows are right-aligned for the user's own comments and left-aligned for
 * others, with an avatar icon tinted from the comment's letter and color indices. The popup's
 * highlight, report, delete and add-friend buttons act on the comment at the row's bound position.
 * The highlight state lives in two fields that every later getView call reads, and a
 * server-confirmed delete removes the comment from the shared list, notifies the CommentListener
 * and then redraws.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlebex.lorlebex.DialogChatAddFriend;
import com.lorlebex.lorlebex.DialogReport;
import com.lorlebex.lorlebex.JsonObjectParamsRequest;
import com.lorlebex.lorlebex.R;
import com.lorlebex.lorlebex.RequestQueueSingleton;
import com.lorlebex.lorlebex.dto.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdapterComment extends BaseAdapter{
	private Context mContext = null;
	private Resources mResources;
	private LayoutInflater mInflater;
	
	private int mLorlebexId;
	private String mLorlebexKey;
	private String mFbGender;
	private boolean mIsAdmin;
	private boolean mShowDeleteOption;
	private boolean mShowAddFriendOption;
	private ArrayList<Comment> mComments;
	/**
	 * Icon drawn for the owner's comments instead of a letter icon; it is shown untinted on a
	 * transparent background.
	 */
	private final int mKing;
	/**
	 * Indexed directly by Comment.getLetter(), so the order of this array is what maps a stored
	 * letter index to an icon; inserting or reordering entries changes the icon of every existing
	 * comment.
	 */
	private final int[] mLetters;
	/**
	 * Indexed by Comment.getColor() and applied as a MULTIPLY filter to icons and highlighted
	 * bubbles; index 0 also tints the owner's bubble when it is highlighted.
	 */
	private final int[] mColors;
	/**
	 * Bubble backgrounds chosen by gender and side: the Right pair is used for the user's own
	 * comments and the Left pair for everyone else's.
	 */
	private final int mFemaleLeft;
	private final int mFemaleRight;
	private final int mMaleLeft;
	private final int mMaleRight;
	/**
	 * Highlight key, with -1 in both meaning nothing is highlighted; a row is highlighted when its
	 * letter and color both match, so every comment sharing that pair lights up together.
	 */
	private int mHighlightColor = -1;
	private int mHighlightLetter = -1;
	
	/**
	 * Sent to DialogReport so the id passed beside it is read as a comment id.
	 */
	private final String REPORT_TYPE_COMMENT = "1";
	
	public interface CommentListener{
		public void onCommentDeleted();
	}
	
	/**
	 * Called after a server-confirmed delete, once the comment has left the list and before the
	 * redraw.
	 */
	CommentListener mCallback;
	
	/**
	 * The list is held by reference, so removals made in delete() also change the caller's list.
	 * report and addFriend cast the context to FragmentActivity, so the context must be one.
	 */
	public AdapterComment(Context context, CommentListener callback, int lorlebexId, String lorlebexKey, String fbGender, boolean isAdmin, ArrayList<Comment>comments,
							boolean showDeleteOption, boolean showAddFriendOption){
		mShowDeleteOption = true;
		mShowAddFriendOption = false;
		
		mKing = R.drawable.icon_king;
		mLetters = new int[] {R.drawable.icon_aa, R.drawable.icon_bb, R.drawable.icon_cc, R.drawable.icon_dd, R.drawable.icon_ee,
				R.drawable.icon_ff, R.drawable.icon_gg, R.drawable.icon_hh, R.drawable.icon_ii, R.drawable.icon_jj, R.drawable.icon_kk,
				R.drawable.icon_ll, R.drawable.icon_mm, R.drawable.icon_nn, R.drawable.icon_pp, R.drawable.icon_qq, R.drawable.icon_rr,
				R.drawable.icon_ss, R.drawable.icon_tt, R.drawable.icon_uu, R.drawable.icon_vv, R.drawable.icon_ww, R.drawable.icon_xx,
				R.drawable.icon_yy, R.drawable.icon_zz,
				
				R.drawable.icon_r, R.drawable.icon_s, R.drawable.icon_e, R.drawable.icon_f, R.drawable.icon_a, R.drawable.icon_q, R.drawable.icon_t,
				R.drawable.icon_d, R.drawable.icon_w, R.drawable.icon_c, R.drawable.icon_z, R.drawable.icon_x, R.drawable.icon_v, R.drawable.icon_g,
				R.drawable.icon_k, R.drawable.icon_i, R.drawable.icon_j, R.drawable.icon_u, R.drawable.icon_h, R.drawable.icon_y, R.drawable.icon_n,
				R.drawable.icon_b,
				
				R.drawable.icon_apple, R.drawable.icon_balloon, R.drawable.icon_bee, R.drawable.icon_beetle, R.drawable.icon_bell, R.drawable.icon_bulb,
				R.drawable.icon_butterfly, R.drawable.icon_camera, R.drawable.icon_candy, R.drawable.icon_clock, R.drawable.icon_cloud, R.drawable.icon_clover,
				R.drawable.icon_diamond, R.drawable.icon_fire, R.drawable.icon_flag, R.drawable.icon_flower, R.drawable.icon_foot, R.drawable.icon_glasses,
				R.drawable.icon_grape, R.drawable.icon_hand, R.drawable.icon_headphone, R.drawable.icon_heart2, R.drawable.icon_heel, R.drawable.icon_hourglass,
				R.drawable.icon_house, R.drawable.icon_lightning, R.drawable.icon_lips, R.drawable.icon_maple, R.drawable.icon_melon, R.drawable.icon_mic,
				R.drawable.icon_moon, R.drawable.icon_mouse, R.drawable.icon_mug, R.drawable.icon_music, R.drawable.icon_mustache, R.drawable.icon_pc,
				R.drawable.icon_pill, R.drawable.icon_rain, R.drawable.icon_skull, R.drawable.icon_sock, R.drawable.icon_spade, R.drawable.icon_sprout,
				R.drawable.icon_star, R.drawable.icon_sun, R.drawable.icon_umbrella, R.drawable.icon_watch, R.drawable.icon_whale, R.drawable.icon_zipper};

		mColors = new int[] {R.color.comment0, R.color.comment1, R.color.comment2, R.color.comment3, R.color.comment4,
				R.color.comment5, R.color.comment6, R.color.comment7, R.color.comment8, R.color.comment9, R.color.comment10};
		
		mFemaleLeft = R.drawable.img_womanchat;
		mFemaleRight = R.drawable.img_womanchat2;
		mMaleLeft = R.drawable.img_manchat;
		mMaleRight = R.drawable.img_manchat2;
		
		// Resources and inflater are taken from the context once and reused for every row and
		// popup.
		mContext = context;
		mResources = mContext.getResources();
		mCallback = callback;
		
		mLorlebexId = lorlebexId;
		mLorlebexKey = lorlebexKey;
		mFbGender = fbGender;
		mIsAdmin = isAdmin;
		mComments = comments;
		
		mShowDeleteOption = showDeleteOption;
		mShowAddFriendOption = showAddFriendOption;
		
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount(){
		return mComments.size();
	}

	@Override
	public Object getItem(int pos){
		return mComments.get(pos);
	}

	@Override
	public long getItemId(int pos){
		// Ids are positions, so an id names a slot in the list rather than a particular comment.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent){
		ViewHolder viewHolder;
		// Recycled rows reuse the ViewHolder stored as their tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_comment, null);
			viewHolder.layout_comment = (LinearLayout) convertView.findViewById(R.id.layout_comment);
			viewHolder.txt_chatLeft = (TextView) convertView.findViewById(R.id.txt_chatLeft);
			viewHolder.txt_comment = (TextView) convertView.findViewById(R.id.txt_comment);
			viewHolder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			viewHolder.btn_icon = (ImageButton) convertView.findViewById(R.id.btn_icon);
			viewHolder.prg_loading = (ProgressBar) convertView.findViewById(R.id.prg_loading);
			
			convertView.setTag(viewHolder);

		} else
			viewHolder = (ViewHolder) convertView.getTag();
		
		// One holder's views are re-added in a different order or set on each bind, and adding a
		// view that still has a parent throws, so every child is detached first.
		viewHolder.layout_comment.removeAllViews();
		
		Comment comment = mComments.get(position);
		// Type 0 is a normal comment. Type 1 shows only txt_chatLeft. Any other type leaves the
		// container empty.
		if (comment.getCommentType() == 0){
			final int color = comment.getColor();
			final int letter = comment.getLetter();
			final String content = comment.getContent();
			final boolean isOwner = comment.isOwnerComment();
			final boolean isMyComment = comment.isMyComment();
			
			int icon = 0;
			if (isOwner)
				icon = mKing;
			else
				icon = mLetters[letter];
			
			// The drawable is mutated before filtering so the tint stays on this instance and does
			// not spread to other users of the same drawable resource. Both branches set the icon
			// background, because a recycled view may still carry the other kind.
			Drawable mDrawable = mResources.getDrawable(icon);
			if (!isOwner){
				mDrawable.mutate().setColorFilter(mResources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);
				viewHolder.btn_icon.setBackgroundDrawable(mResources.getDrawable(R.drawable.round_button));
			}
			else
				viewHolder.btn_icon.setBackgroundColor(mResources.getColor(R.color.transparent));
			viewHolder.btn_icon.setImageDrawable(mDrawable);
				
			// Comments from the highlighted author get a bubble tinted with their color
			Drawable light = null;
			// Example: with highlight letter 3 and color 5, a comment with letter 3 and color 5
			// gets a freshly loaded bubble tinted with mColors[5], while letter 3 with color 4
			// gets the plain bubble resource. Any gender other than "male" gets the female bubble.
			if (isMyComment){
				if (mHighlightLetter == letter && mHighlightColor == color){
					if (comment.getGender().equals("male"))
						light = mResources.getDrawable(mMaleRight);
					else
						light = mResources.getDrawable(mFemaleRight);
					
					if (isOwner)
						light.mutate().setColorFilter(mResources.getColor(mColors[0]), PorterDuff.Mode.MULTIPLY);
					else
						light.mutate().setColorFilter(mResources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);
					viewHolder.txt_comment.setBackgroundDrawable(light);
				}
				else{
					if (comment.getGender().equals("male"))
						viewHolder.txt_comment.setBackgroundResource(mMaleRight);
					else
						viewHolder.txt_comment.setBackgroundResource(mFemaleRight);
				}
					
				// The same four views are added in the reverse order of the left branch, so the
				// icon sits at the outer edge on either side.
				viewHolder.layout_comment.setGravity(Gravity.RIGHT);
				viewHolder.layout_comment.addView(viewHolder.prg_loading);
				viewHolder.layout_comment.addView(viewHolder.txt_time);
				viewHolder.layout_comment.addView(viewHolder.txt_comment);
				viewHolder.layout_comment.addView(viewHolder.btn_icon);
			}
			else{
				if (mHighlightLetter == letter && mHighlightColor == color){
					if (comment.getGender().equals("male"))
						light = mResources.getDrawable(mMaleLeft);
					else
						light = mResources.getDrawable(mFemaleLeft);
					
					if (isOwner)
						light.mutate().setColorFilter(mResources.getColor(mColors[0]), PorterDuff.Mode.MULTIPLY);
					else
						light.mutate().setColorFilter(mResources.getColor(mColors[color]), PorterDuff.Mode.MULTIPLY);
					viewHolder.txt_comment.setBackgroundDrawable(light);
				}
				else{
					if (comment.getGender().equals("male"))
						viewHolder.txt_comment.setBackgroundResource(mMaleLeft);
					else
						viewHolder.txt_comment.setBackgroundResource(mFemaleLeft);
				}
					
				viewHolder.layout_comment.setGravity(Gravity.LEFT);
				viewHolder.layout_comment.addView(viewHolder.btn_icon);
				viewHolder.layout_comment.addView(viewHolder.txt_comment);
				viewHolder.layout_comment.addView(viewHolder.txt_time);
				viewHolder.layout_comment.addView(viewHolder.prg_loading);
			}

			viewHolder.txt_time.setText(comment.getTime());
			viewHolder.txt_comment.setText(content);
			
			// Both listeners capture the position bound now and read the mIsAdmin field, and
			// returning true consumes the long press. The listeners are replaced on every bind, so
			// a recycled view never keeps an earlier row's position.
			viewHolder.txt_comment.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopupIcon(v, position, isMyComment, mIsAdmin);
					return true;
				}
			});
			viewHolder.btn_icon.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showPopupIcon(v, position, isMyComment, mIsAdmin);
					return true;
				}
			});
		}
		else if (comment.getCommentType() == 1){
			viewHolder.layout_comment.addView(viewHolder.txt_chatLeft);
		}
		
		// Set for every type, although for types other than 0 the progress bar has not been added
		// to the container.
		if (comment.getIsLoading())
			viewHolder.prg_loading.setVisibility(View.VISIBLE);
		else
			viewHolder.prg_loading.setVisibility(View.GONE);
		return convertView;
	}
	
	/**
	 * The popup is inflated anew on each long press. An empty BitmapDrawable background is set
	 * together with outside-touchable so that a tap outside the popup dismisses it.
	 */
	private void showPopupIcon(View v, final int position, final boolean isMyComment, final boolean isAdmin){
		View view_popup = mInflater.inflate(R.layout.popup_icon, null);
		final PopupWindow popup_icon = new PopupWindow(view_popup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		popup_icon.setBackgroundDrawable(new BitmapDrawable());
		popup_icon.setOutsideTouchable(true);
		
		Button btn_highlight = (Button) view_popup.findViewById(R.id.btn_highlight);
		btn_highlight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Comment comment = mComments.get(position);
				// Tapping highlight on an author who is already highlighted clears it to -1;
				// otherwise the key switches to this comment's letter and color. In both cases
				// update() then redraws every row.
				if (mHighlightColor == comment.getColor() && mHighlightLetter == comment.getLetter()){
					mHighlightLetter = -1;
					mHighlightColor = -1;
				}
				else{
					mHighlightLetter = comment.getLetter();
					mHighlightColor = comment.getColor();
				}
				update();
				popup_icon.dismiss();
			}
		});
		
		Button btn_report = (Button) view_popup.findViewById(R.id.btn_report);
		btn_report.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				report(position);
				popup_icon.dismiss();
			}
		});
		
		Button btn_delete = (Button) view_popup.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				delete(position);
				popup_icon.dismiss();
			}
		});
		// Delete appears only when the adapter allows deleting and the comment is the user's own
		// or the user is an admin.
		if (mShowDeleteOption && (isMyComment || isAdmin))
			btn_delete.setVisibility(View.VISIBLE);
		else
			btn_delete.setVisibility(View.GONE);
			
		Button btn_addFriend = (Button) view_popup.findViewById(R.id.btn_addFriend);
		btn_addFriend.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				addFriend(position);
				popup_icon.dismiss();
			}
		});
		// Add-friend stays hidden for the user's own comments and whenever the option is turned
		// off.
		if (isMyComment || !mShowAddFriendOption)
			btn_addFriend.setVisibility(View.GONE);
		else
			btn_addFriend.setVisibility(View.VISIBLE);
		
		popup_icon.showAsDropDown(v);
	}
	
	/**
	 * The report names the post by mLorlebexId and the comment by its comment id, under the
	 * comment report type.
	 */
	private void report(int position){
		DialogReport reportDialog = new DialogReport();
		Bundle args = new Bundle();
		args.putInt(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
		args.putString(mContext.getString(R.string.PROPERTY_REPORT_TYPE), REPORT_TYPE_COMMENT);
		args.putInt(mContext.getString(R.string.PROPERTY_REPORT_ID), mComments.get(position).getCommentId());
		reportDialog.setArguments(args);
		reportDialog.show(((FragmentActivity)mContext).getSupportFragmentManager(), "report");
	}
	
	/**
	 * Sends the id, the key and the comment id as POST parameters. A response without the error
	 * property counts as success; a response that carries it leaves the list as it was and shows
	 * the server-down toast.
	 */
	private void delete(final int position){
		Map<String, String> params = new HashMap<String, String>();
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), ""+mLorlebexId);
		params.put(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		final Comment comment = mComments.get(position);
		params.put(mContext.getString(R.string.PROPERTY_COMMENT_ID), ""+comment.getCommentId());
		
		JsonObjectParamsRequest jsObjRequest = new JsonObjectParamsRequest
				(Request.Method.POST, mContext.getString(R.string.server_deleteComment), params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (!response.has(mContext.getString(R.string.PROPERTY_ERROR))){
							// This removes the comment itself, wherever it sits when the
							// response arrives.
							mComments.remove(comment);
							mCallback.onCommentDeleted();
							update();
						}
						else
							showToast(mContext.getString(R.string.error_server_down));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures show the no-internet toast, and the comment
						// stays in the list.
						showToast(mContext.getString(R.string.error_no_internet));
						error.printStackTrace();
					}
				});
		// The request runs asynchronously and the list changes only inside the callback, so the
		// row stays visible until the server answers.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(jsObjRequest);		
	}
	
	/**
	 * The dialog receives the user's own id, key and gender together with the commenter's gender
	 * and comment id.
	 */
	private void addFriend(final int position){
		Comment comment = mComments.get(position);
		Bundle args = new Bundle();
		args.putInt(mContext.getString(R.string.PROPERTY_LORLEBEX_ID), mLorlebexId);
		args.putString(mContext.getString(R.string.PROPERTY_LORLEBEX_KEY), mLorlebexKey);
		args.putString(mContext.getString(R.string.PROPERTY_FB_GENDER), mFbGender);
		args.putString(mContext.getString(R.string.PROPERTY_COMMENT_GENDER), comment.getGender());
		args.putInt(mContext.getString(R.string.PROPERTY_COMMENT_ID), comment.getCommentId());
		
		DialogChatAddFriend dialogChatAddFriend = new DialogChatAddFriend();
		dialogChatAddFriend.setArguments(args);
		if (dialogChatAddFriend != null)
			dialogChatAddFriend.show(((FragmentActivity)mContext).getSupportFragmentManager(), "chatAddFriend");
	}

	/**
	 * Holds the six child views, looked up once per inflated row and reused on every bind.
	 */
	private class ViewHolder{
		public LinearLayout layout_comment;
		public TextView txt_chatLeft;
		public TextView txt_comment;
		public TextView txt_time;
		public ImageButton btn_icon;
		public ProgressBar prg_loading;
	}
	
	private void update() {
		notifyDataSetChanged();
	}

	private void showToast(String message) {
		// The toast is centered on both axes, with no offset.
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
}
