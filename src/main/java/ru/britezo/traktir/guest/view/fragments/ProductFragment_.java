/*
 * ProductFragment_ extends ProductFragment and carries out what its annotations declare. During
 * onCreate it registers itself with its own view-change notifier, copies the argument bundle into
 * fields, enables the options menu and restores contentType. onCreateView inflates
 * fragment_product, and onViewCreated fires the notifier: onViewChanged binds the view fields,
 * attaches click listeners and then calls init. Menu selections are sent to share or setReview,
 * and FragmentBuilder_ builds the argument bundle that is read back in onCreate.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

public final class ProductFragment_
    extends ProductFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Set in onCreateView and cleared in onDestroyView, so findViewById returns null outside that
     * span.
     */
    private View contentView_;
    /**
     * This fragment's own notifier; it is made current during onCreate so that the registration in
     * init_ attaches to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bundle keys shared by FragmentBuilder_ when writing arguments and injectFragmentArguments_
     * when reading them.
     */
    public final static String TITLE_RES_ARG = "titleRes";
    public final static String TITLE_ARG = "title";
    public final static String ICON_RES_ARG = "iconRes";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String RESTAURANT_ID_ARG = "restaurantId";
    public final static String PRODUCT_ID_ARG = "productId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier, runs init_ and super.onCreate, then puts the previous
        // notifier back so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Looks up a view in the inflated content view of the fragment, if any.
     */
    @Override
    public android.view.View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the superclass if it makes one, otherwise inflates fragment_product
        // without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_product, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that lookups after the view is destroyed return null.
        contentView_ = null;
        super.onDestroyView();
    }

    /**
     * Registers the listener, loads the arguments, turns on the options menu so
     * onCreateOptionsMenu is called, and restores the saved content type.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the view fields and runs init.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProductFragment_.FragmentBuilder_ builder() {
        return new ProductFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id and may be null, so listeners are attached only to views
        // that were found.
        buttonOrder = ((Button) hasViews.findViewById(R.id.to_order));
        textViewName = ((TextView) hasViews.findViewById(R.id.product_name));
        toggleFavorite = ((ImageView) hasViews.findViewById(R.id.toggle_favorite_product));
        imageViewProduct = ((ImageView) hasViews.findViewById(R.id.product_image));
        textViewDescription = ((TextView) hasViews.findViewById(R.id.product_description));
        filtersLayout = ((FlowLayout) hasViews.findViewById(R.id.filters_layout));
        textViewPrice = ((TextView) hasViews.findViewById(R.id.product_price));
        if (toggleFavorite!= null) {
            toggleFavorite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProductFragment_.this.onClick(view);
                }

            });
        }
        if (buttonOrder!= null) {
            buttonOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductFragment_.this.onClick(view);
                }

            });
        }
        if (imageViewProduct!= null) {
            imageViewProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductFragment_.this.onClick(view);
                }

            });
        }
        // init runs last because it reads the fields bound above.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments every field keeps its default, so both ids stay 0.
        if (args_!= null) {
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(RESTAURANT_ID_ARG)) {
                restaurantId = args_.getLong(RESTAURANT_ID_ARG);
            }
            if (args_.containsKey(PRODUCT_ID_ARG)) {
                productId = args_.getLong(PRODUCT_ID_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and review selections are handled here and return true; any other item goes to the
        // superclass.
        boolean handled = true;
        boolean returnSuper = false;
        switch (item.getItemId()) {
            case R.id.action_share:
                share();
                break;
            case R.id.action_review:
                setReview();
                break;
            default:
                handled = false;
                returnSuper = true;
                break;
        }
        if (handled) {
            return handled;
        } else {
            if (returnSuper) {
                return super.onOptionsItemSelected(item);
            } else {
                return handled;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Only contentType is saved; the ids are read from the arguments again on the next
        // onCreate.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    /**
     * Collects arguments in a bundle; for example builder().restaurantId(3).productId(7).build()
     * returns a ProductFragment_ whose onCreate sets those two ids.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<ProductFragment_.FragmentBuilder_, ProductFragment>
    {


        @Override
        public ProductFragment build() {
            ProductFragment_ fragment_ = new ProductFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ProductFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ restaurantId(long restaurantId) {
            args.putLong(RESTAURANT_ID_ARG, restaurantId);
            return this;
        }

        public ProductFragment_.FragmentBuilder_ productId(long productId) {
            args.putLong(PRODUCT_ID_ARG, productId);
            return this;
        }

    }

}
