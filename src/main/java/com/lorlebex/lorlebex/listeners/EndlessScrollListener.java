package com.lorlebex.lorlebex.listeners;

import android.widget.AbsListView;

/**
 * Scroll listener for lists that page in more items at the end. It asks for more once the last
 * visible item comes within visibleThreshold of the end, and then not again until the item count
 * grows. It also reports the scroll direction and whether the list has left the top.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int mVisibleThreshold;
    // Item count when the last page arrived. A load is taken as finished once the count exceeds it.
    private int mPreviousTotal = 0;
    // True from a loadMore() call until the count grows. It starts true because the lists load
    // their first page themselves.
    private boolean mLoading = true;

    private int mPreviousFirstVisibleItem = 0;
    private boolean mIsScrollingToTop = false;
    private boolean mGoToTopReported = false;
    private boolean mGoToTopShown = false;

    public EndlessScrollListener(int visibleThreshold) {
        mVisibleThreshold = visibleThreshold;
    }

    public abstract void loadMore();

    /**
     * True once the first visible item is no longer the first item, false back at the top. Called
     * only when the answer changes, and once for the first scroll report.
     */
    public abstract void goToTopButton(boolean show);

    /**
     * The first visible item moved toward the start of the list.
     */
    public abstract void scrollUp();

    /**
     * The first visible item moved toward the end of the list.
     */
    public abstract void scrollDown();

    /**
     * Set before a programmatic scroll to the top, so it reports no scroll direction. It clears
     * itself once the top is reached or scrolling stops.
     */
    public void setIsScrollingToTop(boolean isScrollingToTop) {
        mIsScrollingToTop = isScrollingToTop;
    }

    /**
     * Starts paging over for a list that was emptied and is loading its first page again.
     */
    public void reset() {
        mPreviousTotal = 0;
        mLoading = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            mIsScrollingToTop = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list that shrank (an item removed) keeps waiting from its new size.
        if (totalItemCount < mPreviousTotal) {
            mPreviousTotal = totalItemCount;
        }
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }
        // For example, with a threshold of 5 and 20 items, showing items 10..14 asks for more.
        if (!mLoading && firstVisibleItem + visibleItemCount + mVisibleThreshold >= totalItemCount) {
            mLoading = true;
            loadMore();
        }

        if (firstVisibleItem != mPreviousFirstVisibleItem) {
            if (!mIsScrollingToTop) {
                if (firstVisibleItem > mPreviousFirstVisibleItem) {
                    scrollDown();
                } else {
                    scrollUp();
                }
            }
            mPreviousFirstVisibleItem = firstVisibleItem;
        }
        if (firstVisibleItem == 0) {
            mIsScrollingToTop = false;
        }

        boolean showGoToTop = firstVisibleItem > 0;
        if (!mGoToTopReported || showGoToTop != mGoToTopShown) {
            mGoToTopReported = true;
            mGoToTopShown = showGoToTop;
            goToTopButton(showGoToTop);
        }
    }
}
