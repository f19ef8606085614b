package ru.britezo.traktir.guest.view.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.britezo.traktir.guest.database.DBHelper;

/**
 * Base for the app's dialog fragments: holds the database helper and finds the host, as
 * TraktirFragment does.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Set in onCreate, so it is ready by onStart.
     */
    protected DBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DBHelper.get(getActivity());
    }

    /**
     * A parent fragment takes priority over the activity. This returns null when the fragment is
     * detached.
     */
    protected Object getHostParent() {
        Object hostParent = null;
        if (getParentFragment() != null) {
            hostParent = getParentFragment();
        } else if (getActivity() != null) {
            hostParent = getActivity();
        }
        return hostParent;
    }
}
