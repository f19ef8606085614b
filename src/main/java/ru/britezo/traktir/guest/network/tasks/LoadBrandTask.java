/*
 * Downloads brand data and loads it into the local database behind a progress dialog that cannot
 * be cancelled. onPreExecute replaces the base dialog logic and also clears the first-run flag, so
 * the flag is cleared even if the download later fails. The listener receives LOAD_BRAND, with
 * success when loadBrand returns true or when the service returns no map.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.List;
import java.util.Map;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;

public class LoadBrandTask extends TraktirTask {

    private Context context;
    private DBHelper dbHelper;
    /**
     * Passed unchanged to getBrand as its last-update argument.
     */
    private long dateLastUpdate;

    public LoadBrandTask(Context context, long dateLastUpdate, TaskFinishListener listener) {
        super(context, listener, LOAD_BRAND, context.getResources()
                .getString(R.string.update));
        this.context = context;
        this.dbHelper = DBHelper.get(context);
        this.dateLastUpdate = dateLastUpdate;
    }

    @Override
    protected void onPreExecute() {
        // progressDialog starts null on a new task, so this block runs on each execution;
        // super.onPreExecute is not called, so only this one dialog is created.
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
        // result starts at RESULT_CODE_FAIL, so a newly created task takes the download branch.
        if (result != RESULT_CODE_SUCCESS) {
            if (AppManager.isOnline()) {
                WebServiceCommunication ws = new WebServiceCommunication();
                Map<String, List<DBEntity>> data = ws.getBrand(AppManager.getBrandName(),
                        AppManager.getBrandPassword(), AppManager.getAndroidId(),
                        AppManager.getRestId(), AppManager.getDeviceType(), dateLastUpdate);
                // A null map skips the database load but still counts as success, so the listener
                // gets success with nothing loaded. A rolled-back load leaves the result failed.
                if (data == null || dbHelper.loadBrand(data)) {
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
