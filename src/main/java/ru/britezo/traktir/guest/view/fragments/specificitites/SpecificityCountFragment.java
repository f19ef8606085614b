/*
 * Shows one group of specificities loaded from the database as rows, each with decrement and
 * increment buttons and a count, and keeps a running total of count times gravity. onCreate loads
 * the group and fills an insertion-ordered map whose holders stay null until onCreateView builds
 * the rows. onCreateView takes each row's starting count from saved state, or from the hosting
 * activity's monitor. Button clicks change a row's count and the total, then report old and new
 * totals to the monitor. The monitor in turn calls onGravityAvailableChange, which enables or
 * disables every increment button.
 */
package ru.britezo.traktir.guest.view.fragments.specificitites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Specificity;

public class SpecificityCountFragment extends SpecificityFragment {
    /**
     * These two keys hold parallel lists: the code at index i in the first list goes with the
     * count at index i in the second.
     */
    private static final String SAVED_INSTANCE_STATE_SPECIFICITIES_CODES = "specificities_codes";
    private static final String SAVED_INSTANCE_STATE_SPECIFICITIES_COUNTS = "specificities_counts";
    private TextView specTitle;
    private DBHelper dbHelper;
    private Specificity specGroup;
    /**
     * Iteration follows database order because the map is a LinkedHashMap; every value is null
     * between initData and onCreateView.
     */
    private Map<Specificity, SpecificityCountFragment.ViewHolder> specificitiesMap;
    private SpecificitiesGravityMonitor gravityMonitor;
    /**
     * Sum of count times gravity over all rows, kept current by onCreateView and
     * addSpecifityCount.
     */
    private int totalGravity = 0;

    /**
     * The group code goes into the arguments, and initData reads it back during onCreate.
     */
    public static SpecificityCountFragment newInstance(String groupCode) {
        SpecificityCountFragment fragment = new SpecificityCountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_CODE, groupCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getGravity() {
        // For example, 2 units of gravity 3 plus 1 unit of gravity 5 give a total of 11.
        return totalGravity;
    }

    @Override
    public void onGravityAvailableChange(int gravityAvailable) {
        // Re-checks each row's increment button against the new available amount; decrement
        // buttons depend only on their own counts.
        verifyViewHolders(gravityAvailable);
    }


    @Override
    public Map<String, Integer> getSpecificitiesCounts() {
        // Only rows with a positive count are included, keyed by foCode, so an untouched group
        // yields an empty map.
        Map<String, Integer> specifitiesCount = new HashMap<>();
        for (Map.Entry<Specificity, SpecificityCountFragment.ViewHolder> entry : specificitiesMap.entrySet()) {
            if (entry.getValue().count > 0) {
                specifitiesCount.put(entry.getKey().foCode, entry.getValue().count);
            }
        }
        return specifitiesCount;
    }

    private void verifyViewHolder(SpecificityCountFragment.ViewHolder viewHolder, Specificity specificity, int gravityAvailable) {
        // One more unit must fit in what is available: with 4 available, a gravity-5 row's
        // increment button is disabled, while a gravity-4 row's stays enabled.
        viewHolder.setEnabled(gravityAvailable >= specificity.gravity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_spec, container, false);
        specTitle = (TextView) contentView.findViewById(R.id.title);
        specTitle.setText(specGroup.name);
        ViewGroup rootGroupView = (ViewGroup) contentView.findViewById(R.id.layout_specificities);

        // These stay null on a first creation, which sends the count lookup below to the monitor
        // instead.
        ArrayList<String> specifitiesCodes = null;
        ArrayList<Integer> specifitiesCount = null;
        if (savedInstanceState != null) {
            specifitiesCodes = savedInstanceState.getStringArrayList(SAVED_INSTANCE_STATE_SPECIFICITIES_CODES);
            specifitiesCount = savedInstanceState.getIntegerArrayList(SAVED_INSTANCE_STATE_SPECIFICITIES_COUNTS);
        }

        // The total is summed afresh from the rows this view restores.
        totalGravity = 0;
        for (Map.Entry<Specificity, SpecificityCountFragment.ViewHolder> entry : specificitiesMap.entrySet()) {
            Specificity specificity = entry.getKey();

            // Each row is inflated separately and appended to the specificities container once it
            // is set up.
            View specView = LayoutInflater.from(getActivity()).inflate(R.layout.spec_item_count, null, false);
            ((TextView) specView.findViewById(R.id.title)).setText(specificity.name);
            View buttonDec = specView.findViewById(R.id.button_dec);
            buttonDec.setOnClickListener(onClickButtonDecListener);
            // Both buttons share one listener each, so the tag is how a click finds its
            // specificity.
            buttonDec.setTag(specificity);
            View buttonInc = specView.findViewById(R.id.button_inc);
            buttonInc.setOnClickListener(onClickButtonIncListener);
            buttonInc.setTag(specificity);

            SpecificityCountFragment.ViewHolder viewHolder = new SpecificityCountFragment.ViewHolder(buttonDec, (TextView) specView.findViewById(R.id.count), buttonInc);
            // Replaces the map entry's holder, so holders from an earlier view are dropped and
            // later clicks update this view's widgets.
            entry.setValue(viewHolder);
            int count = 0;
            // With saved state, a code missing from the saved list means zero. For example, codes
            // [A, C] and counts [2, 1] restore C to 1 and leave B at 0.
            if (specifitiesCodes != null) {
                int specIndex = specifitiesCodes.indexOf(specificity.foCode);
                if (specIndex >= 0) {
                    count = specifitiesCount.get(specIndex);
                }
            } else {
                count = gravityMonitor.getSavedCount(specificity.foCode);
            }
            // Zero counts skip setCount, because the constructor already shows 0 and disables
            // decrement.
            if (count > 0) {
                viewHolder.setCount(count);
                totalGravity += viewHolder.getCount() * specificity.gravity;
            }
            // Reads the monitor's current available amount, so restored rows start with the right
            // increment state.
            verifyViewHolder(viewHolder, specificity, gravityMonitor.getGravityAvailable());
            rootGroupView.addView(specView);
        }
        return contentView;
    }

    View.OnClickListener onClickButtonDecListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addSpecifityCount((Specificity) view.getTag(), -1);
        }
    };

    View.OnClickListener onClickButtonIncListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addSpecifityCount((Specificity) view.getTag(), 1);
        }
    };

    /**
     * Swaps the row's old contribution for its new one. For example, with gravity 3, count 2 and
     * total 10: 10 − 6 = 4, the count becomes 3, and 4 + 9 = 13, so the monitor gets (code, 10,
     * 13). A decrement at 0 is clamped by setCount, which leaves the total unchanged.
     */
    private void addSpecifityCount(Specificity specificity, int toAdd) {
        int oldGravity = totalGravity;
        ViewHolder viewHolder = specificitiesMap.get(specificity);
        totalGravity -= viewHolder.getCount() * specificity.gravity;
        viewHolder.setCount(viewHolder.getCount() + toAdd);
        totalGravity += viewHolder.getCount() * specificity.gravity;
        gravityMonitor.onGravityChange(specificity.foCode, oldGravity, totalGravity);
    }

    private void verifyViewHolders(int gravityAvailable) {
        for (Map.Entry<Specificity, SpecificityCountFragment.ViewHolder> entry : specificitiesMap.entrySet()) {
            verifyViewHolder(entry.getValue(), entry.getKey(), gravityAvailable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The monitor is set only when the hosting activity implements the interface.
        if (getActivity() instanceof SpecificitiesGravityMonitor) {
            gravityMonitor = (SpecificitiesGravityMonitor) getActivity();
        }
        dbHelper = DBHelper.get(getActivity());
        initData();
    }

    private void initData() {
        // The group is found by the argument code and the restaurant id from AppManager, and its
        // foCode then selects the group's specificities.
        specGroup = dbHelper.getSpecificityGroup(getArguments().getString(ARG_GROUP_CODE), AppManager.getRestId(), null);
        specificitiesMap = new LinkedHashMap<>();
        List<Specificity> specificities = dbHelper.getSpecificitiesByGroup(specGroup.foCode, AppManager.getRestId(), null);
        for (Specificity specificity : specificities) {
            // Null holders act as placeholders until onCreateView creates the rows.
            specificitiesMap.put(specificity, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each code and count are appended together, so the indexes line up as the restore step in
        // onCreateView expects.
        super.onSaveInstanceState(outState);
        ArrayList<String> specifitiesCodes = new ArrayList<>();
        ArrayList<Integer> specificitiesCount = new ArrayList<>();
        for (Map.Entry<Specificity, ViewHolder> entry : specificitiesMap.entrySet()) {
            int count = entry.getValue().getCount();
            if (count > 0) {
                specifitiesCodes.add(entry.getKey().foCode);
                specificitiesCount.add(count);
            }
        }
        outState.putStringArrayList(SAVED_INSTANCE_STATE_SPECIFICITIES_CODES, specifitiesCodes);
        outState.putIntegerArrayList(SAVED_INSTANCE_STATE_SPECIFICITIES_COUNTS, specificitiesCount);
    }

    /**
     * Holds one row's widgets and count. The count is never below zero, decrement is enabled only
     * while the count is positive, and increment follows the availability flag.
     */
    private class ViewHolder {
        public View buttonDec;
        public TextView textViewCount;
        public View buttonInc;
        private int count = 0;
        private boolean isEnabled = true;

        private ViewHolder(View buttonDec, TextView textViewCount, View buttonInc) {
            this.buttonDec = buttonDec;
            this.textViewCount = textViewCount;
            this.buttonInc = buttonInc;
            // Puts "0" in the text view and disables decrement as soon as the row is created.
            setCount(count);
        }

        public void setCount(int newCount) {
            count = newCount;
            if (count < 0) count = 0;
            updateTextView();
            updateButtonDec();
        }

        private void updateButtonDec() {
            buttonDec.setEnabled(count > 0);
        }

        private void updateTextView() {
            textViewCount.setText("" + count);
        }

        public int getCount() {
            return count;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
            updateAvailability();
        }

        private void updateAvailability() {
            buttonInc.setEnabled(isEnabled);
        }
    }
}
