/*
 * Shows one group of specificities as checkable items, each with a gravity weight, under a shared
 * budget kept by the hosting activity as a SpecificitiesGravityMonitor. onCreate loads the group
 * and its items by the group code argument. onCreateView builds one item per specificity and
 * restores checks from saved state or from the monitor's saved counts. Each tap toggles an item if
 * the budget allows and reports the old and new group total to the monitor. The monitor can answer
 * through onGravityAvailableChange, which enables or disables every item again.
 */
package ru.britezo.traktir.guest.view.fragments.specificitites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Specificity;

public class SpecificityCheckFragment extends SpecificityFragment {

    private TextView specTitle;
    private List<Specificity> specificities;
    private List<CheckedTextView> checkedTextViews;
    /**
     * Taken from the activity in onCreate. View building and click handling both use it, so the
     * host activity must implement SpecificitiesGravityMonitor.
     */
    private SpecificitiesGravityMonitor gravityMontior;
    private DBHelper dbHelper;
    private Specificity specGroup;

    /**
     * Sum of the gravity of the checked items in this group.
     */
    private int totalGravity = 0;
    private String SAVED_INSTANCE_STATE_CHECKED_SPECIFICITIES_ARRAY = "checked_specifities_array";


    /**
     * The group code stored here is read back in initData during onCreate.
     */
    public static SpecificityCheckFragment newInstance(String groupCode) {

        SpecificityCheckFragment fragment = new SpecificityCheckFragment();
        Bundle args = new Bundle();
        args.putString("group_code", groupCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGravity() {
        return totalGravity;
    }

    @Override
    public void onGravityAvailableChange(int gravityAvailable) {
        verifyCheckViews(gravityAvailable);
    }

    @Override
    public Map<String, Integer> getSpecificitiesCounts() {
        Map<String, Integer> specifitiesCount = new HashMap<String, Integer>();
        // Each checked item counts as 1; items that share a code collapse into one entry.
        for(CheckedTextView checkView:checkedTextViews) {
            if(checkView.isChecked()) {
                final Specificity specificity = (Specificity)checkView.getTag();
                specifitiesCount.put(specificity.foCode, 1);
            }
        }
        return specifitiesCount;
    }

    private void verifyCheckViews(int gravityAvailable) {
        for(CheckedTextView checkView:checkedTextViews) {
            verifyCheckView(checkView, gravityAvailable);
        }
    }

    private void verifyCheckView(CheckedTextView checkView, int gravityAvailable) {
        Specificity specificity = (Specificity) checkView.getTag();
        // A checked item stays enabled. An unchecked item is disabled when its gravity exceeds the
        // available budget, or when the group allows one choice and already has gravity. Example:
        // with 5 available and a total of 2, an unchecked item of gravity 1 is disabled in a
        // one-in-group group and enabled otherwise. With 0 available it is disabled either way.
        if(!checkView.isChecked() && (specGroup.oneInGroup || gravityAvailable < specificity.gravity)
                && (getGravity() != 0 || gravityAvailable < specificity.gravity)) {
            checkView.setEnabled(false);
        }
        else {
            checkView.setEnabled(true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_spec, container, false);
        specTitle = (TextView) contentView.findViewById(R.id.title);
        // specGroup is already loaded here because onCreate runs before onCreateView.
        specTitle.setText(specGroup.name);
        ViewGroup rootGroupView = (ViewGroup) contentView.findViewById(R.id.layout_specificities);
        ArrayList<String> savedCheckedSpecifities = null;

        // Saved state from this fragment's own recreation is preferred over the monitor's saved
        // counts.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_STATE_CHECKED_SPECIFICITIES_ARRAY)) {
            savedCheckedSpecifities = savedInstanceState.getStringArrayList(SAVED_INSTANCE_STATE_CHECKED_SPECIFICITIES_ARRAY);
        }

        checkedTextViews = new ArrayList<CheckedTextView>(specificities.size());
        int gravityAvailable = gravityMontior.getGravityAvailable();
        // The total is summed afresh from the items this view restores.
        totalGravity = 0;

        for(Specificity specificity : specificities) {
            final View    specItem = LayoutInflater.from(getActivity()).inflate(R.layout.spec_item_checkbox, null, false);
            final CheckedTextView checkedTextView = (CheckedTextView) specItem.findViewById(R.id.specificity_to_check);
            checkedTextView.setTag(specificity);
            checkedTextView.setText(specificity.name);
            checkedTextView.setOnClickListener(onClickSpecificityListener);
            // Example: items of gravity 1 and 3 that are both restored as checked give a total of
            // 4. Restored checks are not tested against the budget.
            if(savedCheckedSpecifities != null ? savedCheckedSpecifities.contains(specificity.foCode)
                    : gravityMontior.getSavedCount(specificity.foCode) > 0)  {
                checkedTextView.setChecked(true);
                totalGravity += specificity.gravity;
            }
            // Each item is enabled or disabled against the budget read once before the loop.
            verifyCheckView(checkedTextView, gravityAvailable);
            checkedTextViews.add(checkedTextView);
            rootGroupView.addView(specItem);
        }

        return contentView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() instanceof SpecificitiesGravityMonitor) {
            gravityMontior =  (SpecificitiesGravityMonitor) getActivity();
        }
        dbHelper = DBHelper.get(getActivity());
        initData();

    }

    private void initData() {
        specGroup = dbHelper.getSpecificityGroup(getArguments().getString("group_code"), AppManager.getRestId(), null);
        specificities = dbHelper.getSpecificitiesByGroup(specGroup.foCode, AppManager.getRestId(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final ArrayList<String> checkedSpecifities = new ArrayList<String>();
        // Only codes are saved; onCreateView matches them back to items by foCode.
        for(CheckedTextView checkView: checkedTextViews) {
            if(checkView.isChecked()) {
                final Specificity specificity = (Specificity) checkView.getTag();
                checkedSpecifities.add(specificity.foCode);
            }
        }
        outState.putStringArrayList(SAVED_INSTANCE_STATE_CHECKED_SPECIFICITIES_ARRAY, checkedSpecifities);
    }

    private View.OnClickListener onClickSpecificityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int oldGravity = totalGravity;
            final CheckedTextView checkedTextView = (CheckedTextView)v;

            if(checkedTextView.isChecked()) {
                // Unchecking always succeeds and frees the item's gravity.
                checkedTextView.setChecked(false);
                totalGravity = totalGravity - ((Specificity) checkedTextView.getTag()).gravity;
            }
            else {
                // Checking succeeds only if the monitor's available budget covers the item. With 2
                // available, an item of gravity 3 stays unchecked and the total is unchanged.
                checkedTextView.setChecked(gravityMontior.getGravityAvailable() >= ((Specificity) checkedTextView.getTag()).gravity);
                if (checkedTextView.isChecked())
                    totalGravity = totalGravity + ((Specificity) checkedTextView.getTag()).gravity;
            }

            // Reported even when nothing changed, in which case the old and new totals are equal.
            gravityMontior.onGravityChange(specGroup.foCode, oldGravity, totalGravity);

        }
    };

}
