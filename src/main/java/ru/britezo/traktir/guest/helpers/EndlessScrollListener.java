package ru.britezo.traktir.guest.helpers;

import android.widget.AbsListView;

/**
 * Reports when a list is scrolled to its end, once per item count, so the next page can be
 * loaded. An empty list is never reported.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    private final ScrollEndListener listener;
    private int lastReportedCount = 0;

    public EndlessScrollListener(ScrollEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != lastReportedCount) {
            lastReportedCount = totalItemCount;
            listener.onScrollEndListener(totalItemCount);
        }
    }

    public interface ScrollEndListener {
        void onScrollEndListener(int totalItemsCount);
    }
}
