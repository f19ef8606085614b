/*
 * Two-option switch between restaurant and delivery menus whose selected option mirrors the
 * isDelivery flag. A tap goes through setModeWithCallback, which informs the hosting activity only
 * when the mode actually changes. setIsDelivery can also be called from outside to update the
 * display without that notification.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;

@EFragment(R.layout.fragment_menu_switch)
public class MenuSwitcherFragment extends TraktirFragment {

    @ViewById(R.id.restaurant_mode)
    protected TextView restaurantMode;
    @ViewById(R.id.delivery_mode)
    protected TextView deliveryMode;

    /**
     * Starts from the fragment argument and is kept across recreation as instance state, so init
     * redraws the saved choice.
     */
    @FragmentArg
    @InstanceState
    protected boolean isDelivery;

    @AfterViews
    protected void init() {
        updateViews();
    }

    @Click({R.id.restaurant_mode, R.id.delivery_mode})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.restaurant_mode: {
                setModeWithCallback(false);
                break;
            }
            case R.id.delivery_mode: {
                setModeWithCallback(true);
                break;
            }
            default:
                break;
        }
    }

    private void setModeWithCallback(boolean isDelivery) {
        // The hosting activity must implement Callback, otherwise the cast throws
        // ClassCastException. A tap on the already selected option does nothing.
        if (setIsDelivery(isDelivery)) {
            ((Callback) getActivity()).onSetMenuSwitcher(isDelivery);
        }
    }

    /**
     * Returns whether the value changed. The views must already be bound, because updateViews
     * dereferences both of them.
     */
    public boolean setIsDelivery(boolean isDelivery) {
        final boolean changed = this.isDelivery != isDelivery;
        if (changed) {
            this.isDelivery = isDelivery;
            updateViews();
        }
        return changed;
    }

    protected void updateViews() {
        restaurantMode.setSelected(!isDelivery);
        deliveryMode.setSelected(isDelivery);
    }

    public interface Callback {
        void onSetMenuSwitcher(boolean isDelivery);
    }
}
