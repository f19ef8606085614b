/*
 * Asks the web service to bring the bill for the guest's currently opened order and turns the
 * reply code into a toast message. No listener is passed, so the toast shown by TraktirTask is the
 * only feedback, and result stays RESULT_CODE_FAIL even when the request succeeds.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.content.Context;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class AskCheckTask extends TraktirTask {
    private DBHelper dbHelper;

    public AskCheckTask(Context context, DBHelper dbHelper) {
        super(context, null, ASK_CHEAK, context.getResources().getString(
                R.string.check_requesting));
        this.dbHelper = dbHelper;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isOnline()) {
            WebServiceCommunication ws = new WebServiceCommunication();
            int code = ws.askBill(AppManager.getBrandName(), AppManager.getBrandPassword(),
                    AppManager.getRestId(), AppManager.getAndroidId(),
                    dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery()).traktirId);
            switch (code) {
                // Unknown-error replies and unrecognised codes share the same error message.
                case WebServiceCommunication.ASK_BILL_RESPONSE_UNKNOWN_ERROR:
                    endMessage = R.string.check_request_error;
                    break;
                case WebServiceCommunication.ASK_BILL_RESPONSE_OK:
                    endMessage = R.string.check_requested;
                    break;
                case WebServiceCommunication.ASK_BILL_RESPONSE_ORDER_CLOSED:
                    endMessage = R.string.order_now_closed;
                    break;
                case WebServiceCommunication.ASK_BILL_RESPONSE_ORDER_NOT_FOUND:
                    endMessage = R.string.order_not_found;
                    break;
                default:
                    endMessage = R.string.check_request_error;
                    break;
            }
        } else {

            endMessage = R.string.connection_is_not_available;
        }

        return null;
    }
}
