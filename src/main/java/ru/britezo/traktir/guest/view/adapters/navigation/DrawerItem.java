/*
 * Immutable drawer entry: the content type it opens plus the resource ids for its title and icon.
 * The constructor takes the title before the icon, unlike the field order.
 */
package ru.britezo.traktir.guest.view.adapters.navigation;

public class DrawerItem {

  final int contentType;
  final int iconRes;
  final int titleRes;

  public DrawerItem(int contentType, int titleRes, int iconRes) {

    this.contentType = contentType;
    this.iconRes = iconRes;
    this.titleRes = titleRes;
  }

  public int getContentType() {

    return contentType;
  }

  public int getIconRes() {

    return iconRes;
  }

  public int getTitleRes() {

    return titleRes;
  }
}
