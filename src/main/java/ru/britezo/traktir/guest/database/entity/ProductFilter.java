/*
 * Filter record filled from a SmartCursor row's tr_id and name columns; setBy returns this so it
 * can be chained.
 */
package ru.britezo.traktir.guest.database.entity;

import ru.britezo.database.SmartCursor;

public class ProductFilter extends DBEntity {
    public long trId;
    public String name;

    public ProductFilter setBy(SmartCursor cur) {
        trId = cur.getLong("tr_id");
        name = cur.getString("name");
        return this;
    }
}
