/*
 * Subclass that performs the wiring ProductListFragment relies on. onCreate reads fragment
 * arguments, turns on the options menu and restores saved fields; onCreateView inflates the
 * layout; onViewCreated triggers onViewChanged, which binds the view fields, attaches the header
 * click and only then calls init. The options menu is inflated here and its search item is routed
 * to actionSearch. Instance-state fields are written and read under matching keys. The nested
 * builder stores arguments under the same key constants that injectFragmentArguments_ reads.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.helpers.ListScrollState;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

public final class ProductListFragment_
    extends ProductListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by the builder's setters and injectFragmentArguments_; changing one
     * changes both sides.
     */
    public final static String ICON_RES_ARG = "iconRes";

    public final static String ONLY_FAVORITES_ARG = "onlyFavorites";

    public final static String SUB_TITLE_ARG = "subTitle";

    public final static String SUB_TITLE_RES_ARG = "subTitleRes";

    public final static String TITLE_ARG = "title";

    public final static String TITLE_RES_ARG = "titleRes";

    /**
     * The inflated root, valid only between onCreateView and onDestroyView.
     */
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The process-wide notifier is swapped for this fragment's own during init_, so the
        // registration in init_ lands on onViewChangedNotifier_; the previous one is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null when no view exists, before onCreateView or after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return (contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here only when the superclass returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_product_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference makes findViewById return null until a new view is created.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before saved state is restored, so a restored onlyFavorites overrides
        // the argument; for example an argument of true with a saved false yields false.
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment, since it registered itself on this notifier during
        // onCreate.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are bound before init runs, because initListView uses listViewMenu and emptyView.
        searchLayout = hasViews.findViewById(R.id.search_title_layout);
        searchTitle = ((TextView) hasViews.findViewById(R.id.search_title));
        listViewMenu = ((GridView) hasViews.findViewById(R.id.listview_menu));
        emptyView = ((TextView) hasViews.findViewById(R.id.empty_view));
        filtersLayout = ((FlowLayout) hasViews.findViewById(R.id.filters_layout));
        {
            View view = hasViews.findViewById(R.id.search_title_layout);
            // The click listener is attached only when the layout contains the header view.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickSearch();
                    }

                }
                );
            }
        }
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Only keys present in the arguments overwrite fields; absent keys leave the current
        // values.
        if (args_ != null) {
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(ONLY_FAVORITES_ARG)) {
                onlyFavorites = args_.getBoolean(ONLY_FAVORITES_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the products menu, which contains the search action handled below.
        inflater.inflate(R.menu.products, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result_;
        switch (item.getItemId()) {
            case R.id.action_search:
                actionSearch();
                result_ = true;
                break;
            default:
                // Any other item goes to the superclass.
                result_ = super.onOptionsItemSelected(item);
                break;
        }
        return result_;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        // Each key written here is read back under the same name in restoreSavedInstanceState_.
        super.onSaveInstanceState(bundle_);
        bundle_.putInt("contentType", contentType);
        bundle_.putLong("productGroupId", productGroupId);
        bundle_.putSerializable("excludeFilters", excludeFilters);
        bundle_.putString("keywords", keywords);
        bundle_.putBoolean("inSearchMode", inSearchMode);
        bundle_.putSerializable("includeFilters", includeFilters);
        bundle_.putBoolean("onlyFavorites", onlyFavorites);
        bundle_.putSerializable("scrollStates", scrollStates);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Nothing is restored on a first creation, leaving the field initializers and the
        // arguments in effect.
        if (savedInstanceState != null) {
            contentType = savedInstanceState.getInt("contentType");
            productGroupId = savedInstanceState.getLong("productGroupId");
            excludeFilters = ((ArrayList<Long> ) savedInstanceState.getSerializable("excludeFilters"));
            keywords = savedInstanceState.getString("keywords");
            inSearchMode = savedInstanceState.getBoolean("inSearchMode");
            includeFilters = ((ArrayList<Long> ) savedInstanceState.getSerializable("includeFilters"));
            onlyFavorites = savedInstanceState.getBoolean("onlyFavorites");
            scrollStates = ((HashMap<Long, ListScrollState> ) savedInstanceState.getSerializable("scrollStates"));
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ProductListFragment>
    {


        @Override
        public ProductListFragment build() {
            // Always builds this wiring subclass, so onCreate and onViewChanged above run for it.
            ProductListFragment_ fragment_ = new ProductListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ onlyFavorites(boolean onlyFavorites) {
            args.putBoolean(ONLY_FAVORITES_ARG, onlyFavorites);
            return this;
        }

    }

}
