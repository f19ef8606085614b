/*
 * Sends a waiter request with the given id for an order and confirms the order locally once the
 * server accepts it. It reuses CallWaiterTask's CALL_WAITER task type and calling-waiter dialog
 * text, has no listener, and reports only through the toast message.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class SendRequest extends TraktirTask {
    private DBHelper dbHelper;
    private Order order;
    private int waiterRequestId;

    public SendRequest(Context context, Order order, int waiterRequestId) {
        super(context, null, CALL_WAITER, context.getResources()
                .getString(R.string.calling_waiter));
        dbHelper = DBHelper.get(context);
        this.order = order;
        this.waiterRequestId = waiterRequestId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null order reuses the offline message rather than having one of its own.
        if (isOnline() && order != null) {
            WebServiceCommunication ws = new WebServiceCommunication();
            if (ws.sendRequest(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    AppManager.getAndroidId(), AppManager.getRestId(), waiterRequestId, order)) {
                endMessage = R.string.request_sent;
                // Confirmation runs only after sendRequest returns true.
                dbHelper.confirmOrder(order);
            } else {
                endMessage = R.string.call_error;
            }
        } else {

            endMessage = R.string.connection_is_not_available;
        }

        return null;
    }

}
