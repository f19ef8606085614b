/*
 * Stored record tying a restId to a date, a type and a posted flag.
 */
package ru.britezo.traktir.guest.database.entity;

public class Favorite extends DBEntity {
    public long date;
    public long restId;
    public int type;
    public boolean isPosted;
}
