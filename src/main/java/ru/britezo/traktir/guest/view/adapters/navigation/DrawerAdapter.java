/*
 * Supplies the navigation drawer with a fixed list of entries, each opening one content page, and
 * draws every entry as a title with an icon. The list is built once in the constructor. getView
 * reuses row views through a holder. For the order entry it reads the number of items in the
 * opened order from the database at bind time, and shows that number as a badge when it is not
 * zero.
 */
package ru.britezo.traktir.guest.view.adapters.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;

public class DrawerAdapter extends BaseAdapter {

  /**
   * Fixed at construction; positions follow the order of the add calls below.
   */
  private final List<DrawerItem> items = new ArrayList<>();

  private LayoutInflater inflater;
  private DBHelper dbHelper;
  private final Context context;

  public DrawerAdapter(Context context) {

    this.context = context;
    dbHelper = DBHelper.get(context);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The first argument is the page (content type) the item opens; -1 quits
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANTS, R.string.restaurants, R.drawable.ic_restaurant_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_MENU, R.string.menu, R.drawable.ic_menu_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_ORDER, R.string.order, R.drawable.ic_order_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_PROFILE, R.string.profile, R.drawable.ic_profile_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY, R.string.orders_history, R.drawable.ic_order_history_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_NEWS, R.string.news, R.drawable.ic_news_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_FAVORITES, R.string.favorites, R.drawable.ic_favorites_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANT, R.string.about_restaurant, R.drawable.ic_about_selector));
    items.add(new DrawerItem(TraktirFragment.CONTENT_TYPE_QUIT, R.string.quit, R.drawable.ic_exit_selector));
  }

  @Override
  public int getCount() {

    return items.size();
  }

  @Override
  public DrawerItem getItem(int position) {

    return items.get(position);
  }

  @Override
  public long getItemId(int position) {

    // Every entry reports id 0, so callers identify an entry by its position or by the content
    // type from getItem.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;
    View view = convertView;

    // Views are inflated once and their child views are cached in a holder kept in the tag, so
    // recycled rows skip the lookups.
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_drawer, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.textView = (TextView) view.findViewById(android.R.id.text1);
      viewHolder.countView = (TextView) view.findViewById(R.id.count);
      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }

    setTextView(viewHolder, position);
    setCountView(viewHolder, position);
    return view;
  }

  private void setCountView(final ViewHolder viewHolder, final int position) {

    final DrawerItem item = getItem(position);

    // Only the order page shows a counter
    if (item.getContentType() == TraktirFragment.CONTENT_TYPE_ORDER) {

      // The count is queried on every bind of this row, so binding the list again after the order
      // changes is enough to refresh the badge.
      int orderCount = getOrderCount();

      // A count of zero hides the badge; a count of 3 shows the text "3".
      if (orderCount == 0) {
        viewHolder.countView.setVisibility(View.GONE);
      } else {
        viewHolder.countView.setVisibility(View.VISIBLE);
        viewHolder.countView.setText(orderCount + "");
        viewHolder.countView.setFocusable(false);
        viewHolder.countView.setFocusableInTouchMode(false);
      }

    } else {
      // The badge is hidden explicitly because a recycled row may come from the order entry with
      // its badge still visible.
      viewHolder.countView.setVisibility(View.GONE);
    }
  }

  private int getOrderCount() {

    // The opened order is looked up for the current restaurant and delivery mode, and its virtual
    // item count becomes the badge.
    long orderId = dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery(), false);
    return dbHelper.getOpenedOrderVirtualCount(orderId);
  }

  private void setTextView(final ViewHolder viewHolder, final int position) {

    // Padding and focusability are reapplied on every bind. Non-focusable children leave focus and
    // item clicks to the list row.
    viewHolder.textView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left),
            0,
            context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_right),
            0);

    final DrawerItem item = getItem(position);

    viewHolder.textView.setText(item.getTitleRes());
    viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
    viewHolder.textView.setFocusable(false);
    viewHolder.textView.setFocusableInTouchMode(false);

  }

  private class ViewHolder {

    public TextView textView;
    public TextView countView;
  }
}
