/*
 * Lists past orders, newest first, from one SQLite query that builds each order's item summary,
 * total, restaurant name and currency. After the views are bound it sets the empty view and fills
 * the list. The adapter is created once; later calls swap in a fresh cursor. Tapping a row hands
 * the row id to the host when the host implements Callback.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.adapters.OrdersCursorAdapter;

@EFragment(R.layout.list_orders_history)
public class OrdersHistoryFragment extends TraktirFragment {

    /**
     * Column aliases produced by getOrdersCursor. The from array maps six of them onto the item
     * layout's views, so renaming an alias in the SQL means renaming it here too.
     */
    private final String ORDERS_HISTORY_ORDER_ID = "_id";
    private final String ORDERS_HISTORY_DATE = "hist_date";
    private final String ORDERS_HISTORY_ITEMS = "hist_items";
    private final String ORDERS_HISTORY_TOTAL = "hist_total";
    private final String ORDERS_HISTORY_REST_NAME = "hist_rest_name";
    private final String ORDERS_HISTORY_REST_CUR = "hist_rest_curr";
    private final String ORDERS_HISTORY_DELIVERY_MODE = "hist_rest_delivery_mode";
    private final String ORDERS_HISTORY_TRAKTIR_ID = "hist_tr_id";

    /*
     * Views
     */

    @ViewById(R.id.listview_orders)
    protected ListView listViewOrders;

    @ViewById(R.id.empty_view)
    protected View emptyView;


    public OrdersHistoryFragment() {
        contentType = CONTENT_TYPE_ORDER_HISTORY;
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.orders_history);
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface Callback {
        void onClickHistoryFragment(long orderId);
    }

    @AfterViews
    protected void init() {
        initListView();
        updateList();
    }

    private void initListView() {
        // The empty view shows whenever the adapter has no rows, e.g. before any order meets the
        // query's filter.
        listViewOrders.setEmptyView(emptyView);
    }

    private void updateList() {
        // The first call builds the adapter from the aliases and view ids, paired by position:
        // hist_date goes to order_date, hist_items to order_items, and so on.
        if (listViewOrders.getAdapter() == null) {
            String[] from = {ORDERS_HISTORY_DATE, ORDERS_HISTORY_ITEMS, ORDERS_HISTORY_TOTAL, ORDERS_HISTORY_REST_NAME, ORDERS_HISTORY_REST_CUR, ORDERS_HISTORY_DELIVERY_MODE};
            int[] to = {R.id.order_date, R.id.order_items, R.id.order_total, R.id.restaurant, R.id.currency, R.id.label};

            OrdersCursorAdapter orderAdapter = new OrdersCursorAdapter(getActivity(), R.layout.list_item_order, getOrdersCursor(), from, to);
            listViewOrders.setAdapter(orderAdapter);
            listViewOrders.setOnItemClickListener(onListItemClickListener);
        } else {
            ((OrdersCursorAdapter) listViewOrders.getAdapter()).changeCursor(getOrdersCursor());
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter's cursor closes with the view; a new view gets a new adapter.
        ((OrdersCursorAdapter) listViewOrders.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    private Cursor getOrdersCursor() {
        String sbqr1Alias = "sbqr1";
        // Innermost query: one row per item per order, summing that item's counts and totals,
        // restricted to orders whose order_status is 1.
        String sbqr1 = "select order_items.item_id as item_id," +
                        "orders.ord_delivery_status as hist_rest_delivery_mode," +
                        "sum(order_items.order_count) as order_count," +
                        "sum(order_items.order_total) as order_total," +
                        "orders._id as _id," +
                        "orders.rest_id as rest_id," +
                        "max(orders.date) as date" +
        " from orders inner join order_items on orders._id=order_items.order_id and orders.order_status=1" +
        " group by order_items.item_id,orders._id,orders.rest_id" +
        " order by order_items.order_index";

        // whole counts are shown without a fractional part
        String sbqr2Alias = "sbqr2";
        // Middle query: one row per order. Each item is named by joining products on both item id
        // and restaurant id, and the lines are joined with a newline, e.g. "A x 2\nB x 1.5". A
        // missing product name makes that line null, and group_concat drops null values.
        String sbqr2 = "select "+sbqr1Alias+"._id as _id,"+sbqr1Alias+".hist_rest_delivery_mode as hist_rest_delivery_mode,group_concat(products.prod_name || ' x ' || (case when "+sbqr1Alias+".order_count=cast("+sbqr1Alias+".order_count as integer) then cast("+sbqr1Alias+".order_count as integer) else "+sbqr1Alias+".order_count end),'\n') as hist_items,sum("+sbqr1Alias+".order_total) as order_total,max("+sbqr1Alias+".date) as date,"+sbqr1Alias+".rest_id as rest_id" +
                " from (" +sbqr1+
                ") as "+sbqr1Alias+" left join products on "+sbqr1Alias+".item_id=products.product_id and "+sbqr1Alias+".rest_id=products.rest_id" +
                " group by "+sbqr1Alias+"._id,"+sbqr1Alias+".rest_id";

        // Outer query adds the restaurant name, currency and the order's tr_id, renames columns to
        // the hist_ aliases and sorts by date descending. _id is kept as the row id that the
        // cursor adapter and the click listener rely on.
        String sql = "select "+sbqr2Alias+"._id as _id,"+sbqr2Alias+".hist_items as hist_items,"+sbqr2Alias+".date as hist_date,"+sbqr2Alias+".hist_rest_delivery_mode as hist_rest_delivery_mode,"+sbqr2Alias+".order_total as hist_total,orders.tr_id as hist_tr_id," +
                        "restaurants.rest_name as hist_rest_name,restaurants.currency as hist_rest_curr" +
                " from "+ "("+sbqr2+") as "+sbqr2Alias+" left join restaurants on "+sbqr2Alias+".rest_id=restaurants._id" +
                " left join orders on "+sbqr2Alias+"._id=orders._id and "+sbqr2Alias+".rest_id=orders.rest_id" +
                " order by "+sbqr2Alias+".date desc";

        // Null selection arguments, since the statement has no placeholders.
        return dbHelper.rawQuery(sql, null);
    }

    AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The id parameter carries the row's item id, which a cursor adapter takes from the
            // _id column, so the host receives the order id; hosts without Callback ignore the
            // tap.
            Object lastActivity = getHostParent();
            if (lastActivity instanceof Callback)
                ((Callback) lastActivity).onClickHistoryFragment(id);
        }
    };
}
