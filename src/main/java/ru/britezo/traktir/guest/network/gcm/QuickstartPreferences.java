/*
 * Holds the string keys for the token-sent flag and the registration-complete event.
 */
package ru.britezo.traktir.guest.network.gcm;

public class QuickstartPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
