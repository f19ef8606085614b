/*
 * Shows a plain alert whose title and message come from the arguments set in newInstance.
 * onCreateDialog builds it from a custom layout with a single OK button. That button has no
 * listener, so pressing it simply closes the dialog through AlertDialog's default handling.
 */
package ru.britezo.traktir.guest.view.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.britezo.traktir.guest.R;

public class SimpleInfoDialog extends DialogFragment {
    public static SimpleInfoDialog newInstance(String info, String title) {
        SimpleInfoDialog frag = new SimpleInfoDialog();

        Bundle args = new Bundle();
        args.putString("info", info);
        args.putString("title", title);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Inflated without a parent because AlertDialog attaches the view itself when shown.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_simple, null);
        TextView infoTextView = (TextView) view.findViewById(R.id.text_info);
        infoTextView.setText(getArguments().getString("info"));

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
        .setView(view)
                .setTitle(getArguments().getString("title"))
                .setInverseBackgroundForced(true)
                .setNeutralButton(android.R.string.ok, null);

        return adb.create();
    }
}
