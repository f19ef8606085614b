/*
 * Supplies the runtime wiring behind RestaurantFragment's annotations: it reads fragment
 * arguments, restores contentType, binds view fields, attaches the address click handler, routes
 * menu items and builds instances. In onCreate it installs its own notifier, registers itself,
 * injects arguments and restores state, all before calling super. After the view exists,
 * onViewCreated fires the notifier, which calls onViewChanged to look up each view by id and then
 * run init. Instances are created through builder(), which stores arguments in a Bundle under the
 * same key constants that injectFragmentArguments_ reads.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

public final class RestaurantFragment_
    extends RestaurantFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by the builder setters and injectFragmentArguments_; a key changed in
     * one place must change in the other.
     */
    public final static String ICON_RES_ARG = "iconRes";
    public final static String RESTAURANT_ID_ARG = "restaurantId";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String TITLE_ARG = "title";
    public final static String TITLE_RES_ARG = "titleRes";
    /**
     * Root view, held from onCreateView until onDestroyView; findViewById returns null outside
     * that window.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier the current one, so
        // registerOnViewChangedListener inside init_ registers on it; the previous notifier is put
        // back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments and the restored contentType are in place before TraktirFragment.onCreate
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default Fragment implementation returns null, in which case the fragment_restaurant
        // layout is inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_restaurant, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that lookups made after the view is gone return null.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so every lookup there can find its
        // target.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RestaurantFragment_.FragmentBuilder_ builder() {
        return new RestaurantFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing id leaves its field null; the click listener is attached only when the address
        // view exists. init runs last because updateContent uses all of these fields.
        restaurantName = ((TextView) hasViews.findViewById(R.id.title));
        cuisinesLayout = ((FlowLayout) hasViews.findViewById(R.id.layout_cuisines));
        imageViewRestaurant = ((ImageView) hasViews.findViewById(R.id.restaurant_image));
        addressTextView = ((TextView) hasViews.findViewById(R.id.address));
        textViewDescription = ((TextView) hasViews.findViewById(R.id.description));
        if (addressTextView!= null) {
            addressTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RestaurantFragment_.this.onClick(view);
                }
            });
        }
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Each field is set only when its key is present, so the defaults declared in
        // TraktirFragment remain otherwise.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(RESTAURANT_ID_ARG)) {
                restaurantId = args_.getLong(RESTAURANT_ID_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.restaurant, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_review goes to setReview and action_share to share, both reported as handled; any
        // other item is passed to super.
        boolean handled = true;
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.action_review) {
            setReview();
        } else {
            if (itemId_ == R.id.action_share) {
                share();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Saved under "contentType" and read back in restoreSavedInstanceState_ when the fragment
        // is recreated.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    /**
     * Chainable setters write into the builder's Bundle; for example
     * builder().restaurantId(5).build() gives a fragment whose restaurantId is 5 once onCreate has
     * run.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<RestaurantFragment_.FragmentBuilder_, RestaurantFragment>
    {


        @Override
        public RestaurantFragment build() {
            // Creates the wiring subclass, so argument injection and view binding run, although
            // the return type is the base class.
            RestaurantFragment_ fragment_ = new RestaurantFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public RestaurantFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public RestaurantFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public RestaurantFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public RestaurantFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public RestaurantFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public RestaurantFragment_.FragmentBuilder_ restaurantId(long restaurantId) {
            args.putLong(RESTAURANT_ID_ARG, restaurantId);
            return this;
        }

    }

}
