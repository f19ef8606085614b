/*
 * Carries one boolean flag set at construction and exposed through isDelivery.
 */
package ru.britezo.traktir.guest.events;

public class DeliveryChangeEvent {
    private boolean isDelivery;

    public DeliveryChangeEvent(boolean isDelivery) {
        this.isDelivery = isDelivery;
    }

    public boolean isDelivery() {
        return isDelivery;
    }
}
