/*
 * Stored record with a code, name, count and item uniqId string.
 */
package ru.britezo.traktir.guest.database.entity;

public class ItemSpecificity extends DBEntity {
    public String foCode = "";
    public String name = "";
    public int count;
    public String itemUniqId = "";
}
