package ru.britezo.traktir.guest.network.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the push messages; each carries its JSON under "message", which NotificationHandler
 * stores and announces.
 */
public class PushListenerService extends GcmListenerService {
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        NotificationHandler.get(this).handleMessage(data.getString(EXTRA_MESSAGE));
    }
}
