/*
 * Carries only an int server order id, fixed at construction with no setter.
 */
package ru.britezo.traktir.guest.events;

public class ClientDiscardEvent {
    private int serverOrderId;
    public ClientDiscardEvent(int serverOrderId) {
        this.serverOrderId = serverOrderId;
    }

    public int getServerOrderId() {
        return serverOrderId;
    }
}
