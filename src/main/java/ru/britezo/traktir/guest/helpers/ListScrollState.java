/*
 * Captures and restores an AbsListView scroll position as two ints: the first visible position and
 * the first child's top offset. getScrollState reads them from a live list, saveState puts the
 * result in a Bundle as Serializable, and restoreState reads it back and applies it through
 * setScrollState.
 */
package ru.britezo.traktir.guest.helpers;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.Serializable;

public class ListScrollState implements Serializable, Parcelable {
    /**
     * Key shared by the saveState and restoreState overloads that take no name, so those two pair
     * up.
     */
    private static final String STATE_LIST_VIEW_SCROLL = "state_list_view_scroll_default";
    protected int firstVisiblePosition = 0;
    protected int selectionFromTop = 0;

    public ListScrollState() {
    }

    /**
     * Reads the ints in the order writeToParcel writes them; swapping either side would exchange
     * position and offset.
     */
    public ListScrollState(Parcel parcel) {
        firstVisiblePosition = parcel.readInt();
        selectionFromTop = parcel.readInt();
    }

    /**
     * A null list yields zeros; the offset is the first child's top, e.g. -12 when 12 pixels of it
     * are scrolled above the list.
     */
    public static ListScrollState getScrollState(AbsListView listView) {
        ListScrollState lss = new ListScrollState();
        if (listView != null) {
            lss.setFirstVisiblePosition(listView.getFirstVisiblePosition());
            View topView = listView.getChildAt(0);
            lss.setSelectionFromTop((topView != null) ? topView.getTop() : 0);
        }
        return lss;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(firstVisiblePosition);
        parcel.writeInt(selectionFromTop);
    }

    public static final Creator<ListScrollState> CREATOR = new Creator<ListScrollState>() {
        @Override
        public ListScrollState createFromParcel(Parcel source) {
            return new ListScrollState(source);
        }

        @Override
        public ListScrollState[] newArray(int size) {
            return new ListScrollState[size];
        }
    };

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(int firstVisiblePosition) {
        this.firstVisiblePosition = firstVisiblePosition;
    }

    public int getSelectionFromTop() {
        return selectionFromTop;
    }

    public void setSelectionFromTop(int selectionFromTop) {
        this.selectionFromTop = selectionFromTop;
    }

    /**
     * A ListView gets position and offset applied together; any other AbsListView only gets the
     * position, deferred via post.
     */
    public void setScrollState(AbsListView listView) {
        if (listView instanceof ListView) {
            ((ListView) listView).setSelectionFromTop(getFirstVisiblePosition(), getSelectionFromTop());
        } else {
            setSelection(listView);
        }
    }

    private void setSelection(final AbsListView listView) {
        // Posting runs the call later on the UI thread instead of immediately.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(getFirstVisiblePosition());
            }
        });
    }

    public static void restoreState(Bundle savedState, AbsListView listView) {
        if (savedState != null && savedState.containsKey(STATE_LIST_VIEW_SCROLL)) {
            // Does nothing when the bundle is null or lacks the key; the cast expects a value
            // stored by saveState.
            ListScrollState lss = (ListScrollState) savedState.getSerializable(STATE_LIST_VIEW_SCROLL);
            lss.setScrollState(listView);
        }
    }

    public static void restoreState(Bundle savedState, AbsListView listView, String stateName) {
        if (savedState != null && savedState.containsKey(stateName)) {
            ListScrollState lss = (ListScrollState) savedState.getSerializable(stateName);
            lss.setScrollState(listView);
        }
    }

    public static void saveState(Bundle outState, AbsListView listView) {
        outState.putSerializable(STATE_LIST_VIEW_SCROLL, ListScrollState.getScrollState(listView));
    }

    public static void saveState(Bundle outState, AbsListView listView, String stateName) {
        outState.putSerializable(stateName, ListScrollState.getScrollState(listView));
    }
}
