/*
 * Restaurant record with location, images, cuisines and a delivery mode. Mode 1 means restaurant
 * only and mode 4 means delivery only. Any other value counts as supporting both.
 */
package ru.britezo.traktir.guest.database.entity;

import java.io.Serializable;

public class Restaurant extends DBEntity implements Serializable {
    public String name = "";
    public String city = "";
    public String address = "";
    public String imageUrlMini = "";
    public String imageUrl = "";
    public String description = "";
    public float longitude;
    public float latitude;
    public String cuisines = "";
    public int deliveryMode = DELIVERY_MODE_RESTAURANT;
    /**
     * Currency defaults to "rub" until set.
     */
    public String currency = "rub";
    public static final int DELIVERY_MODE_RESTAURANT = 1;
    public static final int DELIVERY_MODE_DELIVERY = 4;

    public Restaurant(long id) {
        super(id);
    }

    /**
     * Mode 5 gives true, while 1 or 4 gives false.
     */
    public boolean isSupportsMultiMode() {
        return deliveryMode != DELIVERY_MODE_RESTAURANT && deliveryMode != DELIVERY_MODE_DELIVERY;
    }

    /**
     * False only for mode 1; mode 4 and every other mode return true.
     */
    public boolean isSupportDelivery() {
        return deliveryMode == DELIVERY_MODE_DELIVERY || isSupportsMultiMode();
    }
}
