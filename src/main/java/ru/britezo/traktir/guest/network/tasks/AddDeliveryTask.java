/*
 * Sends a delivery order to the web service on a background thread and turns the reply code into a
 * toast message. The order is reloaded from the database by its local id, takes traktirId and info
 * from the caller's object, and is stamped with the current time before it is sent with the client
 * and the requested time. Only reply code 1 marks the order sent locally and sets the success
 * result that TraktirTask passes to the listener.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import java.util.Calendar;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class AddDeliveryTask extends TraktirTask {
    private DBHelper dbHelper;
    private Order order;
    private final long time;
    private Client client;

    public AddDeliveryTask(Context context, Order order, Client client, long time, TaskFinishListener listener) {
        super(context, listener, ADD_DELEIVERY, context.getResources().getString(
                R.string.sending_order));
        dbHelper = DBHelper.get(context);
        this.order = order;
        this.client = client;
        this.time = time;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isOnline()) {
            // The database copy supplies the order's contents; only traktirId and info are taken
            // from the caller's object.
            Order orderToSend = dbHelper.getVirtualOrder(order._id);
            orderToSend.traktirId = order.traktirId;
            orderToSend.info = order.info;
            Calendar calendar = Calendar.getInstance();
            // Seconds rather than milliseconds, by integer division: 1,234,567 ms becomes 1,234 s.
            orderToSend.date = calendar.getTimeInMillis() / 1000;
            WebServiceCommunication ws = new WebServiceCommunication();
            int code = ws.addDelivery(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    orderToSend, client, time);
            switch (code) {
                case 0:
                    endMessage = R.string.order_sent_error;
                    break;
                case 1:
                    // Records the send under the caller's traktirId; every other code leaves
                    // result at RESULT_CODE_FAIL.
                    dbHelper.setOrderSent(orderToSend._id, order.traktirId);
                    endMessage = R.string.order_sent_success;
                    result = RESULT_CODE_SUCCESS;
                    break;
                case 2:
                    endMessage = R.string.order_now_closed;
                    break;
                case 4:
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
