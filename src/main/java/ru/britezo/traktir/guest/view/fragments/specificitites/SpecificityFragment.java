/*
 * Defines the contract for fragments that let a guest choose counts of specificities in one group,
 * weighted by gravity. The nested monitor interface lets the fragment read the available gravity
 * and saved counts, and report changes to its total.
 */
package ru.britezo.traktir.guest.view.fragments.specificitites;

import android.support.v4.app.Fragment;

import java.util.Map;

public abstract class SpecificityFragment extends Fragment {
    protected static final String ARG_GROUP_CODE = "group_code";
    protected static final String SAVED_ARG_GROUP_CODE = "gravity_available";

    public abstract int getGravity();
    public abstract void onGravityAvailableChange(int gravityAvailable);
    public abstract Map<String, Integer> getSpecificitiesCounts();

    public interface SpecificitiesGravityMonitor {
        int getGravityAvailable();
        int getSavedCount(String foCode);
        /**
         * oldGravity and newGravity are the fragment's totals before and after a single change to
         * the named specificity.
         */
        void onGravityChange(String changedSpecificityCode, int oldGravity, int newGravity);
    }
}
