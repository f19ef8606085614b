/*
 * Menu product record with price, limits, group flags, images, stop-list flag and delivery data.
 * HOME, RESTAURANT and BOTH are status values, and IN_STOP_LIST and OUT_STOP_LIST form a separate
 * pair.
 */
package ru.britezo.traktir.guest.database.entity;

public class Product extends DBEntity {
    public static final int HOME = 2;
    public static final int RESTAURANT = 1;
    public static final int BOTH = 3;
    public static final int IN_STOP_LIST = 1;
    public static final int OUT_STOP_LIST = 0;
    public long restId;
    public String name = "";
    public String description = "";
    public int status;
    public int gravityMin;
    public int gravityMax;
    public float price;
    public boolean isGroup;
    public boolean isUnitsGroup;
    public boolean isFavorite;
    public int parentId;
    public long productId;
    public boolean isInStopList;
    public String imageUrl = "";
    public String imageUrlMini = "";
    /**
     * Defaults to 1, unlike the other numeric fields, which start at 0.
     */
    public float multiplicity = 1.f;
    public String specGroupId = "";
    public String unitDimension = "";
    public int deliveryStatus;
    public String filters = "";
    public int orderIndex;

    public Product(long id) {
        super(id);
    }

    /**
     * Only status 1 (RESTAURANT) counts; BOTH (3) and HOME (2) return false.
     */
    public boolean isOnSale() {
        return status == RESTAURANT;
    }
}
