package com.lorlebex.lorlebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlebex.lorlebex.R;

/**
 * Row of the eight post-it swatches. The chosen index is the post color sent to the server, and
 * the update view takes that post-it as its background.
 */
public class ColorChooser extends LinearLayout implements View.OnClickListener {

	// Index order is the post color number used by the feed and post screens.
	private final int[] postBackgrounds = {
		R.drawable.img_yellowpostit,
		R.drawable.img_orangepostit,
		R.drawable.img_pinkpostit,
		R.drawable.img_graypostit,
		R.drawable.img_purplepostit,
		R.drawable.img_bluepostit,
		R.drawable.img_skybluepostit,
		R.drawable.img_greenpostit
	};

	private ImageView[] img_swatch = new ImageView[postBackgrounds.length];
	private View mUpdateView;
	private int mCurrentColor = 0;

	public ColorChooser(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);

		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

		for (int i = 0; i < postBackgrounds.length; i++) {
			img_swatch[i] = new ImageView(context);
			img_swatch[i].setImageResource(postBackgrounds[i]);
			img_swatch[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
			img_swatch[i].setClickable(true);
			img_swatch[i].setOnClickListener(this);

			LayoutParams lay = new LayoutParams(0, size, 1f);
			lay.setMargins(margin, margin, margin, margin);
			addView(img_swatch[i], lay);
		}
		showSelection();
	}

	/**
	 * The view gets the current post-it background at once and again on every choice.
	 */
	public void setUpdateView(View updateView) {
		mUpdateView = updateView;
		updateView.setBackgroundResource(postBackgrounds[mCurrentColor]);
	}

	/**
	 * The chosen index, 0..7; 0 (yellow) until a swatch is tapped.
	 */
	public int getCurrentColor() {
		return mCurrentColor;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < img_swatch.length; i++) {
			if (v.equals(img_swatch[i])) {
				mCurrentColor = i;
				if (mUpdateView != null) {
					mUpdateView.setBackgroundResource(postBackgrounds[i]);
				}
				showSelection();
				break;
			}
		}
	}

	// The chosen swatch is opaque and the others are dimmed.
	private void showSelection() {
		for (int i = 0; i < img_swatch.length; i++) {
			img_swatch[i].setAlpha(i == mCurrentColor ? 1f : 0.4f);
			img_swatch[i].setSelected(i == mCurrentColor);
		}
	}
}
