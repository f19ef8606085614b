/*
 * Base for stored records: _id holds the row id, and 0 marks an entity that isEmpty.
 */
package ru.britezo.traktir.guest.database.entity;

import java.io.Serializable;

public class DBEntity implements Serializable {
    public long _id;

    public DBEntity(long id) {
        _id = id;
    }

    public DBEntity() {
        _id = 0;
    }

    public boolean isEmpty() {
        return _id == 0;
    }
}
