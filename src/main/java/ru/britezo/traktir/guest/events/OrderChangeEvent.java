package ru.britezo.traktir.guest.events;

/**
 * Posted when an order or its items change. The id may be 0 when the caller does not know the
 * order.
 */
public class OrderChangeEvent {
    private long orderId;

    public OrderChangeEvent(long orderId) {
        this.orderId = orderId;
    }
}
