package ru.britezo.traktir.guest.view.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.britezo.traktir.guest.R;

/**
 * Asks whether to order in the restaurant or for delivery. The host activity must implement
 * Callback; cancelling the dialog reports onCancelSelectMenu.
 */
public class MenuTypeDialog extends DialogFragment {

    private static final int ITEM_RESTAURANT = 0;
    private static final int ITEM_DELIVERY = 1;

    public static MenuTypeDialog newInstance() {
        return new MenuTypeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Items are indexed by ITEM_RESTAURANT and ITEM_DELIVERY.
        String[] items = {getString(R.string.menu_type_restaurant), getString(R.string.menu_type_delivery)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on an item dismisses the dialog without cancelling it.
                        ((Callback) getActivity()).onSelectMenuType(which == ITEM_DELIVERY);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((Callback) getActivity()).onCancelSelectMenu();
    }

    public interface Callback {
        void onSelectMenuType(boolean isDelivery);
        void onCancelSelectMenu();
    }
}
