/*
 * Stand-in for Google's push client (play-services-gcm: com.google.android.gms.iid/gcm), which no
 * registry reachable here serves. Google's push service is not rebuilt: this only gives the app
 * the members it calls. Written from the app's callers, not from the original library.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * The app install's identity towards the push service. Its token here is an id made on first use
 * and kept in the app's preferences, so it stays the same for the install.
 */
public class InstanceID {
    private static final String PREFERENCES_NAME = "instance_id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The install's push token; the same whatever the sender (authorizedEntity) and scope.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
