/*
 * Stand-in for com.devsmart.android.ui.HorizontalListView (the devsmart horizontal list widget),
 * written for this project (the widget is not served here). A small horizontal list: the adapter's
 * views side by side from the left, only those in sight attached (the others recycled), dragged
 * sideways by touch, and a tap on an item calls performItemClick.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private final int touchSlop;
    private final SparseIntArray itemWidths = new SparseIntArray();
    private final List<List<View>> scrap = new ArrayList<>();
    private ListAdapter adapter;
    private int scrollOffset;
    private int firstPosition;
    private float downX;
    private float lastX;
    private boolean dragging;
    private boolean dataChanged;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            scrollOffset = 0;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        dataChanged = true;
        resetRecycling();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // No selection in this list.
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY || adapter == null || adapter.isEmpty()) {
            return;
        }
        // Not given a height: as tall as the first item.
        View first = obtainView(0);
        first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        recycle(0, first);
        int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (dataChanged) {
            // Item sizes and view types may all have changed: start afresh.
            dataChanged = false;
            removeAllViewsInLayout();
            resetRecycling();
        }
        recycleChildren();
        if (adapter == null || adapter.isEmpty()) {
            firstPosition = 0;
            return;
        }
        int gap = fill();
        if (gap > 0 && scrollOffset > 0) {
            // Scrolled past the last item: pull the list back and lay it out again.
            recycleChildren();
            scrollOffset = Math.max(0, scrollOffset - gap);
            fill();
        }
        invalidate();
    }

    private void resetRecycling() {
        itemWidths.clear();
        scrap.clear();
        for (int i = 0; adapter != null && i < adapter.getViewTypeCount(); i++) {
            scrap.add(new ArrayList<View>());
        }
    }

    private void recycleChildren() {
        for (int i = 0; adapter != null && i < getChildCount(); i++) {
            recycle(firstPosition + i, getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /**
     * Attaches the items in sight, left to right from the scroll offset.
     *
     * @return the empty room right of the last item, or 0 when the items reach the right edge
     */
    private int fill() {
        int count = adapter.getCount();
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int x = start - scrollOffset;
        firstPosition = -1;
        int position = 0;
        for (; position < count && x < end; position++) {
            int width = itemWidths.get(position, -1);
            boolean visible = width < 0 || x + width > start;
            if (!visible) {
                x += width;
                continue;
            }
            View child = obtainView(position);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            int widthSpec = params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight), MeasureSpec.EXACTLY));
            width = child.getMeasuredWidth();
            itemWidths.put(position, width);
            if (x + width > start) {
                if (firstPosition < 0) {
                    firstPosition = position;
                }
                addViewInLayout(child, -1, params, true);
                child.layout(x, getPaddingTop(), x + width, getPaddingTop() + child.getMeasuredHeight());
            } else {
                recycle(position, child);
            }
            x += width;
        }
        if (firstPosition < 0) {
            firstPosition = position;
        }
        return position == count && x < end ? end - x : 0;
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < scrap.size() && !scrap.get(type).isEmpty()) {
            convertView = scrap.get(type).remove(scrap.get(type).size() - 1);
        }
        return adapter.getView(position, convertView, this);
    }

    private void recycle(int position, View view) {
        if (position >= adapter.getCount()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type >= 0 && type < scrap.size()) {
            scrap.get(type).add(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes the gesture from the items once it moves sideways past the touch slop.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = downX;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollOffset = Math.max(0, scrollOffset + Math.round(lastX - event.getX()));
                    lastX = event.getX();
                    requestLayout();
                }
                return true;
            // A lift ends the drag where the finger stopped. There is no fling here, unlike the
            // devsmart widget, which keeps scrolling with a Scroller after a fast swipe.
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    clickItemAt(event.getX(), event.getY());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void clickItemAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = firstPosition + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
