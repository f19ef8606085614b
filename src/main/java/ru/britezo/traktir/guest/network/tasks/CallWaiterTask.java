/*
 * Sends a call-waiter request for the given order through the web service and, on success,
 * confirms that order in the local database. No listener is attached, so the toast chosen through
 * endMessage is the only outcome.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class CallWaiterTask extends TraktirTask {
    private DBHelper dbHelper;
    private Order order;

    public CallWaiterTask(Context context, Order order) {
        super(context, null, CALL_WAITER, context.getResources()
                .getString(R.string.calling_waiter));
        dbHelper = DBHelper.get(context);
        this.order = order;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null order takes the same branch as being offline, so it shows the
        // connection-unavailable message.
        if (isOnline() && order != null) {
            WebServiceCommunication ws = new WebServiceCommunication();
            if (ws.callWaiter(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    AppManager.getAndroidId(), order, AppManager.getRestId())) {
                endMessage = R.string.waiter_called;
                // The order is confirmed only after the server has accepted the call.
                if (dbHelper != null)
                    dbHelper.confirmOrder(order);
            } else {
                endMessage = R.string.waiter_call_error;
            }
        } else {

            endMessage = R.string.connection_is_not_available;
        }

        return null;
    }

}
