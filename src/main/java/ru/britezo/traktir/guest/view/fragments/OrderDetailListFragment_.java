/*
 * Subclass that ties OrderDetailListFragment to its layout, views and arguments, and is built
 * through FragmentBuilder_. onCreate registers this fragment as the view listener and copies the
 * arguments and saved state into fields. onCreateView inflates list_orders_history when the parent
 * returns no view. onViewCreated then fires onViewChanged, which finds the list and empty views
 * and calls init, so init runs with bound views and the injected orderId.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class OrderDetailListFragment_
        extends OrderDetailListFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Argument keys shared by the builder, which writes them, and injectFragmentArguments_, which
     * reads them.
     */
    public static final String ICON_RES_ARG = "iconRes";
    public static final String ORDER_ID_ARG = "orderId";
    public static final String SUB_TITLE_RES_ARG = "subTitleRes";
    public static final String TITLE_ARG = "title";
    public static final String SUB_TITLE_ARG = "subTitle";
    public static final String TITLE_RES_ARG = "titleRes";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Putting this fragment's notifier in place makes the registration inside init_ land on
        // it; the previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, since contentView_ is cleared
        // there.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent class wins, and the layout is inflated only when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_orders_history, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView, which still reaches the list through the field bound
        // in onViewChanged.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrderDetailListFragment_.FragmentBuilder_ builder() {
        return new OrderDetailListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before init is called, because init uses both of them at once.
        emptyView = ((TextView) hasViews.findViewById(R.id.empty_view));
        listViewOrder = ((ListView) hasViews.findViewById(R.id.listview_orders));
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Only keys that are present get copied, so a missing orderId leaves the default 0 and
        // absent titles keep their current values.
        if (args != null) {
            if (args.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args.getInt(SUB_TITLE_RES_ARG);
            }
            if (args.containsKey(TITLE_ARG)) {
                title = args.getString(TITLE_ARG);
            }
            if (args.containsKey(SUB_TITLE_ARG)) {
                subTitle = args.getString(SUB_TITLE_ARG);
            }
            if (args.containsKey(TITLE_RES_ARG)) {
                titleRes = args.getInt(TITLE_RES_ARG);
            }
            if (args.containsKey(ICON_RES_ARG)) {
                iconRes = args.getInt(ICON_RES_ARG);
            }
            if (args.containsKey(ORDER_ID_ARG)) {
                orderId = args.getLong(ORDER_ID_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only contentType is kept across recreation; restoreSavedInstanceState_ reads it back and
        // overrides the value the constructor set.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<OrderDetailListFragment_.FragmentBuilder_, OrderDetailListFragment> {

        @Override
        public OrderDetailListFragment build() {
            // Builds this subclass rather than the parent, so the view wiring and argument
            // injection above take effect.
            OrderDetailListFragment_ fragment_ = new OrderDetailListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OrderDetailListFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public OrderDetailListFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public OrderDetailListFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public OrderDetailListFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public OrderDetailListFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public OrderDetailListFragment_.FragmentBuilder_ orderId(long orderId) {
            args.putLong(ORDER_ID_ARG, orderId);
            return this;
        }
    }
}
