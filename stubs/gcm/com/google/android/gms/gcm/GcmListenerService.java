/*
 * Stand-in for Google's push client (play-services-gcm: com.google.android.gms.iid/gcm), which no
 * registry reachable here serves. Google's push service is not rebuilt: this only gives the app
 * the members it calls. Written from the app's callers, not from the original library.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives push messages: each intent that starts it is one message, whose extras (the sender
 * under "from") go to onMessageReceived; then it stops.
 */
public abstract class GcmListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        if (data == null)
            data = new Bundle();
        onMessageReceived(data.getString("from"), data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
