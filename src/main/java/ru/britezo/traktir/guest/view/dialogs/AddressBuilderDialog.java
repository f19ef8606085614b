/*
 * Collects an address from five text fields and hands one comma-joined string to whichever host
 * implements Callback. onCreateView inflates the layout, wires the send button, binds the fields
 * and chains keyboard focus, and onStart sizes the window to the screen width minus side padding
 * on both edges. On send, getAddress checks the three required fields and marks an empty one with
 * an error, returning null so the dialog stays open. Otherwise the activity, or failing that the
 * parent fragment, receives the string and the dialog closes.
 */
package ru.britezo.traktir.guest.view.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.helpers.Utils;

public class AddressBuilderDialog extends DialogFragment {

    private EditText city;
    private EditText street;
    private EditText building;
    private EditText porch;
    private EditText room;

    public static AddressBuilderDialog newInstance() {
        return new AddressBuilderDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_builder_layout, null, false);

        // buttonClickListener is set by a field initializer when the fragment is constructed, so
        // it is already non-null here even though it is declared further down.
        view.findViewById(R.id.send).setOnClickListener(buttonClickListener);

        // initViews must run before initFocus, because initFocus reads the EditText fields that
        // initViews assigns.
        initViews(view);
        initFocus();

        // Requested before the view is returned, since the dialog takes its content only after
        // onCreateView and a window feature requested after content is set throws.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    private void initFocus() {
        // City is left out of the chain, so focus leaving city follows the layout's default order.
        street.setNextFocusDownId(building.getId());
        building.setNextFocusDownId(porch.getId());
        porch.setNextFocusDownId(room.getId());
    }

    private void initViews(View view) {
        city = ((EditText) view.findViewById(R.id.city));
        street = ((EditText) view.findViewById(R.id.street));
        building = ((EditText) view.findViewById(R.id.building));
        porch = ((EditText) view.findViewById(R.id.porch));
        room = ((EditText) view.findViewById(R.id.room));
    }

    @Override
    public void onStart() {
        super.onStart();

        int maxWidth = Utils.getScreenSize(getActivity()).x;
        // Example: a 1080 px wide screen with side_padding of 48 px gives a dialog width of 1080 -
        // 96 = 984 px.
        getDialog().getWindow().setLayout(maxWidth - getResources().getDimensionPixelSize(R.dimen.side_padding)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Has a side effect: an empty field gets an error message. Only a length of zero counts, so a
     * field holding just spaces passes.
     */
    private boolean isEmpty(EditText editText) {
        boolean isEmpty = false;

        if (editText.getText().toString().length() == 0) {
            editText.setError(getString(R.string.error_empty_field));
            isEmpty = true;
        }

        return isEmpty;
    }

    private String getAddress() {
        String address = "";

        // The && chain stops at the first empty field, so only the first missing required field in
        // the order city, street, building shows an error.
        if (!isEmpty(city) && !isEmpty(street) && !isEmpty(building)) {
            // Example: city "Moscow", street "Lenina", building "5", empty porch, room "12" gives
            // "Moscow, Lenina, 5, 12".
            address += city.getText().toString() + ", ";
            address += street.getText().toString() + ", ";
            address += building.getText().toString();

            if (!TextUtils.isEmpty(porch.getText().toString()))
                address += ", " + porch.getText().toString();

            if (!TextUtils.isEmpty(room.getText().toString()))
                address += ", " + room.getText().toString();
        } else {
            // Null tells the click listener that validation failed.
            address = null;
        }

        return address;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String address = getAddress();

            // On null the dialog stays open with the field errors visible.
            if (address != null) {
                // The activity is checked first, so if both hosts implement Callback only the
                // activity is notified. If neither does, the address is dropped but the dialog
                // still dismisses.
                if (getActivity() instanceof Callback)
                    ((Callback) getActivity()).onAddressBuild(address);
                else if (getParentFragment() instanceof Callback)
                    ((Callback) getParentFragment()).onAddressBuild(address);

                dismiss();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a removal closes the dialog here; a host that saves its state shows it again.
        if (isRemoving())
            dismiss();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss listener keeps the view teardown on a
        // configuration change from reaching DialogFragment's onDismiss, which would remove the
        // fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    /**
     * The address passed is never null and always starts with city, street and building.
     */
    public interface Callback {
        void onAddressBuild(@NonNull String address);
    }
}
