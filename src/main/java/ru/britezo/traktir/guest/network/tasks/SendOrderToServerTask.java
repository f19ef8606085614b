/*
 * Sends the locally stored version of an order to the web service and records the server's
 * acceptance. The order is reloaded from the database by its local id and given the caller's sync
 * id before it is sent. On the OK reply, setOrderSent stores the traktirId and sync id of the sent
 * copy, and result becomes RESULT_CODE_SUCCESS for the listener. Closed, opened-elsewhere and
 * unknown replies leave RESULT_CODE_FAIL, each with its own message.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class SendOrderToServerTask extends TraktirTask {
    private DBHelper dbHelper;
    private Order order;

    public SendOrderToServerTask(Context context, Order order, TaskFinishListener listener) {
        super(context, listener, SEND_ORDER_TO_SERVER, context.getResources().getString(
                R.string.sending_order));
        dbHelper = DBHelper.get(context);
        this.order = order;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isOnline()) {
            Order orderToSend = dbHelper.getVirtualOrder(order._id);
            // Only the sync id is carried over from the caller's object; every other field comes
            // from the database copy.
            orderToSend.setSyncTraktirId(order.getSyncId());
            WebServiceCommunication ws = new WebServiceCommunication();
            int code = ws.sendOrder(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    AppManager.getAndroidId(), orderToSend);
            switch (code) {
                case WebServiceCommunication.SEND_ORDER_RESPONSE_UNKNOWN_ERROR:
                    endMessage = R.string.order_sent_error;
                    break;
                case WebServiceCommunication.SEND_ORDER_RESPONSE_OK:
                    // Unlike AddDeliveryTask, the traktirId stored here comes from the reloaded
                    // copy, not from the caller's order.
                    dbHelper.setOrderSent(orderToSend._id, orderToSend.traktirId, orderToSend.getSyncId());
                    endMessage = R.string.order_sent_success;
                    result = RESULT_CODE_SUCCESS;
                    break;
                case WebServiceCommunication.SEND_ORDER_RESPONSE_ORDER_CLOSED:
                    endMessage = R.string.order_now_closed;
                    break;
                case WebServiceCommunication.SEND_ORDER_RESPONSE_OPENED_BY_OTHER_DEVICE:
                    endMessage = R.string.order_already_opened;
                    break;
                default:
                    endMessage = R.string.order_sent_error;
                    break;
            }
        } else {

            endMessage = R.string.connection_is_not_available;
        }

        return null;
    }
}
