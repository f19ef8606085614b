/*
 * One line of an order, with product, rest and order ids, float count, price and total, a status,
 * and the ItemSpecificity entries chosen for it.
 */
package ru.britezo.traktir.guest.database.entity;

import java.util.ArrayList;
import java.util.List;

public class OrderItem extends DBEntity {

    public long restId;
    public long productId;
    public long orderId;
    public String specCode;
    public String uniqId;
    public float count;
    public float total;
    public int status;
    public float price;
    public List<ItemSpecificity> specificities = new ArrayList<ItemSpecificity>();
    public long orderIndex;
    public long traktirId;
}
