package com.lorlebex.lorlebex.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Tile for one global chat room: the room title above its active user count. The total tile
 * shows only the count, in larger text.
 */
public class GlobalChatButton extends LinearLayout {

	private TextView txt_title;
	private TextView txt_count;

	private int mNumDigits = 0;
	private int mCount = 0;

	public GlobalChatButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		txt_title = new TextView(context);
		txt_title.setGravity(Gravity.CENTER);
		txt_title.setTextColor(Color.WHITE);
		txt_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txt_title.setSingleLine(true);

		txt_count = new TextView(context);
		txt_count.setGravity(Gravity.CENTER);
		txt_count.setTextColor(Color.WHITE);
		txt_count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		txt_count.setTypeface(Typeface.MONOSPACE);
		txt_count.setText(formatCount());

		addView(txt_title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(txt_count, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The count is shown zero-padded to this many digits and capped at the largest such number.
	 * For example, with 4 digits 12 shows as "0012" and 12345 as "9999".
	 */
	public void setNumDigits(int numDigits) {
		mNumDigits = numDigits;
		txt_count.setText(formatCount());
	}

	/**
	 * A setter: true marks the tile that shows the total of all rooms, which has no title.
	 */
	public void isTotalCount(boolean isTotalCount) {
		txt_title.setVisibility(isTotalCount ? GONE : VISIBLE);
		txt_count.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTotalCount ? 24 : 18);
	}

	/**
	 * The color is an ARGB value and applies to both the count and the title.
	 */
	public void setCount(int count, int color) {
		mCount = count;
		txt_count.setText(formatCount());
		txt_count.setTextColor(color);
		txt_title.setTextColor(color);
	}

	public void setTitle(String title) {
		txt_title.setText(title);
	}

	/**
	 * The selected room is the user's own; its tile is fully opaque and bold, the others dimmed.
	 */
	public void setChatSelected(boolean selected) {
		setSelected(selected);
		setAlpha(selected ? 1f : 0.7f);
		txt_title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		txt_count.setTypeface(Typeface.MONOSPACE, selected ? Typeface.BOLD : Typeface.NORMAL);
	}

	private String formatCount() {
		if (mNumDigits <= 0) {
			return String.valueOf(mCount);
		}
		int max = (int) Math.pow(10, mNumDigits) - 1;
		return String.format(Locale.US, "%0" + mNumDigits + "d", Math.max(0, Math.min(mCount, max)));
	}
}
