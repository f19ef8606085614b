/*
 * Builds the list of items in the currently opened order from the local database, and binds each
 * one to a swipeable row with quantity controls, a status badge and its specificity labels.
 * updateItems runs one SQL query and folds the rows into OrderItemExtended objects with their
 * specificities, then notifies the list. The overridden notifyDataSetChanged first drops items
 * whose count is zero or less. getView reuses row views through a holder and hands off to
 * setupStatus and setupSpecificitiesView. Taps reach a ClickViewsListener through shared click
 * handlers that read the item from the tapped view's tag, so every bind must set those tags.
 */
package ru.britezo.traktir.guest.view.adapters.orders;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.OrderItem;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

public class OrderItemsAdapter extends BaseAdapter {

  /**
   * Rebuilt from scratch by each updateItems call; the views read it only through getCount and
   * getItem.
   */
  private List<OrderItemExtended> items;
  private LayoutInflater inflater;
  private Context context;
  private ClickViewsListener listener;
  private int textColorBlack;
  private int textColorGrey;
  /**
   * True when the opened order has the precheck status. It is set in updateItems and used both to
   * filter rows in the query and to override the per-item colors in setupStatus.
   */
  private boolean isPrecheck;
  /**
   * Shown next to every price; it stays null until setMenuCurrency is called.
   */
  private String menuCurrency;

  /**
   * These click handlers are shared by all rows. Each relies on getView or setupSpecificitiesView
   * having stored the row's item in the tapped view's tag.
   */
  private View.OnClickListener onClickCount = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (listener != null) {
        listener.onClickCount((OrderItem) v.getTag());
      }
    }
  };

  private View.OnClickListener onClickButtonDec = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (listener != null) {
        listener.onClickButtonDec((OrderItem) v.getTag());
      }
    }
  };

  private View.OnClickListener onClickButtonInc = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      if (listener != null) {
        listener.onClickButtonInc((OrderItem) v.getTag());
      }
    }
  };

  private View.OnClickListener onClickSetSpecificities = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      // The tapped view is disabled before the listener runs. setupSpecificitiesView inflates
      // fresh views on every bind, so the view stays disabled only until the row is bound again.
      v.setEnabled(false);
      if (listener != null) {
        listener.onClickSetSpecificities((OrderItem) v.getTag());
      }
    }
  };

  /**
   * Receives the item behind a tapped control; the adapter itself never writes counts or
   * specificities.
   */
  public interface ClickViewsListener {
    void onClickCount(final OrderItem orderItem);
    void onClickButtonDec(final OrderItem orderItem);
    void onClickButtonInc(final OrderItem orderItem);
    void onClickSetSpecificities(final OrderItem orderItem);
  }

  /**
   * The context and listener are stored before updateItems runs, because loading reads the
   * database through the context and ends in notifyDataSetChanged.
   */
  public OrderItemsAdapter(final Context context, final ClickViewsListener listener) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.listener = listener;
    textColorBlack = context.getResources().getColor(R.color.black);
    textColorGrey = context.getResources().getColor(R.color.gray);
    updateItems();
  }

  /**
   * Returns this so the call can be chained onto the constructor.
   */
  public OrderItemsAdapter setMenuCurrency(final String menuCurrency) {
    this.menuCurrency = menuCurrency;

    return this;
  }

  /**
   * Re-reads the opened order for the current restaurant and delivery mode. The inner query joins
   * order items to their products and keeps only items with a positive count and a status other
   * than 80; for a precheck order it also excludes 60, 70 and 75. Its left join to
   * order_specificities yields one row per specificity, or a single row with empty specificity
   * columns. The outer query adds each specificity's name by code within the restaurant and sorts
   * by order_index.
   */
  public void updateItems() {
    final DBHelper dbHelper = DBHelper.get(context);
    items = new ArrayList<>();
    long orderId = dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery());
    isPrecheck = dbHelper.getOrderById(orderId, "order_status").status == DBHelper.ORDER_STATUS_PRECHECK;

    // When the restaurant has common specificities, every item may take them, whatever its
    // product's group.
    boolean isCommonSpecificities = dbHelper.isCommonSpecificitiesExists(AppManager.getRestId());

    String queryItems = "select "
            + "order_items._id,"
            + "order_items.order_count,"
            + "order_items.uniq_id,"
            + "order_items.price,"
            + "order_items.item_id,"
            + "order_items.item_status,"
            + "order_items.item_status,"
            + "order_items.uniq_id,"
            + "order_items.order_index,"
            + "products.prod_name,"
            + "products.prod_spec_group_id,"
            + "order_specificities.order_spec_code,"
            + "order_specificities.order_spec_count"
            + " from order_items"
            + " inner join products on "
              + "order_items.item_id"
            + "=products.product_id"
              + " and order_items.order_count>0"
              + " and order_items.item_status!=80"
              + (!isPrecheck ? "" : (" and item_status!=60"
              + " and item_status!=70"
              + " and item_status!=75"))
              + " and order_items.order_id=" + orderId
              + " and products.rest_id=" + AppManager.getRestId()
            + " left join order_specificities on "
              + "order_items.uniq_id"
            + "=order_specificities.order_spec_item_uniq_id";

    final String tempTable = "temp_table";

    // ifnull turns a missing product group into an empty string, so the check in the loop below
    // can call length() without a null check.
    String query = "select "
            + tempTable + "._id as _id,"
            + tempTable + ".order_count as order_count,"
            + tempTable + ".uniq_id as uniq_id,"
            + tempTable + ".price as price,"
            + tempTable + ".item_id as item_id,"
            + tempTable + ".item_status as item_status,"
            + tempTable + ".uniq_id as uniq_id,"
            + tempTable + ".order_index as order_index,"
            + tempTable + ".prod_name as prod_name,"
            + "ifnull(" + tempTable + ".prod_spec_group_id,'') as prod_spec_group_id,"
            + tempTable + ".order_spec_code as order_spec_code,"
            + tempTable + ".order_spec_count as order_spec_count,"
            + "specificities.spec_name as spec_name"
            + " from (" + queryItems + ") as " + tempTable
            + " left join specificities on " + tempTable + ".order_spec_code"
              + "=spec_fo_code and spec_rest_id=" + AppManager.getRestId()
            + " order by " + tempTable + ".order_index";

    Cursor cursor = dbHelper.rawQuery(query, null);

    // Starts as a placeholder. Each time the _id changes, a new item is created and appended, and
    // later rows with the same _id only add specificities, so this works only while all rows of
    // one item arrive together. Example: item 7 with two specificities gives two rows with _id 7;
    // the first creates the item and adds one specificity, the second adds the other.
    OrderItemExtended item = new OrderItemExtended();

    // Rows come one per specificity, so consecutive rows may belong to the same item
    while (cursor.moveToNext()) {

      final int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
      if (item._id != itemId) {
        item = new OrderItemExtended();
        item._id = itemId;
        item.count = cursor.getFloat(cursor.getColumnIndex("order_count"));
        item.uniqId = cursor.getString(cursor.getColumnIndex("uniq_id"));
        item.price = cursor.getFloat(cursor.getColumnIndex("price"));
        item.productId = cursor.getLong(cursor.getColumnIndex("item_id"));
        item.status = cursor.getInt(cursor.getColumnIndex("item_status"));
        item.uniqId = cursor.getString(cursor.getColumnIndex("uniq_id"));
        item.orderIndex = cursor.getLong(cursor.getColumnIndex("order_index"));
        item.name = cursor.getString(cursor.getColumnIndex("prod_name"));
        // restId is not selected by the query; it is filled from the current restaurant, which the
        // query already filtered on.
        item.restId = AppManager.getRestId();
        // Example: with no common specificities and a product group of '', hasSpecificities stays
        // false and the row hides its specificity area.
        if (isCommonSpecificities || cursor.getString(cursor.getColumnIndex("prod_spec_group_id")).length() > 0) {
          item.hasSpecificities = true;
        }
        items.add(item);
      }

      // Only a positive count makes a specificity. The single row for an item without
      // specificities has a null count, which the cursor reads as 0, so that row adds nothing.
      final int specCount = cursor.getInt(cursor.getColumnIndex("order_spec_count"));
      if (specCount > 0) {
        ItemSpecificity specificity = new ItemSpecificity();
        specificity.foCode = cursor.getString(cursor.getColumnIndex("order_spec_code"));
        specificity.count = specCount;
        // Links the specificity to its item through the uniqId read from that item's first row.
        specificity.itemUniqId = item.uniqId;
        specificity.name = cursor.getString(cursor.getColumnIndex("spec_name"));
        item.specificities.add(specificity);
      }
    }

    // notifyDataSetChanged also prunes items whose count is zero or less before the list redraws.
    cursor.close();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {

    return items == null ? 0 : items.size();
  }

  @Override
  public OrderItemExtended getItem(int i) {

    // Returns null when the list is empty instead of throwing; on a non-empty list an out-of-range
    // index still throws from List.get.
    return getCount() > 0 ? items.get(i) : null;
  }

  @Override
  public long getItemId(int i) {

    // Needs a non-empty adapter, since getItem returns null when there are no items.
    return getItem(i)._id;
  }

  /**
   * Linear scan that compares uniqId ignoring case; returns the first match, or null when none
   * matches.
   */
  public OrderItemExtended getItem(final String uniqId) {

    OrderItemExtended findItem = null;
    for (OrderItemExtended item : items) {
      if (item.uniqId.equalsIgnoreCase(uniqId)) {
        findItem = item;
        break;
      }
    }
    return findItem;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;
    View view = convertView;
    // A new row looks up its views and attaches the click handlers once; a recycled row reuses the
    // holder from its tag and is only rebound below.
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_order_item, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.title = (TextView) view.findViewById(R.id.title);
      viewHolder.count = (TextView) view.findViewById(R.id.count);
      viewHolder.count.setOnClickListener(onClickCount);
      viewHolder.buttonDec = view.findViewById(R.id.button_dec);
      viewHolder.buttonDec.setOnClickListener(onClickButtonDec);
      viewHolder.buttonInc = view.findViewById(R.id.button_inc);
      viewHolder.buttonInc.setOnClickListener(onClickButtonInc);
      viewHolder.price = (TextView) view.findViewById(R.id.price);
      viewHolder.currency = (TextView) view.findViewById(R.id.currency);
      viewHolder.status = view.findViewById(R.id.status_view);
      viewHolder.specificities = (FlowLayout) view.findViewById(R.id.layout_specificities);
      viewHolder.indicator = (TextView) view.findViewById(R.id.back_text);
      viewHolder.backView = view.findViewById(R.id.back);

      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }

    ((SwipeListView) parent).recycle(view, position);

    // The recycle call above casts parent to SwipeListView, so this adapter can only back that
    // list.
    final OrderItemExtended item = getItem(position);
    viewHolder.title.setText(item.name);
    // The count, increment and decrement views carry the item as their tag, so the shared click
    // handlers can pass it to the listener.
    viewHolder.count.setTag(item);
    viewHolder.count.setText(AppManager.floatFormatting(item.count));

    viewHolder.currency.setText(menuCurrency);
    viewHolder.buttonInc.setTag(item);
    viewHolder.buttonDec.setTag(item);
    viewHolder.price.setText(AppManager.floatFormatting(item.price));

    setupStatus(viewHolder, item);
    setupSpecificitiesView(viewHolder, item);

    return view;
  }

  /**
   * Editing controls follow the item's own status. Colors and label follow the order's precheck
   * state first, then the item status.
   */
  private void setupStatus(final ViewHolder viewHolder, final OrderItemExtended item) {

    // Status 0 is a new item that has not been sent yet and can still be edited
    if (item.status == DBHelper.ORDER_ITEM_STATUS_VIRTUAL) {
      viewHolder.buttonDec.setVisibility(View.VISIBLE);
      viewHolder.buttonInc.setVisibility(View.VISIBLE);
      viewHolder.count.setEnabled(true);

    } else {
      // INVISIBLE rather than GONE keeps the buttons' space, so the row layout does not shift
      // between editable and sent items.
      viewHolder.buttonDec.setVisibility(View.INVISIBLE);
      viewHolder.buttonInc.setVisibility(View.INVISIBLE);
      viewHolder.count.setEnabled(false);
    }

    // A precheck order paints every row with the same precheck color and label, whatever each
    // item's status, and skips the switch below.
    if (isPrecheck) {
      viewHolder.status.setBackgroundResource(R.color.order_status_precheck);
      viewHolder.indicator.setText(R.string.prior_check);
      viewHolder.backView.setBackgroundResource(R.color.order_status_precheck);
      return;
    }

    // Several statuses share one look: posted, traktir and not-for-sale show as processed;
    // canceled and stop-list show as discarded; traktir-NA, error and hidden show as an error. Any
    // other status leaves the colors and label unchanged.
    switch (item.status) {

      case DBHelper.ORDER_ITEM_STATUS_VIRTUAL:
        viewHolder.status.setBackgroundResource(R.color.white);
        viewHolder.backView.setBackgroundResource(R.color.white);
        viewHolder.indicator.setText(R.string.new_order_item);
        viewHolder.indicator.setTextColor(textColorBlack);
        break;

      case DBHelper.ORDER_ITEM_STATUS_POSTED:
      case DBHelper.ORDER_ITEM_STATUS_TRAKTIR:
        viewHolder.status.setBackgroundResource(R.color.order_item_status_in_server);
        viewHolder.backView.setBackgroundResource(R.color.order_item_status_in_server);
        viewHolder.indicator.setText(R.string.item_status_processed);
        viewHolder.indicator.setTextColor(textColorBlack);
        break;

      case DBHelper.ORDER_ITEM_STATUS_KITCHEN:
        viewHolder.status.setBackgroundResource(R.color.green);
        viewHolder.backView.setBackgroundResource(R.color.green);
        viewHolder.indicator.setText(R.string.item_status_cooking);
        viewHolder.indicator.setTextColor(textColorGrey);
        break;

      case DBHelper.ORDER_ITEM_STATUS_READY:
        viewHolder.status.setBackgroundResource(R.color.white);
        viewHolder.backView.setBackgroundResource(R.color.white);
        viewHolder.indicator.setText(R.string.ready);
        viewHolder.indicator.setTextColor(textColorBlack);
        break;

      case DBHelper.ORDER_ITEM_STATUS_SHIPPED:
        viewHolder.status.setBackgroundResource(R.color.white);
        viewHolder.backView.setBackgroundResource(R.color.white);
        viewHolder.indicator.setText(R.string.shipped);
        viewHolder.indicator.setTextColor(textColorBlack);
        break;

      case DBHelper.ORDER_ITEM_STATUS_CANCELED:
      case DBHelper.ORDER_ITEM_STATUS_STOP_LIST:
        viewHolder.status.setBackgroundResource(R.color.order_item_status_error);
        viewHolder.backView.setBackgroundResource(R.color.order_item_status_error);
        viewHolder.indicator.setText(R.string.item_status_discarded);
        viewHolder.indicator.setTextColor(textColorGrey);
        break;

      case DBHelper.ORDER_ITEM_STATUS_TRAKTIR_NA:
      case DBHelper.ORDER_ITEM_STATUS_ERROR:
      case DBHelper.ORDER_ITEM_STATUS_HIDDEN:
        viewHolder.status.setBackgroundResource(R.color.order_item_status_error);
        viewHolder.backView.setBackgroundResource(R.color.order_item_status_error);
        viewHolder.indicator.setText(R.string.item_status_error);
        viewHolder.indicator.setTextColor(textColorGrey);
        break;

      case DBHelper.ORDER_ITEM_STATUS_NOT_FOR_SALE:
        viewHolder.status.setBackgroundResource(R.color.order_item_status_in_server);
        viewHolder.backView.setBackgroundResource(R.color.order_item_status_in_server);
        viewHolder.indicator.setText(R.string.item_status_processed);
        viewHolder.indicator.setTextColor(textColorBlack);
        break;

      default:
        break;
    }
  }

  /**
   * Items without specificities hide the area. Otherwise the area is cleared first, because a
   * recycled row may still hold labels from another item.
   */
  private void setupSpecificitiesView(final ViewHolder viewHolder, final OrderItemExtended item) {

    if (item.hasSpecificities) {

      viewHolder.specificities.setVisibility(View.VISIBLE);
      viewHolder.specificities.removeAllViews();
      viewHolder.specificities.setEnabled(true);
      final boolean isVirtualItem = item.status == DBHelper.ORDER_ITEM_STATUS_VIRTUAL;

      for (ItemSpecificity specificity : item.specificities) {
        View itemLayout = inflater.inflate(R.layout.spec_item_title, null);
        TextView textView = (TextView) itemLayout.findViewById(R.id.specificity);
        // Example: a specificity with count 3 reads as its name plus " x 3"; with count 1 only the
        // name is shown.
        final String postfix = specificity.count > 1 ? (" x " + specificity.count) : "";
        textView.setText(specificity.name + postfix);

        // Each label carries the item, so a tap on any label edits the specificities of the whole
        // item; only virtual items respond to taps.
        textView.setTag(item);
        if (isVirtualItem) {
          textView.setOnClickListener(onClickSetSpecificities);
          textView.setClickable(true);
        } else {
          textView.setClickable(false);
        }

        viewHolder.specificities.addView(itemLayout);
      }

      // A virtual item with no specificities gets a modify button instead, since it has no label
      // to tap.
      if (isVirtualItem && item.specificities.isEmpty()) {
        View view = inflater.inflate(R.layout.button_modify, null);
        View button = view.findViewById(R.id.button_modify);
        button.setTag(item);
        button.setOnClickListener(onClickSetSpecificities);
        viewHolder.specificities.addView(view);
      }

    } else {
      viewHolder.specificities.setVisibility(View.GONE);
    }
  }

  @Override
  public void notifyDataSetChanged() {

    // Pruning runs on every notify, not only on reload, so an item whose count dropped to zero or
    // less in memory leaves the list without a new query.
    removeEmptyItems();
    super.notifyDataSetChanged();
  }

  private void removeEmptyItems() {

    // Matches are collected first and removed afterwards, because removing from an ArrayList
    // during a for-each over it throws ConcurrentModificationException.
    List<Object> toRemove = new ArrayList<>();
    for (OrderItemExtended item : items) {
      if (item.count <= 0) {
        toRemove.add(item);
      }
    }

    items.removeAll(toRemove);
  }

  private class ViewHolder {
    private TextView title;
    private TextView count;
    private TextView price;
    private View buttonDec;
    private View buttonInc;
    private View status;
    private TextView indicator;
    private View backView;
    private FlowLayout specificities;
    private TextView currency;
  }
}
