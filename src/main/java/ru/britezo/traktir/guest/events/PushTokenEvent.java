/*
 * Wraps one final push token string, returned unchanged by its getter.
 */
package ru.britezo.traktir.guest.events;

public class PushTokenEvent {
    private final String pushToken;

    public PushTokenEvent(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getPushToken() {
        return pushToken;
    }
}
