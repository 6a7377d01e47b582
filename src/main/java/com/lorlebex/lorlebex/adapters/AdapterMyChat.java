/*
 * Binds a list of Chat objects to list rows, each showing a title, the last message and a checkbox
 * whose button image is either a check icon or a partner icon, tinted with a partner color. The
 * list given to the constructor is stored as the same reference, so rows always read the caller's
 * current Chat objects. A click on a row's checkbox flips that Chat's own checked flag, redraws
 * the image at once and then reports the row position and new state to the ChatCheckedListener
 * passed in at construction.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorlebex.lorlebex.R;
import com.lorlebex.lorlebex.dto.Chat;

import java.util.ArrayList;

public class AdapterMyChat extends BaseAdapter {

    /**
     * Receives every check change from the click handler; it is called without a null check, so it
     * must be non-null before any checkbox is clicked.
     */
    ChatCheckedListener mCallback;

    private Context mContext;
    private Resources mResources;
    private ArrayList<Chat> mChats;
    private LayoutInflater mInflater;

    /**
     * Drawable ids chosen by Chat.getPartnerLetterId(), which is used directly as an index, so
     * every chat's letter id must lie inside this array.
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
     * Color resource ids chosen by Chat.getPartnerColorId() as a direct index; the chosen color
     * tints both the partner icon and the check icon.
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

    /**
     * Resources and the inflater are fetched once here so getView does not look them up again for
     * every row.
     */
    public AdapterMyChat(Context mContext, ArrayList<Chat> chats, ChatCheckedListener callback) {
        this.mContext = mContext;
        mResources = mContext.getResources();
        mCallback = callback;
        mChats = chats;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mChats.size();
    }

    @Override
    public Object getItem(int position) {
        return mChats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not tied to a
        // particular chat.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row carries its ViewHolder in its tag, so the findViewById lookups run only
        // when a row is first inflated.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_my_chat, null);
            holder.chk_delete = (CheckBox)convertView.findViewById(R.id.chk_delete);
            holder.txt_title = (TextView)convertView.findViewById(R.id.txt_title);
            holder.txt_lastMessage = (TextView)convertView.findViewById(R.id.txt_lastMessage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Final so the click listener can capture it; each bind installs a fresh listener for this
        // chat and position, replacing the one left from the row's earlier use.
        final Chat chat = mChats.get(position);

        // Every bound value is set on each call because a recycled row still shows the previous
        // chat's state.
        holder.chk_delete.setChecked(chat.isChecked());
        holder.txt_title.setText(chat.getChatTitle());
        holder.txt_lastMessage.setText(chat.getLastMessage());

        // A checked chat shows the check icon, an unchecked chat shows its partner icon; either
        // one is tinted below.
        Drawable mDrawable;
        if(chat.isChecked()) {
            mDrawable = mResources.getDrawable(R.drawable.icon_chkbox_check);
        } else {
            mDrawable = mResources.getDrawable(mLetters[chat.getPartnerLetterId()]);
        }
        // mutate() gives this drawable its own state, so the color filter does not spread to other
        // drawables loaded from the same resource; MULTIPLY multiplies the image's colors by the
        // partner color.
        mDrawable.mutate().setColorFilter(mResources.getColor(mColors[chat.getPartnerColorId()]), PorterDuff.Mode.MULTIPLY);
        holder.chk_delete.setButtonDrawable(mDrawable);

        // A click listener is used rather than a checked-change listener, so the setChecked call
        // during binding never triggers the callback; only user clicks do.
        holder.chk_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inverse check state
                chat.setChecked(!chat.isChecked());
                ((CompoundButton) v).setChecked(chat.isChecked());

                // Repeats the image choice from getView so the icon changes immediately, without
                // waiting for the list to rebind the row.
                Drawable mDrawable;
                if(chat.isChecked()) {
                    mDrawable = mResources.getDrawable(R.drawable.icon_chkbox_check);
                } else {
                    mDrawable = mResources.getDrawable(mLetters[chat.getPartnerLetterId()]);
                }
                mDrawable.mutate().setColorFilter(mResources.getColor(mColors[chat.getPartnerColorId()]), PorterDuff.Mode.MULTIPLY);
                ((CompoundButton)v).setButtonDrawable(mDrawable);

                // Called only after both the Chat and the checkbox reflect the new state, so the
                // listener can read either.
                mCallback.onChatCheckChanged(position, chat.isChecked());
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views; stored in the row's tag.
     */
    class ViewHolder {
        CheckBox chk_delete;
        TextView txt_title;
        TextView txt_lastMessage;
    }

    /**
     * Implemented by the owner of the list; position is the index into the chat list passed to the
     * adapter.
     */
    public interface ChatCheckedListener {
        public void onChatCheckChanged(int position, boolean isSelected);
    }
}
