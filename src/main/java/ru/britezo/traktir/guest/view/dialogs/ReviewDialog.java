/*
 * Edits a Review, made up of a comment field and one rating bar per shown criterion. The result
 * goes back to a target fragment through onActivityResult, or else to the host activity through
 * Callback. The review is read from the arguments on first creation and from saved state after
 * recreation, and onStart rebuilds the rating bars from it each time. Confirm copies the views
 * into the review with setReviewFromView and reports RESULT_OK. Cancel and onCancel report
 * RESULT_CANCELED. onSaveInstanceState also copies the views in, so edits survive recreation.
 */
package ru.britezo.traktir.guest.view.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.helpers.Utils;

public class ReviewDialog extends DialogFragment {
    private ArrayList<RatingBar> rateBars = new ArrayList<>();
    private Review review;
    private TextView commentTextView;

    public interface Callback {
        void onFinishReviewDialog(int result, Review review);
    }

    public static ReviewDialog newInstance(Review review, String title) {
        ReviewDialog frag = new ReviewDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("review", review);
        frag.setArguments(args);

        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_dialog_review, null, false);

        // Saved state wins over the arguments because it holds the edits made before recreation.
        if (savedInstanceState != null) {
            review = (Review) savedInstanceState.getSerializable("review");
        } else {
            review = (Review) getArguments().getSerializable("review");
        }

        commentTextView = (TextView) view.findViewById(R.id.comment);
        commentTextView.setText(review.comment);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        Button cancelBtn = (Button) view.findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the review without copying the current fields into it first.
                sendResult(Activity.RESULT_CANCELED, review);
                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReviewFromView();
                sendResult(Activity.RESULT_OK, review);
                getDialog().dismiss();
            }
        });

        return view;
    }

    private void setReviewFromView() {
        // Stored in whole seconds; integer division truncates, so 5999 ms becomes 5.
        review.date = System.currentTimeMillis() / 1000;
        review.comment = commentTextView.getText().toString();

        // The tag is the criterion name set in initRate. The float rating is truncated, so 3.5
        // stars stores 3. Criteria that got no bar keep their previous rate.
        for (RatingBar ratingBar : rateBars)
            review.putRate((String) ratingBar.getTag(), (int) ratingBar.getRating());
    }

    private void initSize(View view) {
        // ширина диалога 5/6 дисплэя
        Point screenSize = Utils.getScreenSize(getActivity());
        // Example: a 1080 px wide screen gives a root width of 1080 * 5 / 6 = 900 px.
        view.findViewById(R.id.root).getLayoutParams().width = screenSize.x * 5 / 6;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because getView is only set after onCreateView returns.
        initSize(getView());
        initRate();
    }

    private void initRate() {
        LinearLayout ratesLayout = (LinearLayout) getView().findViewById(R.id.layout_rates);
        // onStart can run several times, so the old bars are cleared first to avoid duplicate rows
        // and stale entries in rateBars.
        ratesLayout.removeAllViews();
        rateBars.clear();

        // criteriaText is used as a string resource id, so only rates with a positive id get a row
        // and a bar.
        for (Review.Rate rate : review) {
            if (rate.criteriaText > 0) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_view, null, false);

                TextView title = (TextView) view.findViewById(R.id.rating_title);
                title.setText(rate.criteriaText);

                RatingBar bar = (RatingBar) view.findViewById(R.id.rating_bar);
                bar.setRating(rate.rate);
                bar.setTag(rate.criteriaName);
                rateBars.add(bar);

                ratesLayout.addView(view);
            }
        }
    }

    /**
     * A target fragment takes precedence. Without one, the host activity is cast to Callback.
     */
    private void sendResult(int result, Review review) {
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            Intent intent = new Intent();
            intent.putExtra("review", review);

            targetFragment.onActivityResult(getTargetRequestCode(), result, intent);
        } else {
            ((Callback) getActivity()).onFinishReviewDialog(result, review);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies in-progress edits into the review before saving it, which also restamps its date.
        setReviewFromView();

        outState.putSerializable("review", review);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendResult(Activity.RESULT_CANCELED, review);
        super.onCancel(dialog);
    }
}
