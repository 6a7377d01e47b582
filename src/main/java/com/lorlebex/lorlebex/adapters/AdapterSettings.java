/*
 * Fills a fixed list of seven settings rows, each pairing a label string with an icon. The two
 * arrays are matched by index. Every row uses the same layout, so any recycled row's holder can be
 * reused directly.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.lorlebex.R;

public class AdapterSettings extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * getCount returns this constant rather than an array length, so it must stay equal to the
     * length of both arrays below, or getView will index past them.
     */
    private final int mSize = 7;
    /**
     * The order here is the on-screen order and must line up entry for entry with mSettingsIcon.
     */
    private int[] mSettingsString = {R.string.settings_notice, R.string.settings_location, R.string.settings_coupon,
            R.string.settings_feed, R.string.settings_message, R.string.settings_manual, R.string.settings_mail};
    private int[] mSettingsIcon = {R.drawable.icon_notice, R.drawable.icon_location, R.drawable.icon_coupon,
            R.drawable.icon_feedset, R.drawable.icon_messset, R.drawable.icon_manual, R.drawable.icon_mail};

    public AdapterSettings(Context context) {

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        return mSize;
    }

    public Object getItem(int position) {
        // Returns the label's string resource id, boxed as an Integer, not the label text.
        return mSettingsString[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.item_setting, null);
            holder.img_setting = (ImageView) convertView.findViewById(R.id.img_setting);
            holder.txt_setting = (TextView) convertView.findViewById(R.id.txt_setting);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon and text are set on every bind, so a recycled row never keeps its previous row's
        // content.
        holder.img_setting.setImageResource(mSettingsIcon[position]);
        holder.txt_setting.setText(mSettingsString[position]);

        return convertView;
    }

    class ViewHolder {
        ImageView img_setting;
        TextView txt_setting;
    }
}
