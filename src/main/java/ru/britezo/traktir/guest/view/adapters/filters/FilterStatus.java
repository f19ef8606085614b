/*
 * Lists the three states that a filter item can hold.
 */
package ru.britezo.traktir.guest.view.adapters.filters;

public enum FilterStatus {
  NO_MATTER,
  ENABLED,
  DISABLED
}
