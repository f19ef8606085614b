/*
 * Base for background web-service tasks: a subclass does its network and database work in
 * doInBackground and sets endMessage and result. This class shows a progress dialog before that
 * work; afterwards, on the UI thread, it dismisses the dialog, shows endMessage as a toast and
 * notifies the listener. These fields are written on the background thread and read in
 * onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package ru.britezo.traktir.guest.network.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import ru.britezo.traktir.guest.AppManager;

public abstract class TraktirTask extends AsyncTask<Void, Integer, Void> {
    public static final int RESULT_CODE_FAIL = 0;
    public static final int RESULT_CODE_SUCCESS = 1;
    /**
     * Task type codes passed to the listener so it can tell tasks apart; their values overlap with
     * the result codes, so the two must not be mixed.
     */
    public static final int ASK_CHEAK = 0;
    public static final int CALL_WAITER = 1;
    public static final int CONNECT_TO_ORDER = 2;
    public static final int LOAD_BRAND = 3;
    public static final int SEND_ORDER_TO_SERVER = 4;
    public static final int SAVE_CLIENT = 5;
    public static final int DELETE_CLIENT_PROPERTY = 6;
    public static final int GET_CLIENT = 7;
    public static final int LINK_TO_CLIENT = 8;
    public static final int GET_FO_CLIENT = 9;
    public static final int SAVE_TEMP_PERSON = 10;
    public static final int CHANGE_CLIENT_DATA = 11;
    public static final int ADD_DELEIVERY = 12;

    protected int result = RESULT_CODE_FAIL;
    protected Context context;
    protected TaskFinishListener listener;
    protected int taskType;
    /**
     * A string resource id; 0 means no toast is shown.
     */
    protected int endMessage;
    protected ProgressDialog progressDialog;

    private final String dialogMessage;

    public TraktirTask(Context context, TaskFinishListener listener, int taskType,
                       String dialogMessage) {
        this.taskType = taskType;
        this.context = context;
        this.listener = listener;
        this.dialogMessage = dialogMessage;
    }

    protected boolean isOnline() {
        return AppManager.isOnline();
    }

    @Override
    protected void onPreExecute() {
        // An empty message or a null context skips the dialog; dialogMessage must not be null,
        // because length() is called on it.
        if (dialogMessage.length() > 0 && context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(dialogMessage);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected abstract Void doInBackground(Void... params);

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (endMessage != 0)
            Toast.makeText(context, endMessage, Toast.LENGTH_LONG).show();
        if (listener != null)
            listener.onTaskFinish(taskType, this.result);
    }

}
