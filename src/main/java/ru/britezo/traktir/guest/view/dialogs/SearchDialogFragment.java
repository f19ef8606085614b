/*
 * A search form with a keyword field and a list of product filters, each in a FilterStatus state.
 * The choices are held in keywords and filterSettings, which AndroidAnnotations fills from the
 * fragment arguments and keeps across recreation. onStart builds or refreshes the list from
 * dbHelper's filters, seeding each item from filterSettings. onPause, OK and the keyboard search
 * action write the views back into those fields. OK then splits the settings into included and
 * excluded filter ids for the Callback, which onAttach takes from getHostParent and onDetach
 * clears.
 */
package ru.britezo.traktir.guest.view.dialogs;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.ProductFilter;
import ru.britezo.traktir.guest.view.adapters.filters.FilterItem;
import ru.britezo.traktir.guest.view.adapters.filters.FilterStatus;
import ru.britezo.traktir.guest.view.adapters.filters.FiltersAdapter;

@EFragment(R.layout.fragment_search)
public class SearchDialogFragment extends BaseDialogFragment {

    @ViewById(R.id.keywords_edittext) EditText keywordsEditTExt;
    @ViewById(R.id.filters_listview) ListView filtersListView;
    @ViewById(R.id.filters_title) View filtersTitleView;

    /**
     * Keyed by ProductFilter.trId. A filter with no entry is treated as NO_MATTER.
     */
    @FragmentArg @InstanceState HashMap<Long, FilterStatus> filterSettings = new HashMap<>();
    @FragmentArg @InstanceState String keywords = "";

    private Callback listener;

    @AfterViews
    void init() {
        // @AfterViews runs after the @ViewById fields are injected, so the edit text is non-null
        // here.
        keywordsEditTExt.setText(keywords);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start, so settings saved in onPause are reapplied and the filter list
        // reflects the database at that moment.
        updateAdapter();
        updateTitle();
    }

    private void updateAdapter() {
        // An existing adapter is refilled and notified in place rather than replaced.
        if(filtersListView.getAdapter() != null) {
            FiltersAdapter filtersAdapter = (FiltersAdapter) filtersListView.getAdapter();
            filtersAdapter.setItems(buildAdapterItems());
            filtersAdapter.notifyDataSetChanged();
        } else {
            filtersListView.setAdapter(buildFiltersAdapter());
        }
    }

    private ListAdapter buildFiltersAdapter() {
        return new FiltersAdapter(getActivity(), buildAdapterItems());
    }

    private List<FilterItem> buildAdapterItems() {
        List<FilterItem> items = new ArrayList<>();
        List<ProductFilter> filters = dbHelper.getProductFilters();
        int filtersCount = filters.size();
        for (int i = 0; i < filtersCount; i++) {
            ProductFilter pf = filters.get(i);
            FilterStatus status = filterSettings.get(pf.trId);
            // A filter seen for the first time starts with no preference.
            if(status==null) status = FilterStatus.NO_MATTER;
            items.add(new FilterItem(pf, status));
        }
        return items;
    }

    private void updateTitle() {
        // Read after updateAdapter, so the count reflects the items just built. INVISIBLE keeps
        // the title's space in the layout.
        if (filtersListView.getCount() > 0) {
            filtersTitleView.setVisibility(View.VISIBLE);
        } else {
            filtersTitleView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveDataFromView();
    }

    private void saveDataFromView() {
        keywords = keywordsEditTExt.getText().toString();
        // Cleared first so the map mirrors exactly the filters now listed, dropping ids that are
        // no longer shown. This relies on onStart having set the adapter.
        filterSettings.clear();
        List<FilterItem> items = ((FiltersAdapter) filtersListView.getAdapter()).getItems();
        int itemsCount = items.size();
        for (int i = 0; i < itemsCount; i++) {
            FilterItem item = items.get(i);
            filterSettings.put(item.getFilter().trId, item.getStatus());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so the later listener calls can rely on a host that implements
        // Callback.
        if (!(getHostParent() instanceof Callback))
            throw new ClassCastException("Host activity or parent fragment must implements " + Callback.class.getCanonicalName() + " interface");

        listener = (Callback) getHostParent();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks are only delivered while the fragment is attached.
        listener = null;
    }

    @Click(R.id.button_ok)
    void onClickOKButton() {
        // Reads the views first so the latest edits are included rather than the values saved at
        // the last pause.
        saveDataFromView();
        List<Long> includedFilters = new ArrayList<>();
        List<Long> excludedFilters = new ArrayList<>();
        // NO_MATTER entries land in neither list, and order follows HashMap iteration, not list
        // order. Example: {1: ENABLED, 2: DISABLED, 3: NO_MATTER} gives included [1] and excluded
        // [2].
        for(Map.Entry<Long, FilterStatus> entry : filterSettings.entrySet()) {
            FilterStatus status = entry.getValue();
            if(status!=null) {
                if(status==FilterStatus.ENABLED) {
                    includedFilters.add(entry.getKey());
                } else if(status==FilterStatus.DISABLED) {
                    excludedFilters.add(entry.getKey());
                }
            }
        }
        // The fragment does not dismiss itself; it passes itself so the host can close it.
        listener.onConfirmSearch(this, keywords, includedFilters, excludedFilters);
    }

    @Click(R.id.button_cancel)
    void onClickCancelButton() {
        listener.onCancelSearch(this);
    }

    @EditorAction(R.id.keywords_edittext)
    void onEditorActionsOnKeywords(TextView v, int actionId, KeyEvent event) {
        // soft keyboard actions arrive without a key event
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Only ACTION_DOWN is matched, so a hardware Enter press confirms once instead of on
            // both down and up.
            onClickOKButton();
        }
    }

    public interface Callback {
        void onConfirmSearch(SearchDialogFragment dialog, String keywords, List<Long> includedFilters, List<Long> excludedFilters);
        void onCancelSearch(SearchDialogFragment dialog);
    }


}
