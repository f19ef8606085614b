package ru.britezo.traktir.guest.view.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.adapters.filters.FilterStatus;

/**
 * Subclass that binds the views, wires the buttons and the keywords field, and handles arguments
 * and saved state for SearchDialogFragment. Create it through builder() so the arguments are set.
 */
public final class SearchDialogFragment_
    extends SearchDialogFragment
    implements HasViews, OnViewChangedListener
{

    public final static String FILTER_SETTINGS_ARG = "filterSettings";
    public final static String KEYWORDS_ARG = "keywords";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This dialog's notifier is current only while init_ and super.onCreate run, so the
        // listener registration lands here. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass supplies no view of its own.
            contentView_ = inflater.inflate(R.layout.fragment_search, container, false);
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
        // Runs after the arguments, so the keywords and filter choices saved on recreation win
        // over the ones the dialog was opened with.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebinds the fields and runs init() again each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SearchDialogFragment_.FragmentBuilder_ builder() {
        return new SearchDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        keywordsEditTExt = ((EditText) hasViews.findViewById(R.id.keywords_edittext));
        filtersListView = ((ListView) hasViews.findViewById(R.id.filters_listview));
        filtersTitleView = hasViews.findViewById(R.id.filters_title);
        {
            View view = hasViews.findViewById(R.id.button_ok);
            // A view missing from the layout is skipped and does not throw.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickOKButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.button_cancel);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        onClickCancelButton();
                    }

                }
                );
            }
        }
        {
            TextView view = ((TextView) hasViews.findViewById(R.id.keywords_edittext));
            if (view!= null) {
                view.setOnEditorActionListener(new TextView.OnEditorActionListener() {


                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        onEditorActionsOnKeywords(view, actionId, event);
                        // The annotated method returns void, so every action counts as handled.
                        return true;
                    }

                }
                );
            }
        }
        // Runs last, because init() writes the keywords into the bound field.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Only keys present in the arguments replace the field values, so an absent key keeps
            // the empty map or the empty string.
            if (args_.containsKey(FILTER_SETTINGS_ARG)) {
                filterSettings = ((HashMap<Long, FilterStatus> ) args_.getSerializable(FILTER_SETTINGS_ARG));
            }
            if (args_.containsKey(KEYWORDS_ARG)) {
                keywords = args_.getString(KEYWORDS_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Every key written here must match the one read in restoreSavedInstanceState_.
        bundle_.putSerializable("filterSettings", filterSettings);
        bundle_.putString("keywords", keywords);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            filterSettings = ((HashMap<Long, FilterStatus> ) savedInstanceState.getSerializable("filterSettings"));
            keywords = savedInstanceState.getString("keywords");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<SearchDialogFragment_.FragmentBuilder_, SearchDialogFragment>
    {


        @Override
        public SearchDialogFragment build() {
            // Builds the subclass so that view binding and argument injection run.
            SearchDialogFragment_ fragment_ = new SearchDialogFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public SearchDialogFragment_.FragmentBuilder_ filterSettings(HashMap<Long, FilterStatus> filterSettings) {
            args.putSerializable(FILTER_SETTINGS_ARG, filterSettings);
            return this;
        }

        public SearchDialogFragment_.FragmentBuilder_ keywords(String keywords) {
            args.putString(KEYWORDS_ARG, keywords);
            return this;
        }

    }

}
