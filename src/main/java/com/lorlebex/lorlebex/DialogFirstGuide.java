/*
 * Shows a full-screen dialog over a dimmed background that pages through one tutorial fragment
 * picked by setType, with a button that closes it. setType must run before the view is created,
 * because onCreateView hands mTutToShow to AdapterFirstGuide on the child fragment manager.
 * onStart then stretches the window to match its parent in both directions.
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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.lorlebex.lorlebex.adapters.AdapterFirstGuide;

public class DialogFirstGuide extends DialogFragment implements View.OnClickListener {

	public enum TutType{
		plz,
		oneChat,
		post
	}

	private ViewPager pager_guide;
	private ImageButton btn_cancel;

	private View view;
	/**
	 * Stays null until setType runs, and it is the fragment given to the pager adapter.
	 */
	private Fragment mTutToShow = null;
	
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}
	
	public void setType(TutType tutType){
		
		// Each call replaces any fragment picked earlier, and the default branch only logs.
		switch (tutType){
			case plz:
				mTutToShow = new FragmentPlzTut();
				break;
			case oneChat:
				mTutToShow = new FragmentOneChatTut();
				break;
			case post:
				mTutToShow = new FragmentPostTut();
				break;
			default:
				Log.d("DialogFirstGuide", "unknown TutType");
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_first_guide, container);
		
		btn_cancel = (ImageButton) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		
		pager_guide = (ViewPager) view.findViewById(R.id.pager);
		AdapterFirstGuide afg = new AdapterFirstGuide(getChildFragmentManager(), mTutToShow);
		pager_guide.setAdapter(afg);
		
		Drawable d = new ColorDrawable(Color.BLACK);
		// An alpha of 130 out of 255 gives roughly half-opaque black behind the guide.
		d.setAlpha(130);
		getDialog().getWindow().setBackgroundDrawable(d);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is handled, and it closes the whole guide.
		if (v.equals(btn_cancel))
			getDialog().dismiss();
		
	}
}
