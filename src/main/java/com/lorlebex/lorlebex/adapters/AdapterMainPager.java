/*
 * Supplies three FragmentFeed tabs (my posts, global and my city, at indexes 0 to 2), all created
 * in the constructor with the same id and key. The adapter forwards post updates and refreshes to
 * these tabs. instantiateItem keeps the array pointing at the fragments the pager actually shows,
 * and updatePost, refresh and setLocation all act on those fragments.
 */
package com.lorlebex.lorlebex.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lorlebex.lorlebex.FragmentFeed;
import com.lorlebex.lorlebex.R;

public class AdapterMainPager extends FragmentPagerAdapter{
	Context mContext;
	private final int SIZE = 3;
	private String[] mTitles = new String[SIZE];
	private int mLorlebexId;
	private String mLorlebexKey;
	private int mLocationId = -1;
	private FragmentFeed[] mFragmentFeeds = new FragmentFeed[SIZE];
	
	public AdapterMainPager(FragmentManager fm, Context context, int lorlebexId, String lorlebexKey) {
		super(fm);
		mContext = context;
		mLorlebexId = lorlebexId;
		mLorlebexKey = lorlebexKey;
		
		mTitles[0] = mContext.getString(R.string.tab_myPosts);
		mTitles[1] = mContext.getString(R.string.tab_global);
		mTitles[2] = mContext.getString(R.string.tab_myCity);
		
		for (int i = 0; i < SIZE; i++)
			mFragmentFeeds[i] = FragmentFeed.newInstance(mContext, mLorlebexId, mLorlebexKey, i);
	}
	
	// Refreshes the city tab when the location changes
	public void setLocation(int locationId){
		// The first call only records the id, since -1 means none is known yet. A later call with
		// a different id refreshes index 2, the city tab, and a repeat of the same id does
		// nothing.
		if (mLocationId != -1 && mLocationId != locationId)
			refresh(2);
		mLocationId = locationId;
	}
	
	public void updatePost(int postId, String postJson){
		// Each of the three feeds is asked to apply the update, so a post shown in several tabs
		// changes in all of them.
		for (int i = 0; i < SIZE; i++)
			mFragmentFeeds[i].updatePost(postId, postJson);
	}
	
	public void refresh(int position){
		mFragmentFeeds[position].refresh();
	}

	@Override
	public int getCount() {
		return SIZE;
	}

	@Override
	public Fragment getItem(int position) {
		// Falls back to creating a feed for a slot that holds no fragment.
		if (mFragmentFeeds[position] == null)
			mFragmentFeeds[position] = FragmentFeed.newInstance(mContext, mLorlebexId, mLorlebexKey, position);
		return mFragmentFeeds[position];
	}
	
	/**
	 * A restored pager takes its fragments back from the FragmentManager without getItem, so the
	 * feeds kept here are the ones this returns.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		mFragmentFeeds[position] = (FragmentFeed) super.instantiateItem(container, position);
		return mFragmentFeeds[position];
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		return mTitles[position];
	}
}
