/*
 * Flips a card in two halves. The front turns edge-on about the Y axis over half the duration and
 * is hidden. The back is then set edge-on on the opposite side, shown, and turned to face the
 * viewer over the second half.
 */
package ru.britezo.traktir.guest.view.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

public class CardFlipper {
    public static void flip(final View front, final View back, final int duration, final boolean isLeftToRight) {
        // Older platforms use property-name ObjectAnimators in an AnimatorSet, while newer ones
        // chain ViewPropertyAnimator steps through an end listener. Both branches use the same
        // rotation signs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AnimatorSet set = new AnimatorSet();

            // The zero-duration steps act as instant state changes between the two timed halves.
            set.playSequentially(
                    ObjectAnimator.ofFloat(front, "rotationY", isLeftToRight ? 90f : -90f).setDuration(duration/2),
                    ObjectAnimator.ofInt(front, "visibility", View.GONE).setDuration(0),
                    ObjectAnimator.ofFloat(back, "rotationY", !isLeftToRight ? 90f : -90f).setDuration(0),
                    ObjectAnimator.ofInt(back, "visibility", View.VISIBLE).setDuration(0),
                    ObjectAnimator.ofFloat(back, "rotationY", 0f).setDuration(duration/2));

            set.start();
        } else {
            front.animate().rotationY(!isLeftToRight ? -90f : 90f).setDuration(duration/2).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    front.setVisibility(View.GONE);
                    back.setRotationY(isLeftToRight ? -90f : 90f);
                    back.setVisibility(View.VISIBLE);
                    // A view's property animator keeps its listener across later animations, so
                    // clearing it here stops an earlier end handler from running on the next flip.
                    back.animate().rotationY(0f).setDuration(duration/2).setListener(null);
                }
            });
        }
    }
}
