/*
 * Builds a bottom-left floating menu from a central button and three satellite buttons, all
 * created in code and stacked at one spot, plus a blinking search indicator at bottom right and
 * two tutorial hint images. A tap on the central button flips a searching state with spin and
 * blink animations and reports it to the listener. A long press fans the satellites out with
 * translation animators and starts a drag, so the user picks an item by releasing over a
 * satellite, whose drag listener reports the choice and folds the menu back. Hints appear only
 * while the first-open or show-guide preference is set. The listener is called without a null
 * check, so setMenuButtonListener must run before the user can tap or drop.
 */
package com.lorlebex.lorlebex.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlebex.lorlebex.R;

public class MenuButtons extends RelativeLayout implements View.OnClickListener, View.OnDragListener{

	public interface MenuButtonListener{
		/**
		 * toggled is the searching state after the flip, so true means the spin has just started.
		 */
		public void onMenuButtonPressed(boolean toggled);
		public void onFeedButtonPressed();
		public void onMyChatButtonPressed();
		public void onMyPageButtonPressed();
	}

	Context mContext;
	MenuButtonListener mCallback;

	private SharedPreferences mSharedPreferences;

	private ImageButton btn_menu, btn_time, btn_message, btn_myPage;
	private ImageView img_menu_tap, img_menu_long;
	private ImageView img_searching;
	/**
	 * Read once in init, and either flag being true enables the hints. First-open defaults to true
	 * when the preference is missing; show-guide defaults to false.
	 */
	private boolean mShowTuts, mShowGuide;

	private ObjectAnimator mAnimFeedOut, mAnimChatOutX, mAnimChatOutY, mAnimHeartOut, mAnimFeedIn, mAnimChatInX, mAnimChatInY, mAnimHeartIn;

	private Animation animBounce, animBlink, animSpin;

	private boolean mIsSearching = false;
	/**
	 * Only toggleExpandMenu flips this. onDrag checks it so that the fold-in runs once even when
	 * several drag events arrive.
	 */
	private boolean isExpanded = false;
	/**
	 * Each hint is shown at most once per instance. A long press sets mLongTutShown, and the first
	 * fold-in that reveals the tap hint sets mShortTutShown.
	 */
	private boolean mLongTutShown = false, mShortTutShown = false;

	public MenuButtons(Context context) {
		super(context, null);
		init(context, null);
	}

	public MenuButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;

		mSharedPreferences = context.getSharedPreferences(context.getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);
		mShowTuts = mSharedPreferences.getBoolean(context.getString(R.string.PROPERTY_FIRST_OPEN), true);
		mShowGuide = mSharedPreferences.getBoolean(context.getString(R.string.PROPERTY_SETTINGS_SHOW_GUIDE), false);

		animSpin = AnimationUtils.loadAnimation(mContext, R.anim.anim_spin);
		// Infinite repeats keep the spin and blink running until setIsSearching(false) clears
		// them.
		animSpin.setRepeatCount(Animation.INFINITE);

		animBlink = AnimationUtils.loadAnimation(mContext, R.anim.anim_blink_fade_out);
		animBlink.setRepeatCount(Animation.INFINITE);
		
		// When this layout comes from XML, every child is built from the same attribute set, so
		// the child constructors also read the attributes given to this layout.
		if (attrs != null) {
			img_searching = new ImageView(context, attrs);
			btn_menu = new ImageButton(context, attrs);
			img_menu_tap = new ImageView(context, attrs);
			img_menu_long = new ImageView(context, attrs);
			btn_time = new ImageButton(context, attrs);
			btn_message = new ImageButton(context, attrs);
			btn_myPage = new ImageButton(context, attrs);
		} else {
			img_searching = new ImageView(context);
			btn_menu = new ImageButton(context);
			img_menu_tap = new ImageView(context);
			img_menu_long = new ImageView(context);
			btn_time = new ImageButton(context);
			btn_message = new ImageButton(context);
			btn_myPage = new ImageButton(context);
		}
		btn_menu.setContentDescription("Menu Button");
		btn_time.setContentDescription("timeline Button");
		btn_message.setContentDescription("messages Button");
		btn_myPage.setContentDescription("myPages Button");

		animBounce = AnimationUtils.loadAnimation(mContext, R.anim.anim_bounce);
		animBounce.setRepeatCount(Animation.INFINITE);
		animBounce.setRepeatMode(Animation.REVERSE);

		// offsets and margins given in dp, converted to pixels
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Negative Y moves up and positive X moves right. For example, at density 2.0, -133 dp
		// becomes -266 px, and the int cast drops any fraction.
		int feed_anim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -133, dm);
		int chat_y_anim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100, dm);
		int chat_x_anim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm);
		int heart_anim = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 133, dm);
		int search_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);

		int tap_long_margin_left = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, dm);
		int tap_long_margin_bot = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
		
		// The out animators move from the resting spot to the offsets: btn_time goes straight up,
		// btn_myPage goes straight right, and btn_message goes diagonally up-right by running its
		// X and Y animators together. The in animators trace the same paths in reverse.
		mAnimFeedOut = ObjectAnimator.ofFloat(btn_time, View.TRANSLATION_Y, 0, feed_anim);
		mAnimChatOutY = ObjectAnimator.ofFloat(btn_message, View.TRANSLATION_Y, 0, chat_y_anim);
		mAnimChatOutX = ObjectAnimator.ofFloat(btn_message, View.TRANSLATION_X, 0, chat_x_anim);
		mAnimHeartOut = ObjectAnimator.ofFloat(btn_myPage, View.TRANSLATION_X, 0, heart_anim);

		mAnimFeedIn = ObjectAnimator.ofFloat(btn_time, View.TRANSLATION_Y, feed_anim, 0);
		mAnimChatInY = ObjectAnimator.ofFloat(btn_message, View.TRANSLATION_Y, chat_y_anim, 0);
		mAnimChatInX = ObjectAnimator.ofFloat(btn_message, View.TRANSLATION_X, chat_x_anim, 0);
		mAnimHeartIn = ObjectAnimator.ofFloat(btn_myPage, View.TRANSLATION_X, heart_anim, 0);
		
		mAnimHeartIn.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only the myPage fold-in carries this listener, so the tap hint appears when a
				// fold-in finishes, and only the first time while hints are enabled.
				if (mShowGuide || mShowTuts) {
					if (!mShortTutShown) {
						img_menu_tap.startAnimation(animBounce);
						img_menu_tap.setVisibility(View.VISIBLE);
						mShortTutShown = true;
					}
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});

		img_searching.setImageResource(R.drawable.img_ing);
		img_searching.setBackgroundColor(Color.TRANSPARENT);
		img_searching.setVisibility(View.INVISIBLE);

		btn_menu.setImageResource(R.drawable.icon_jom);
		btn_menu.setBackgroundColor(Color.TRANSPARENT);

		img_menu_tap.setImageResource(R.drawable.img_short);
		img_menu_tap.setBackgroundColor(Color.TRANSPARENT);
		img_menu_tap.clearAnimation();
		img_menu_tap.setVisibility(View.INVISIBLE);

		img_menu_long.setImageResource(R.drawable.img_long);
		img_menu_long.setBackgroundColor(Color.TRANSPARENT);
		img_menu_long.clearAnimation();
		img_menu_long.setVisibility(View.INVISIBLE);

		btn_time.setImageResource(R.drawable.icon_time);
		btn_time.setBackgroundColor(Color.TRANSPARENT);
		btn_time.setVisibility(View.VISIBLE);

		btn_message.setImageResource(R.drawable.icon_mess);
		btn_message.setBackgroundColor(Color.TRANSPARENT);
		btn_message.setVisibility(View.VISIBLE);

		btn_myPage.setImageResource(R.drawable.icon_mypage);
		btn_myPage.setBackgroundColor(Color.TRANSPARENT);
		btn_myPage.setVisibility(View.VISIBLE);

		btn_menu.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Marks the long-press hint as done, fans the satellites out, then starts a drag
				// with btn_time as local state so the still-pressed finger can slide onto a
				// satellite. Returning true consumes the long click, so releasing does not also
				// fire onClick.
				mLongTutShown = true;
				img_menu_long.clearAnimation();
				img_menu_long.setVisibility(View.INVISIBLE);
				toggleExpandMenu();
				ClipData.Item item = new ClipData.Item("A");
				String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
				ClipData data = new ClipData("B", mimeTypes, item);
				DragShadowBuilder shadowBuilder = new DragShadowBuilder(null);
				btn_time.startDrag(data, shadowBuilder, btn_time, 0);
				return true;
			}
		});
		btn_menu.setOnClickListener(this);
		btn_time.setOnDragListener(this);
		btn_message.setOnDragListener(this);
		btn_myPage.setOnDragListener(this);

		// lay is shared by all four buttons so they start at the same bottom-left spot. btn_menu
		// is added last so it draws on top of the stacked satellites.
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		RelativeLayout.LayoutParams lay_search = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lay_search.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lay_search.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lay_search.setMargins(0, 0, search_margin, search_margin);

		// At startup the long-press hint is shown first, and the tap hint stays hidden until a
		// fold-in completes.
		if (mShowTuts || mShowGuide) {
			img_menu_tap.clearAnimation();
			img_menu_tap.setVisibility(View.INVISIBLE);
			img_menu_long.startAnimation(animBounce);
			img_menu_long.setVisibility(View.VISIBLE);
		}
		
		addView(img_searching, lay_search);
		addView(btn_time, lay);
		addView(btn_message, lay);
		addView(btn_myPage, lay);
		addView(btn_menu, lay);

		// Both hints share one position, 80 dp from the left and 16 dp above the bottom.
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		l.setMargins(tap_long_margin_left, 0, 0, tap_long_margin_bot);
		addView(img_menu_tap, l);
		addView(img_menu_long, l);
	}

	public void setMenuButtonListener(MenuButtonListener listener) {
		mCallback = listener;
	}

	/**
	 * Chooses the out or in set from isExpanded and flips the flag at once, not when the
	 * animations end. A second call during an animation therefore starts the opposite set from its
	 * fixed start values.
	 */
	private void toggleExpandMenu() {
		if (!isExpanded) {
			mAnimFeedOut.start();
			mAnimChatOutX.start();
			mAnimChatOutY.start();
			mAnimHeartOut.start();
		} else {
			mAnimFeedIn.start();
			mAnimChatInX.start();
			mAnimChatInY.start();
			mAnimHeartIn.start();
		}
		isExpanded = !isExpanded;
	}

	/**
	 * For example, true spins btn_menu and shows the blinking indicator; false clears both
	 * animations and hides the indicator.
	 */
	public void setIsSearching(boolean isSearching) {
		mIsSearching = isSearching;
		if (mIsSearching) {
			btn_menu.startAnimation(animSpin);
			img_searching.setAnimation(animBlink);
			img_searching.setVisibility(View.VISIBLE);
		} else {
			btn_menu.clearAnimation();
			img_searching.clearAnimation();
			img_searching.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click hides the tap hint. In this code only btn_menu registers this listener.
		img_menu_tap.clearAnimation();
		img_menu_tap.setVisibility(View.INVISIBLE);
		if (v.equals(btn_menu)) {
			// The state is flipped before the callback so the listener gets the new value; the
			// first tap passes true.
			setIsSearching(!mIsSearching);
			mCallback.onMenuButtonPressed(mIsSearching);
			// After a tap, the long-press hint comes back until the user has long-pressed once.
			if (mShowGuide || mShowTuts) {
				if (!mLongTutShown) {
					img_menu_long.startAnimation(animBounce);
					img_menu_long.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Returns true for every action, including DRAG_STARTED, so each satellite keeps receiving
		// events for this drag. DRAG_ENDED reaches every listening satellite, and the isExpanded
		// checks keep the fold-in to one run. For example, after a drop has folded the menu, the
		// three DRAG_ENDED events do nothing.
		switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
				if (isExpanded) {
					toggleExpandMenu();
				}
				// Only a drop onto a satellite reports a choice. Releasing elsewhere just folds
				// the menu through DRAG_ENDED.
				if (v.equals(btn_time)) {
					mCallback.onFeedButtonPressed();
				} else if (v.equals(btn_message)) {
					mCallback.onMyChatButtonPressed();
				} else if (v.equals(btn_myPage)) {
					mCallback.onMyPageButtonPressed();
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				if (isExpanded) {
					toggleExpandMenu();
				}
				break;
		}
		return true;
	}

}
