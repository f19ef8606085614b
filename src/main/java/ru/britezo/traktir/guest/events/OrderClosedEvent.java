/*
 * Carries a single long order id, set once in the constructor.
 */
package ru.britezo.traktir.guest.events;

public class OrderClosedEvent {
    private long orderId;
    public OrderClosedEvent(long orderId) {
        this.orderId = orderId;
    }

    public long getOrderId() {
        return orderId;
    }
}
