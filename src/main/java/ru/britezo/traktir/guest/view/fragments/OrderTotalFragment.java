/*
 * Shows the item count and sum of the open order for the current restaurant and delivery mode, and
 * hides itself when that sum is not positive. It recomputes on start and whenever an order change,
 * a delivery change, or a database update that touches orders arrives through the default
 * EventBus. It listens only between onStart and onStop. A click on the root view is passed to the
 * host if the host implements Callback.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.helpers.OrderTotal;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.events.DeliveryChangeEvent;
import ru.britezo.traktir.guest.events.OrderChangeEvent;

@EFragment(R.layout.order_info)
public class OrderTotalFragment extends TraktirFragment {

    /*
     * Views
     */

    @ViewById(R.id.root)
    protected View rootView;

    @ViewById(R.id.total_count)
    protected TextView textViewTotalCount;

    @ViewById(R.id.total_sum)
    protected TextView textViewTotalSum;


    public OrderTotalFragment() {
        // Starting contentType; a value restored from saved state replaces it.
        contentType = 1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before the first calculation so no change posted from here on is missed.
        EventBus.getDefault().register(this);

        calculateTotal();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(OrderChangeEvent event) {
        calculateTotal();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(DeliveryChangeEvent event) {
        calculateTotal();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(DatabaseUpdatedEvent event) {
        // Updates that do not include the orders entity leave the totals untouched.
        if(event.containEntity("orders")) {
            calculateTotal();
        }
    }

    private void calculateTotal() {
        long restId = AppManager.getRestId();
        boolean isDelivery = AppManager.isDelivery();
        // The open order id for this restaurant and mode feeds the total lookup.
        OrderTotal total = dbHelper.getOpenedOrderTotal(dbHelper.getOpenedOrderId(restId, isDelivery));

        if (total.total > 0) {
            textViewTotalCount.setText(AppManager.floatFormatting(total.count) + " " + getString(R.string.pieces));
            String sum = AppManager.floatFormatting(total.total) + " " + AppManager.getCurrency();

            // The zoom animation plays only when the displayed sum text actually changes, compared
            // without regard to case, so repeated events with the same total do not replay it.
            if (!sum.equalsIgnoreCase(textViewTotalSum.getText().toString())) {
                textViewTotalSum.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_up));
                textViewTotalSum.setText(sum);
            }

            show();
        } else {
            // A total of 0 or less collapses the root view to GONE, so it takes no layout space.
            hide();
        }
    }

    private void hide() {
        rootView.setVisibility(View.GONE);
    }

    private void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void setVisible(boolean isVisible) {
        if(isVisible) {
            // Showing goes through the calculation, so setVisible(true) still hides the view when
            // the total is 0.
            calculateTotal();
        } else {
            hide();
        }
    }


    public interface Callback {
        public void onClickOrderTotal();
    }


    /*
     * Bundle
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("contentType", contentType);
    }


    /*
     * Events
     */

    @Click(R.id.root)
    public void onClickRootView() {
        // Hosts that do not implement Callback ignore the click.
        Object lastActivity = getHostParent();
        if (lastActivity instanceof Callback)
            ((Callback) lastActivity).onClickOrderTotal();
    }

}
