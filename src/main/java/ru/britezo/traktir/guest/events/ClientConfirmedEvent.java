/*
 * Pairs a Client with an int server order id, both set in the constructor and afterwards only read
 * through getters.
 */
package ru.britezo.traktir.guest.events;

import ru.britezo.traktir.guest.database.entity.Client;

public class ClientConfirmedEvent {
    private Client client;
    private int serverOrderId;

    public ClientConfirmedEvent(Client client, int serverOrderId) {
        this.client = client;
        this.serverOrderId = serverOrderId;
    }

    public Client getClient() {
        return client;
    }

    public int getServerOrderId() {
        return serverOrderId;
    }
}
