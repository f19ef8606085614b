/*
 * Specificity record with a code, name, status, group flags and group id, a restId and a gravity
 * value.
 */
package ru.britezo.traktir.guest.database.entity;

public class Specificity extends DBEntity {
    public String foCode = "";
    public String name = "";
    public int status;
    public boolean isCommon;
    public long restId;
    public boolean repeat;
    public boolean oneInGroup;
    public boolean isGroup;
    public String groupId = "";
    public int gravity;
}
