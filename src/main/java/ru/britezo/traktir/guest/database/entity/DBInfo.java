/*
 * Stored record that adds one long value, dateLastUpdate, to the inherited _id.
 */
package ru.britezo.traktir.guest.database.entity;

public class DBInfo extends DBEntity {
    public long dateLastUpdate;
}
