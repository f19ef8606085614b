/*
 * Extends OrderListFragment with view lookup, argument injection, saved-state handling and
 * options-menu dispatch. onCreate installs its own OnViewChangedNotifier around init_. init_
 * registers this fragment, copies arguments into fields, requests an options menu and restores
 * contentType. After the view is created, onViewCreated fires that notifier, so onViewChanged
 * binds the list, button and empty view from contentView_ and then calls init(). The nested
 * builder writes the same argument keys that injectFragmentArguments_ reads back, so its fields
 * are set before super.onCreate runs.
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
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class OrderListFragment_
    extends OrderListFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by the builder setters and injectFragmentArguments_; renaming a key on
     * only one side leaves the field unset.
     */
    public final static String ICON_RES_ARG = "iconRes";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String TITLE_ARG = "title";
    public final static String TITLE_RES_ARG = "titleRes";
    /**
     * Root view returned from onCreateView; it is null before that call and after onDestroyView,
     * which is what findViewById checks.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap must wrap init_, because registerOnViewChangedListener adds the
        // listener to whichever notifier is current. Putting the previous one back afterwards
        // keeps later registrations made elsewhere off this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no view there is nothing to search, so lookups return null and onViewChanged then
        // binds null fields and skips the click listener.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to R.layout.fragment_order only when the superclass supplies no view;
            // attachToRoot is false because the container adds the returned view itself.
            contentView_ = inflater.inflate(R.layout.fragment_order, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so any lookup during teardown already sees no view.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        // On first creation the Bundle is null and contentType keeps its prior value; after
        // recreation the saved value replaces it.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static OrderListFragment_.FragmentBuilder_ builder() {
        return new OrderListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout's view type; an id absent from the layout yields a null
        // field rather than an error.
        listViewOrder = ((SwipeListView) hasViews.findViewById(R.id.listview_orders));
        buttonCompleteOrder = ((Button) hasViews.findViewById(R.id.complete_order));
        listViewEmptyView = ((TextView) hasViews.findViewById(R.id.empty_view));
        {
            View view = hasViews.findViewById(R.id.complete_order);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        OrderListFragment_.this.onClick(view);
                    }

                }
                );
            }
        }
        // init() runs last so it can use every field bound above.
        init();
    }

    private void injectFragmentArguments_() {
        // Only keys present in the arguments overwrite a field. For example, a Bundle holding just
        // "title" sets title and leaves iconRes, titleRes and both subtitle fields at their prior
        // values; a null Bundle changes nothing.
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the order menu first, then passes the same menu on to the superclass.
        inflater.inflate(R.menu.order, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known item ids report the event as handled; any other id goes to the superclass, whose
        // result is returned.
        boolean _handled_ = true;
        switch(item.getItemId()) {
            case R.id.action_review:
                setReview();
                break;
            case R.id.order_info:
                showDialogAboutOrder();
                break;
            case R.id.share_order:
                share();
                break;
            case R.id.action_cancel_order_items:
                cancelOrders();
                break;
            case R.id.action_menu:
                openMenu();
                break;
            default:
                _handled_ = super.onOptionsItemSelected(item);
        }
        return _handled_;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Saved under the key restoreSavedInstanceState_ reads, so the value survives recreation
        // of the fragment.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // Bundle.getInt yields 0 if the key is absent.
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OrderListFragment_.FragmentBuilder_, OrderListFragment>
    {


        @Override
        public OrderListFragment build() {
            // Instantiates this subclass so the injection and view binding above apply, while
            // callers see only the OrderListFragment type.
            OrderListFragment_ fragment_ = new OrderListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OrderListFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            // Each setter stores one argument and returns the builder so calls chain, e.g.
            // builder().title(t).iconRes(r).build().
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public OrderListFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public OrderListFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public OrderListFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public OrderListFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

    }

}
