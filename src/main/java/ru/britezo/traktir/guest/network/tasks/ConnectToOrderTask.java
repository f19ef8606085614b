/*
 * Attaches this device to an existing order on the server and reports the outcome to the listener.
 * On the OK reply the order is confirmed in the local database and result becomes
 * RESULT_CODE_SUCCESS. Any other reply, a null order or being offline leaves RESULT_CODE_FAIL with
 * a matching message. TraktirTask calls the listener after it closes the progress dialog and shows
 * the toast.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class ConnectToOrderTask extends TraktirTask {
    private DBHelper dbHelper;
    private Order order;

    public ConnectToOrderTask(Context context, Order order, TaskFinishListener listener) {
        super(context, listener, CONNECT_TO_ORDER, context.getResources().getString(
                R.string.connection_to_order));
        dbHelper = DBHelper.get(context);
        this.order = order;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The null check keeps a missing order from reaching the web service; that case reuses the
        // offline message.
        if (isOnline() && order != null) {
            WebServiceCommunication ws = new WebServiceCommunication();
            // This local result shadows the field, so the OK case has to write this.result
            // explicitly.
            int result = ws.connectToOrder(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    AppManager.getAndroidId(), order, AppManager.getRestId());

            switch (result) {
                case WebServiceCommunication.CONNECT_TO_ORDER_RESPONSE_OK:
                    // Local confirmation happens only on the OK reply, so this task never confirms
                    // an order the server refused.
                    dbHelper.confirmOrder(order);
                    endMessage = R.string.connection_to_order_success;
                    this.result = RESULT_CODE_SUCCESS;
                    break;
                case WebServiceCommunication.CONNECT_TO_ORDER_RESPONSE_ORDER_CLOSED:
                    endMessage = R.string.order_now_closed;
                    break;
                case WebServiceCommunication.CONNECT_TO_ORDER_RESPONSE_OPENED_BY_OTHER_DEVICE:
                    endMessage = R.string.order_already_opened;
                    break;
                case WebServiceCommunication.CONNECT_TO_ORDER_RESPONSE_ORDER_NOT_PRESENT:
                    endMessage = R.string.order_not_found;
                    break;
                // Unrecognised codes fall back to a generic connection error rather than to one of
                // the specific messages.
                default:
                    endMessage = R.string.connection_to_order_error;
                    break;
            }
        } else {

            endMessage = R.string.connection_is_not_available;
        }

        return null;
    }
}
