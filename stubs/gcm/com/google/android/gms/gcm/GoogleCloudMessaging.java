/*
 * Stand-in for Google's push client (play-services-gcm: com.google.android.gms.iid/gcm), which no
 * registry reachable here serves. Google's push service is not rebuilt: this only gives the app
 * the members it calls. Written from the app's callers, not from the original library.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** the scope of a push token, passed to InstanceID.getToken */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
