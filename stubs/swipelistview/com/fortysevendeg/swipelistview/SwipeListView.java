/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview), which no registry
 * reachable here serves. Written from the app's callers (OrderListFragment, OrderItemsAdapter),
 * not from the original library.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows open by a swipe to the left: the row's front view (id "front") slides
 * aside over its back view (id "back") until only offsetLeft pixels of it are left. A swipe to
 * the right closes it again. Touches that do not become a swipe reach the list as usual (row
 * click, long press).
 */
public class SwipeListView extends ListView {
    private final int frontViewId;
    private final int touchSlop;

    private float offsetLeft;
    private SwipeListViewListener swipeListViewListener;

    // the gesture in progress
    private float downX, downY;
    private View downFrontView;
    private float downTranslation;
    private boolean canSwipe;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the stand-in is outside the app's package, so the row's ids are found by name
        frontViewId = getResources().getIdentifier("front", "id", getContext().getPackageName());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * How much of an open row's front view stays visible at the left, in pixels.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    /**
     * Opening a row by a long press is not part of this stand-in: rows open by swiping only, and
     * a long press stays the list's (the app passes false).
     */
    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    /**
     * Closes every open row on screen (rows off screen are closed when they are recycled).
     */
    public void closeOpenedItems() {
        for (int i = 0; i < getChildCount(); i++) {
            close(getChildAt(i));
        }
    }

    /**
     * Puts a row that the adapter reuses back closed.
     */
    public void recycle(View convertView, int position) {
        close(convertView);
    }

    private void close(View row) {
        View front = row.findViewById(frontViewId);
        if (front != null)
            front.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            onDown(ev);
        else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (swiping || startSwipe(ev)) {
                    float translation = downTranslation + ev.getX() - downX;
                    downFrontView.setTranslationX(Math.max(-openDistance(), Math.min(0, translation)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                canSwipe = false;
                if (swiping) {
                    swiping = false;
                    // a row dragged past half the way opens, otherwise it closes
                    boolean open = downFrontView.getTranslationX() < -openDistance() / 2;
                    downFrontView.setTranslationX(open ? -openDistance() : 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        canSwipe = false;
        downFrontView = null;

        int position = pointToPosition((int) downX, (int) downY);
        if (position == INVALID_POSITION)
            return;
        View row = getChildAt(position - getFirstVisiblePosition());
        downFrontView = row == null ? null : row.findViewById(frontViewId);
        canSwipe = downFrontView != null
                && (swipeListViewListener == null || swipeListViewListener.onChangeSwipeMode(position) != 0);
        if (canSwipe)
            downTranslation = downFrontView.getTranslationX();
    }

    /**
     * True once the gesture has become a swipe: it moved sideways past the touch slop before it
     * moved that far up or down, leftwards or on an open row. The list's own press and long press
     * are cancelled then.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (swiping)
            return true;
        if (!canSwipe)
            return false;
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop) {
            // a scroll
            canSwipe = false;
            return false;
        }
        if (Math.abs(dx) <= touchSlop || (dx > 0 && downTranslation == 0))
            return false;

        swiping = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private float openDistance() {
        return Math.max(0, downFrontView.getWidth() - offsetLeft);
    }
}
