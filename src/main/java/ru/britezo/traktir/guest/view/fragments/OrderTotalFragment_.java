/*
 * Extends OrderTotalFragment with view lookup, argument injection and saved-state handling.
 * onCreate installs its own OnViewChangedNotifier around init_, which registers this fragment,
 * copies arguments into fields and restores contentType. onViewCreated later fires that notifier,
 * so onViewChanged binds the total views from contentView_ and hooks the root click to
 * onClickRootView. The nested builder writes the argument keys that injectFragmentArguments_ reads
 * back.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class OrderTotalFragment_
    extends OrderTotalFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys matched between the builder setters and injectFragmentArguments_.
     */
    public final static String ICON_RES_ARG = "iconRes";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String TITLE_ARG = "title";
    public final static String TITLE_RES_ARG = "titleRes";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier around init_ makes registerOnViewChangedListener attach to this
        // fragment's notifier. Putting the previous one back keeps other registrations off it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null outside the span from onCreateView to onDestroyView, so onViewChanged then
        // binds null views and leaves the root without a listener.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated from R.layout.order_info only when the superclass returns no view;
            // attachToRoot stays false because the container adds the view itself.
            contentView_ = inflater.inflate(R.layout.order_info, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so no lookup reaches a destroyed view hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // A null Bundle on first creation keeps the constructor's contentType of 1; a saved Bundle
        // overwrites it.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrderTotalFragment_.FragmentBuilder_ builder() {
        return new OrderTotalFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These views must be bound before the superclass's onStart calculation uses them, which
        // holds because onViewCreated runs before onStart.
        textViewTotalSum = ((TextView) hasViews.findViewById(R.id.total_sum));
        rootView = hasViews.findViewById(R.id.root);
        textViewTotalCount = ((TextView) hasViews.findViewById(R.id.total_count));
        if (rootView!= null) {
            rootView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Root clicks go to onClickRootView, which forwards them to a Callback host.
                    OrderTotalFragment_.this.onClickRootView();
                }

            }
            );
        }
    }

    private void injectFragmentArguments_() {
        // Only keys present overwrite fields, e.g. a Bundle with just "titleRes" sets titleRes
        // alone; a null Bundle changes nothing.
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under the key restoreSavedInstanceState_ reads on recreation.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // Bundle.getInt returns 0 when the key is missing.
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OrderTotalFragment_.FragmentBuilder_, OrderTotalFragment>
    {


        @Override
        public OrderTotalFragment build() {
            // Creates this subclass so injection and binding apply, returned as
            // OrderTotalFragment.
            OrderTotalFragment_ fragment_ = new OrderTotalFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OrderTotalFragment_.FragmentBuilder_ titleRes(int titleRes) {
            // Each setter puts one argument and returns the builder for chaining, e.g.
            // builder().title(t).build().
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public OrderTotalFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public OrderTotalFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public OrderTotalFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public OrderTotalFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

    }

}
