/*
 * An order item plus its product name and whether specificities apply to it.
 */
package ru.britezo.traktir.guest.view.adapters.orders;

import ru.britezo.traktir.guest.database.entity.OrderItem;

public class OrderItemExtended extends OrderItem {
  public String name;
  public boolean hasSpecificities;
}
