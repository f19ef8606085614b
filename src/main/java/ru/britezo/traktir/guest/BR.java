/*
 * Declares one int constant, _all, equal to zero.
 */
package ru.britezo.traktir.guest;

public class BR {
    public static final int _all = 0;
}
