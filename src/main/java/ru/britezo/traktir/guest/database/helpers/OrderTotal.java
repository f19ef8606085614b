/*
 * Holds three public mutable float values with no behaviour or validation.
 */
package ru.britezo.traktir.guest.database.helpers;

public class OrderTotal {
    public float total, count, countVirtual;
}
