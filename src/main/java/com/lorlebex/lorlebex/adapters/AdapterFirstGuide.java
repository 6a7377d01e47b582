/*
 * Pages a single fragment: mNumItems stays at 1, so the pager only asks getItem for position 0,
 * which returns the fragment passed to the constructor.
 */
package com.lorlebex.lorlebex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class AdapterFirstGuide extends FragmentPagerAdapter {
    private int mNumItems = 1;

    private ArrayList<Fragment> mPages;

    public AdapterFirstGuide(FragmentManager fm, Fragment showThis) {
        super(fm);
        mPages = new ArrayList<Fragment>();
        mPages.add(showThis);
    }

    @Override
    public int getCount() {
        return mNumItems;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }
}
