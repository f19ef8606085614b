package ru.britezo.traktir.guest.view.widgets;

import com.fortysevendeg.swipelistview.SwipeListViewListener;

/**
 * A SwipeListViewListener that changes nothing, for subclasses that override only what they need.
 */
public class BlankSwipeListViewListener implements SwipeListViewListener {

    @Override
    public int onChangeSwipeMode(int position) {
        // -1 keeps the list's default swipe mode
        return -1;
    }
}
