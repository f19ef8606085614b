/*
 * Carries one boolean availability flag from the constructor, read back through
 * isConnectionAvailable.
 */
package ru.britezo.traktir.guest.events;

public class ServerConnectionChangedEvent {
    private boolean isConnectionAvailable;
    public ServerConnectionChangedEvent(boolean isAvailable) {
        this.isConnectionAvailable = isAvailable;
    }

    public boolean isConnectionAvailable() {
        return isConnectionAvailable;
    }
}
