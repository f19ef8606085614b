/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview), which no registry
 * reachable here serves. Written from the app's callers (OrderListFragment, OrderItemsAdapter,
 * BlankSwipeListViewListener), not from the original library.
 */
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {
    /**
     * Asked when a swipe of the row at this position starts: 0 = the row does not swipe, -1 = the
     * list's default (it swipes).
     */
    int onChangeSwipeMode(int position);
}
