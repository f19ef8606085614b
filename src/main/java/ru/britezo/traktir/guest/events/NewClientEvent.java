/*
 * Pairs a Client with an int order id; both fields are final, so each instance stays fixed after
 * construction.
 */
package ru.britezo.traktir.guest.events;

import ru.britezo.traktir.guest.database.entity.Client;

public class NewClientEvent {
    private final Client client;
    private final int orderId;

    public NewClientEvent(Client client, int orderId) {
        this.client = client;
        this.orderId = orderId;
    }

    public Client getClient() {
        return client;
    }

    public int getOrderId() {
        return orderId;
    }
}
