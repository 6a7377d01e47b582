/*
 * Feeds an expandable list with two fixed groups: group 0 lists FriendRequest entries and group 1
 * lists Chat entries, with both group titles read from string resources in the constructor. The
 * group count comes from the title array's length, and getChildrenCount and getChildView pick the
 * backing list by testing whether the group position is 0. Chat rows are checkable: a click on the
 * row checkbox flips the Chat's flag, swaps its tinted icon and reports the child position to the
 * ChatCheckedListener. reloadRequests and reloadChats replace a list and call
 * notifyDataSetChanged, so the expandable list asks again for counts and views.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.lorlebex.R;
import com.lorlebex.lorlebex.dto.Chat;
import com.lorlebex.lorlebex.dto.FriendRequest;

import java.util.ArrayList;

public class AdapterMyChatExp extends BaseExpandableListAdapter {

    /**
     * Receives chat check changes from the click handler; it is called without a null check, so it
     * must be set before chats are clicked.
     */
    ChatCheckedListener mCallback;

    private Context mContext;
    private Resources mResources;
    /**
     * Two slots filled in the constructor; index 0 titles the request group and index 1 the chat
     * group, and the array length fixes the group count.
     */
    private String[] mGroupTitle = new String[2];
    private ArrayList<FriendRequest> mRequests;
    private ArrayList<Chat> mChats;
    private LayoutInflater mInflater;


    /**
     * Drawable ids indexed directly by Chat.getPartnerLetterId(), so every chat's letter id must
     * lie within this array.
     */
    private final int[] mLetters= {
            R.drawable.icon_aa_big,
            R.drawable.icon_bb_big,
            R.drawable.icon_cc_big,
            R.drawable.icon_dd_big,
            R.drawable.icon_ee_big,
            R.drawable.icon_ff_big,
            R.drawable.icon_gg_big,
            R.drawable.icon_hh_big,
            R.drawable.icon_ii_big,
            R.drawable.icon_jj_big,
            R.drawable.icon_kk_big,
            R.drawable.icon_ll_big,
            R.drawable.icon_mm_big,
            R.drawable.icon_nn_big,
            R.drawable.icon_pp_big,
            R.drawable.icon_qq_big,
            R.drawable.icon_rr_big,
            R.drawable.icon_ss_big,
            R.drawable.icon_tt_big,
            R.drawable.icon_uu_big,
            R.drawable.icon_vv_big,
            R.drawable.icon_ww_big,
            R.drawable.icon_xx_big,
            R.drawable.icon_yy_big,
            R.drawable.icon_zz_big,
            R.drawable.icon_r_big,
            R.drawable.icon_s_big,
            R.drawable.icon_e_big,
            R.drawable.icon_f_big,
            R.drawable.icon_a_big,
            R.drawable.icon_q_big,
            R.drawable.icon_t_big,
            R.drawable.icon_d_big,
            R.drawable.icon_w_big,
            R.drawable.icon_c_big,
            R.drawable.icon_z_big,
            R.drawable.icon_x_big,
            R.drawable.icon_v_big,
            R.drawable.icon_g_big,
            R.drawable.icon_k_big,
            R.drawable.icon_i_big,
            R.drawable.icon_j_big,
            R.drawable.icon_u_big,
            R.drawable.icon_h_big,
            R.drawable.icon_y_big,
            R.drawable.icon_n_big,
            R.drawable.icon_b_big,
            R.drawable.icon_apple_big,
            R.drawable.icon_balloon_big,
            R.drawable.icon_bee_big,
            R.drawable.icon_beetle_big,
            R.drawable.icon_bell_big,
            R.drawable.icon_bulb_big,
            R.drawable.icon_butterfly_big,
            R.drawable.icon_camera_big,
            R.drawable.icon_candy_big,
            R.drawable.icon_clock_big,
            R.drawable.icon_cloud_big,
            R.drawable.icon_clover_big,
            R.drawable.icon_diamond_big,
            R.drawable.icon_fire_big,
            R.drawable.icon_flag_big,
            R.drawable.icon_flower_big,
            R.drawable.icon_foot_big,
            R.drawable.icon_glasses_big,
            R.drawable.icon_grape_big,
            R.drawable.icon_hand_big,
            R.drawable.icon_headphone_big,
            R.drawable.icon_heart2_big,
            R.drawable.icon_heel_big,
            R.drawable.icon_hourglass_big,
            R.drawable.icon_house_big,
            R.drawable.icon_lightning_big,
            R.drawable.icon_lips_big,
            R.drawable.icon_maple_big,
            R.drawable.icon_melon_big,
            R.drawable.icon_mic_big,
            R.drawable.icon_moon_big,
            R.drawable.icon_mouse_big,
            R.drawable.icon_mug_big,
            R.drawable.icon_music_big,
            R.drawable.icon_mustache_big,
            R.drawable.icon_pc_big,
            R.drawable.icon_pill_big,
            R.drawable.icon_rain_big,
            R.drawable.icon_skull_big,
            R.drawable.icon_sock_big,
            R.drawable.icon_spade_big,
            R.drawable.icon_sprout_big,
            R.drawable.icon_star_big,
            R.drawable.icon_sun_big,
            R.drawable.icon_umbrella_big,
            R.drawable.icon_watch_big,
            R.drawable.icon_whale_big,
            R.drawable.icon_zipper_big
    };
    /**
     * Color resource ids indexed directly by Chat.getPartnerColorId(); the color tints both the
     * partner icon and the check icon.
     */
    private final int[] mColors ={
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

    public AdapterMyChatExp(Context context, ArrayList<FriendRequest> requests, ArrayList<Chat> chats, ChatCheckedListener callback) {
        this.mContext = context;
        mResources = context.getResources();
        mCallback = callback;
        mRequests = requests;
        mChats = chats;
        mInflater = LayoutInflater.from(context);
        // Titles are read once here, so they follow the context's configuration at construction
        // time.
        mGroupTitle[0] = mContext.getString(R.string.friend_request);
        mGroupTitle[1] = mContext.getString(R.string.my_message);
    }

    /**
     * Stores the new list reference instead of copying it; notifyDataSetChanged makes the list
     * re-query counts and child views.
     */
    public void reloadRequests(ArrayList<FriendRequest> requests) {
        mRequests = requests;
        notifyDataSetChanged();
    }

    /**
     * Same as reloadRequests but for the chat group; checked flags live in the Chat objects, so a
     * new list brings its own flags.
     */
    public void reloadChats(ArrayList<Chat> chats) {
        mChats = chats;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroupTitle.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any group position other than 0 reads the chat list, matching the two-entry title array.
        return groupPosition == 0 ? mRequests.size() : mChats.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group and child objects are just their positions; getChildView reads the real data from
        // the lists by position.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions that shift whenever a list is reloaded, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_group_my_chat, null);
            holder.txt_title = (TextView)convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // groupPosition indexes the title array directly, so only 0 and 1 are valid.
        holder.txt_title.setText(mGroupTitle[groupPosition]);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Group 0 uses the request layout and group 1 the chat layout, so each branch keeps its
        // own holder type.
        if(groupPosition == 0) { // Friend Requests

            ViewHolderRequest holder = null;
            // Rows from either group can be recycled into the other, so the tag's type is checked
            // first. For example, a chat row passed in as convertView for group 0 has a
            // ViewHolderChat tag, fails this test, and a new item_request row is inflated instead.
            if(convertView != null && convertView.getTag() instanceof ViewHolderRequest) {
                holder = (ViewHolderRequest)convertView.getTag();
            } else {
                holder = new ViewHolderRequest();
                convertView = mInflater.inflate(R.layout.item_request, null);
                holder.img_icon = (ImageView)convertView.findViewById(R.id.img_icon);
                holder.txt_title = (TextView)convertView.findViewById(R.id.txt_title);
                holder.txt_message = (TextView)convertView.findViewById(R.id.txt_message);
                convertView.setTag(holder);
            }

            FriendRequest request = mRequests.get(childPosition);

            // Any value other than "male" selects the second icon; getFbGender() must not return
            // null, or this equals call throws.
            if(request.getFbGender().equals("male")) {
                holder.img_icon.setImageResource(R.drawable.icon_frienddefault);
            } else {
                holder.img_icon.setImageResource(R.drawable.icon_frienddefault2);
            }
            holder.txt_title.setText(request.getTitle());
            holder.txt_message.setText(request.getMessage());

        } else { // Chats
            ViewHolderChat holder = null;
            // Same type check as for request rows, so a recycled request row is never reused as a
            // chat row.
            if(convertView != null && convertView.getTag() instanceof ViewHolderChat) {
                holder = (ViewHolderChat)convertView.getTag();
            } else {
                holder = new ViewHolderChat();
                convertView = mInflater.inflate(R.layout.item_my_chat, null);
                holder.chk_delete = (CheckBox)convertView.findViewById(R.id.chk_delete);
                holder.txt_title = (TextView)convertView.findViewById(R.id.txt_title);
                holder.txt_lastMessage = (TextView)convertView.findViewById(R.id.txt_lastMessage);
                convertView.setTag(holder);
            }

            // Final so the click listener below can capture this chat; each bind replaces the
            // listener left from the row's earlier use.
            final Chat chat = mChats.get(childPosition);

            // All row values are reset on each bind because a recycled row still shows the
            // previous chat's state.
            holder.chk_delete.setChecked(chat.isChecked());
            holder.txt_title.setText(chat.getChatTitle());
            holder.txt_lastMessage.setText(chat.getLastMessage());

            Drawable mDrawable;
            if(chat.isChecked()) {
                mDrawable = mResources.getDrawable(R.drawable.icon_chkbox_check);
            } else {
                mDrawable = mResources.getDrawable(mLetters[chat.getPartnerLetterId()]);
            }
            // mutate() keeps the tint on this drawable only, so other drawables loaded from the
            // same resource are not recolored; MULTIPLY multiplies the image's colors by the
            // partner color.
            mDrawable.mutate().setColorFilter(mResources.getColor(mColors[chat.getPartnerColorId()]), PorterDuff.Mode.MULTIPLY);
            holder.chk_delete.setButtonDrawable(mDrawable);

            // A click listener rather than a checked-change listener, so the setChecked call
            // during binding never triggers the callback.
            holder.chk_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // inverse check state
                    chat.setChecked(!chat.isChecked());
                    ((CompoundButton) v).setChecked(chat.isChecked());

                    // Repeats the binding logic so the icon updates immediately after the click,
                    // without rebinding the group.
                    Drawable mDrawable;
                    if(chat.isChecked()) {
                        mDrawable = mResources.getDrawable(R.drawable.icon_chkbox_check);
                    } else {
                        mDrawable = mResources.getDrawable(mLetters[chat.getPartnerLetterId()]);
                    }
                    mDrawable.mutate().setColorFilter(mResources.getColor(mColors[chat.getPartnerColorId()]), PorterDuff.Mode.MULTIPLY);
                    ((CompoundButton)v).setButtonDrawable(mDrawable);

                    // The reported position is the index within the chat list, not a flat position
                    // across both groups.
                    mCallback.onChatCheckChanged(childPosition, chat.isChecked());
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so clicks on both request and chat rows reach the list's
        // child click handling.
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Passes straight to the base class, which keeps the observers that notifyDataSetChanged
        // informs.
        super.registerDataSetObserver(observer);
    }

    /**
     * Holder for group header rows.
     */
    class ViewHolder {
        TextView txt_title;
    }

    /**
     * Holder for friend request rows; its type is what the instanceof test in getChildView checks.
     */
    class ViewHolderRequest {
        ImageView img_icon;
        TextView txt_title;
        TextView txt_message;
    }

    /**
     * Holder for chat rows; its type keeps chat rows from being reused in the request group.
     */
    class ViewHolderChat {
        CheckBox chk_delete;
        TextView txt_title;
        TextView txt_lastMessage;
    }

    /**
     * Implemented by the owner; position is the child index inside the chat group.
     */
    public interface ChatCheckedListener {
        public void onChatCheckChanged(int position, boolean isSelected);
    }
}
