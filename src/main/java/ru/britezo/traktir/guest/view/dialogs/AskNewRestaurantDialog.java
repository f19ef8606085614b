package ru.britezo.traktir.guest.view.dialogs;

import android.support.v4.app.DialogFragment;

import ru.britezo.traktir.guest.database.entity.Restaurant;

/**
 * Holds the listener through which a host confirms a restaurant. Nothing shows this dialog yet,
 * so it has no content of its own.
 */
public class AskNewRestaurantDialog extends DialogFragment {

    public interface AskNewRestaurantDialogListener {
        void onConfirmRestaurant(Restaurant rest);
    }
}
