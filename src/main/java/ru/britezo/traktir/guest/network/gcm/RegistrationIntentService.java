package ru.britezo.traktir.guest.network.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import ru.britezo.traktir.guest.events.PushTokenEvent;

/**
 * Obtains the device's push token and hands it to ServerCommunicationService through a
 * PushTokenEvent; the service stores it and registers the device again with it.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    // the sender the push token is issued for
    private static final String GCM_SENDER_ID = "traktir_guest";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            EventBus.getDefault().post(new PushTokenEvent(token));
        } catch (IOException e) {
            Log.e("Traktir_Mobile", "push token: " + e.toString());
        }
    }
}
