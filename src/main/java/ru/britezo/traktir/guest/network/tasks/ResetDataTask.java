/*
 * Re-registers the device, then reloads the brand data from the service behind a progress dialog
 * that cannot be cancelled. Registration must succeed first, and its info is stored in AppManager
 * before the brand is requested. After the load attempt, a RegistrationUpdatedEvent is posted on
 * the EventBus. The listener then receives LOAD_BRAND as its task code, the same code
 * LoadBrandTask uses.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.database.helpers.RegistrationInfo;
import ru.britezo.traktir.guest.events.RegistrationUpdatedEvent;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class ResetDataTask extends TraktirTask {
    public ResetDataTask(Context context, TaskFinishListener listener) {
        super(context, listener, ResetDataTask.LOAD_BRAND, context.getResources().getString(R.string.update));
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            AppManager.setFirstRunApplication(false);
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.update));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (result != RESULT_CODE_SUCCESS) {
            if (AppManager.isOnline()) {
                WebServiceCommunication ws = new WebServiceCommunication();
                RegistrationInfo regInfo = ws.registerDevice(AppManager.getAndroidId(),
                        AppManager.getOS(), AppManager.getDeviceName(), AppManager.getPushToken());
                // A failed registration skips both the load and the event and leaves
                // RESULT_CODE_FAIL with endMessage at 0, so no toast is shown.
                if (regInfo.regSuccessful) {

                    AppManager.setRegistration(regInfo);

                    // Zero is passed as the last-update time, where LoadBrandTask passes a value
                    // from its caller; the brand name, password and restaurant id are read from
                    // AppManager after setRegistration has run.
                    Map<String, List<DBEntity>> data = ws.getBrand(AppManager.getBrandName(),
                            AppManager.getBrandPassword(), AppManager.getAndroidId(),
                            AppManager.getRestId(), AppManager.getDeviceType(), 0l);
                    boolean loaded = data == null || DBHelper.get(context).loadBrand(data);
                    // The event is posted from the background thread, after any load has finished,
                    // even when data was null or its load was rolled back.
                    EventBus.getDefault().post(new RegistrationUpdatedEvent());
                    if (loaded)
                        result = RESULT_CODE_SUCCESS;
                }

            } else {
                endMessage = R.string.connection_is_not_available;
            }
        } else {
            AppManager.setFirstRunApplication(false);
        }

        return null;
    }
}
