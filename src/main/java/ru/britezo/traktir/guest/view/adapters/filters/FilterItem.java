/*
 * Pairs a product filter with its current three-state status. The filter is fixed at construction,
 * and only the status changes later, through setStatus.
 */
package ru.britezo.traktir.guest.view.adapters.filters;

import ru.britezo.traktir.guest.database.entity.ProductFilter;

public class FilterItem {

  private ProductFilter filter;
  private FilterStatus status;

  public FilterItem(ProductFilter filter, FilterStatus status) {

    this.filter = filter;
    this.status = status;
  }

  public ProductFilter getFilter() {

    return filter;
  }

  public FilterStatus getStatus() {

    return status;
  }

  public void setStatus(FilterStatus status) {

    this.status = status;
  }
}
