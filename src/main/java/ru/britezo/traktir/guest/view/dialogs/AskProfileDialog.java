/*
 * Shows a prompt that cannot be cancelled, listing a client's name and phone numbers read from the
 * Serializable argument set in newInstance. It reports the user's yes or no choice to the host
 * activity through Callback. Both buttons share onClick, which maps confirm to true and any other
 * click to false, then dismisses.
 */
package ru.britezo.traktir.guest.view.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Client;

public class AskProfileDialog extends DialogFragment implements View.OnClickListener {

    private Client newClient;

    public static AskProfileDialog newInstance(Client newClient) {
        AskProfileDialog dialog = new AskProfileDialog();

        Bundle args = new Bundle();
        // The key "newClient" must match the one read back in onCreateView.
        args.putSerializable("newClient", newClient);
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ask_new_client_dialog, null, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        // The fragment-level flag is the one DialogFragment applies to its dialog, so it keeps
        // back presses from closing the prompt. The dialog-level calls cover touches outside.
        setCancelable(false);

        newClient = (Client) getArguments().getSerializable("newClient");

        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(newClient.name);

        TextView phonesView = (TextView) view.findViewById(R.id.phones);
        initPhonesView(phonesView);

        view.findViewById(R.id.button_confirm).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    private void initPhonesView(TextView textView) {
        // An empty phone list hides the view entirely. Otherwise the numbers are joined one per
        // line, so ["111", "222"] shows as two lines.
        if (!newClient.phones.isEmpty()) {
            String phones = TextUtils.join("\n", newClient.phones);
            textView.setText(phones);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button yields true; the cancel button, or any other view sharing this
        // listener, yields false.
        boolean result = v.getId() == R.id.button_confirm;

        ((Callback) getActivity()).onProfileDialogResult(result);

        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a removal closes the dialog here; a host that saves its state shows it again.
        if (isRemoving())
            dismiss();
    }

    public interface Callback {
        /**
         * useExisting is true only when the user pressed confirm.
         */
        void onProfileDialogResult(boolean useExisting);
    }
}
