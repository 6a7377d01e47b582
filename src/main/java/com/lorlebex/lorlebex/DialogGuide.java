/*
 * Shows the three tutorial pages in a full-screen dialog over a dimmed background. onCreateView
 * builds the pager and the cancel button, and onStart then stretches the window to fill the
 * screen. The cancel button dismisses the dialog. The nested adapter creates each tutorial
 * fragment by its position.
 */
package com.lorlebex.lorlebex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

/**
 * Full-screen, dimmed manual guide that pages through all three tutorials. Unlike
 * DialogFirstGuide it needs no set-up before it is shown.
 */
public class DialogGuide extends DialogFragment implements View.OnClickListener {

	private ViewPager pager_guide;
	private ImageButton btn_cancel;

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Both dimensions fill the screen. getDialog() is null when the fragment is embedded
			// rather than shown as a dialog, hence the check.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_first_guide, container);

		btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);

		pager_guide = (ViewPager) view.findViewById(R.id.pager);
		// The child fragment manager owns the tutorial pages, so they live and die with this
		// dialog rather than with the hosting activity.
		pager_guide.setAdapter(new GuidePagerAdapter(getChildFragmentManager()));

		Drawable d = new ColorDrawable(Color.BLACK);
		// Alpha 130 of 255 gives black at about 51% opacity, dimming the screen behind.
		d.setAlpha(130);
		getDialog().getWindow().setBackgroundDrawable(d);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btn_cancel))
			getDialog().dismiss();
	}

	/**
	 * The tutorials in TutType order: main screen, one-on-one chat, post.
	 */
	private static class GuidePagerAdapter extends FragmentPagerAdapter {

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem, where position 2 falls to the default branch and
			// gives the post tutorial.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new FragmentPlzTut();
				case 1:
					return new FragmentOneChatTut();
				default:
					return new FragmentPostTut();
			}
		}
	}
}
