/*
 * Creates, sets up and restores RestaurantsListFragment. Builder setters gather title, subtitle
 * and icon values in an argument Bundle that build() attaches to a new instance. onCreate
 * registers the instance with its own notifier, copies the present arguments into the inherited
 * fields and restores contentType. onViewCreated then fires the notifier, so onViewChanged binds
 * the restaurant list and the progress_bar view and calls init(). Only contentType goes into saved
 * state; the other fields are read from the arguments again on each onCreate.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

/**
 * Subclass that binds the views and handles arguments and saved state for
 * RestaurantsListFragment. Create it through builder() so the arguments are set.
 */
public final class RestaurantsListFragment_
    extends RestaurantsListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys shared by the builder setters and injectFragmentArguments_; a key changed on one side
     * alone leaves that field unset.
     */
    public final static String ICON_RES_ARG = "iconRes";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String TITLE_ARG = "title";
    public final static String TITLE_RES_ARG = "titleRes";
    /**
     * Root view; null before onCreateView and after onDestroyView, which findViewById checks.
     */
    private View contentView_;
    /**
     * Each instance has its own notifier, so only this fragment's view creation reaches its
     * listener.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only while init_ and super.onCreate run, so the
        // listener registration lands here. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Called before super.onCreate, so the base class's onCreate sees the injected arguments
        // and restored contentType.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Without a root view any lookup, and so any binding, yields null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // list_restaurants is inflated only when the base class returns null; a view from super is
        // kept.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_restaurants, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so lookups stop reaching the destroyed hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Runs after the arguments, so a saved contentType wins over the initializer's value.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebinds the fields and runs init() again each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Chain the setters on the returned builder, then call build().
     */
    public static RestaurantsListFragment_.FragmentBuilder_ builder() {
        return new RestaurantsListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listViewRestaurants = ((ListView) hasViews.findViewById(R.id.listview_restaurants));
        // restaurantsEmptyView is filled with the view whose id is progress_bar, not a separate
        // empty view.
        restaurantsEmptyView = hasViews.findViewById(R.id.progress_bar);
        // Runs last, because init() uses both bound views.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Only keys present in the arguments replace the field values.
            if (args_.containsKey(ICON_RES_ARG)) {
                // Example: builder().subTitleRes(r).build() stores r under "subTitleRes", so only
                // subTitleRes changes here and the other fields keep their values.
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The key is a literal that must match the one read in restoreSavedInstanceState_.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on first creation, so contentType keeps its initial value; after recreation a saved
        // value such as 1 is written back.
        if (savedInstanceState!= null) {
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RestaurantsListFragment_.FragmentBuilder_, RestaurantsListFragment>
    {


        @Override
        public RestaurantsListFragment build() {
            // Returned through the base type, but the instance is this subclass, so binding and
            // state handling still apply.
            RestaurantsListFragment_ fragment_ = new RestaurantsListFragment_();
            // Attached before the fragment is handed out, so onCreate finds the values.
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter stores one value under its key and returns this for chaining; setters not
         * called leave their keys absent.
         */
        public RestaurantsListFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public RestaurantsListFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public RestaurantsListFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public RestaurantsListFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public RestaurantsListFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

    }

}
