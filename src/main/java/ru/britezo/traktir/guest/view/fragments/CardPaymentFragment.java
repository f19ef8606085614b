/*
 * Screen for entering card payment details: onCreateView inflates card_payment_layout and keeps
 * references to the card number, name, expiry month, expiry year and CVC fields.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.britezo.traktir.guest.R;

public class CardPaymentFragment extends TraktirFragment {
    private EditText nameOnCardView;
    private EditText cardNumberView;
    private EditText validMonthView;
    private EditText validYearView;
    private EditText cvcView;

    public CardPaymentFragment() {
    }

    /**
     * Creates the fragment with no arguments set.
     */
    public static CardPaymentFragment newInstance() {
        return new CardPaymentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.card_payment_layout, container, false);
        // The references are replaced on every onCreateView, so they always point at the current
        // view hierarchy.
        cardNumberView = (EditText) view.findViewById(R.id.card_number);
        nameOnCardView = (EditText) view.findViewById(R.id.name_on_card);
        validMonthView = (EditText) view.findViewById(R.id.valid_month);
        validYearView = (EditText) view.findViewById(R.id.valid_year);
        cvcView = (EditText) view.findViewById(R.id.cvc);
        return view;
    }


}
