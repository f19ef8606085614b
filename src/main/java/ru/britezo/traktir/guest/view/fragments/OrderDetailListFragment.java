/*
 * Shows the products of one past order as a list and lets the guest order them again or mark them
 * as favorites. After the views are bound, init loads the order by orderId and only then builds
 * the list cursor from it, because the query needs that order. A tap on a row is passed to the
 * host through Callback. The order button starts a chain of activities (units group, then
 * specificities) whose results come back through onActivityResult and end with the product added
 * to the currently opened order.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.Restaurant;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.UnitsGroupActivity;
import ru.britezo.traktir.guest.view.adapters.OrderCursorAdapter;

@EFragment(R.layout.list_orders_history)
public class OrderDetailListFragment extends TraktirFragment implements
        OrderCursorAdapter.Callback {
    /**
     * Request codes tell onActivityResult which screen answered; a units-group result leads to a
     * second request under the specificities code.
     */
    private static final int REQUEST_SPECIFICITIES_ACTIVITY = 205;
    private static final int REQUEST_UNITS_GROUP_ACTIVITY = 210;
    @ViewById(R.id.listview_orders)
    protected ListView listViewOrder;
    @ViewById(R.id.empty_view)
    protected TextView emptyView;
    /**
     * Filled from the fragment arguments; it stays 0 when none is given, and initData then looks
     * up order 0.
     */
    @FragmentArg
    protected long orderId = 0;
    private Order order;

    public OrderDetailListFragment() {
        contentType = CONTENT_TYPE_ORDER_HISTORY_DETAIL;
    }

    @AfterViews
    protected void init() {
        // The order must be loaded first, since getOrderCursor reads its restId, _id and
        // deliveryStatus.
        initData();
        initListView();
        updateListView();
    }

    private void initListView() {
        listViewOrder.setEmptyView(emptyView);
        // The empty text names the current restaurant from AppManager, not the restaurant stored
        // on the order.
        Restaurant restaurant = dbHelper.getRestaurantById(AppManager
                .getRestId());
        emptyView.setText(getString(R.string.order_detail_empty_info,
                restaurant.name));
    }

    private void initData() {
        order = dbHelper.getOrderById(orderId);
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.orders_history);
    }

    private void updateListView() {
        // The first call builds the adapter and click listener; later calls, such as after a
        // favorite toggle, only hand the adapter a fresh cursor through changeCursor.
        if (listViewOrder.getAdapter() == null) {
            // Columns and views pair by position: prod_name goes to product_title, price to
            // product_price, product_id to the to_order button and is_favorite to the favorite
            // toggle.
            String[] fromColumns = {"prod_name",
                    "description", "price",
                    "image_url_mini", "product_id",
                    "is_favorite"};
            int[] toViews = {R.id.product_title, R.id.product_description,
                    R.id.product_price, R.id.product_image, R.id.to_order,
                    R.id.toggle_favorite_product};
            OrderCursorAdapter adapter = new OrderCursorAdapter(getActivity(),
                    R.layout.list_item_product, getOrderCursor(), fromColumns,
                    toViews, this);
            listViewOrder.setAdapter(adapter);
            listViewOrder.setOnItemClickListener(onListItemClickListener);
        } else {
            ((OrderCursorAdapter) listViewOrder.getAdapter())
                    .changeCursor(getOrderCursor());
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter's cursor closes with the view; a new view gets a new adapter.
        ((OrderCursorAdapter) listViewOrder.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    private Cursor getOrderCursor() {
        String subqOrderItemsName = "subq1";
        // Groups this order's items by product name and keeps the highest order_index for each
        // name; a name ordered at indices 2 and 5 yields one row with 5, and that value sets its
        // place in the list.
        String subqOrderItems = "select products.prod_name as prod_name,"
                + "max(order_items.order_index) as order_index"
                + " from order_items"
                + " inner join products"
                + " on products.product_id=order_items.item_id"
                + " and products.rest_id=order_items.rest_id"
                + " and order_items.rest_id="
                + order.restId
                + " and order_items.order_id="
                + order._id + " group by prod_name";
        String whereStatement = " where ";
        // Delivery orders keep products with delivery status 2 or 3 and other orders keep 1 or 3,
        // so status 3 shows in both cases.
        if (order.deliveryStatus == Order.DELIVERY) {
            whereStatement += "(products.prod_delivery_status=2 or products.prod_delivery_status=3)";
        } else {
            whereStatement += "(products.prod_delivery_status=1 or products.prod_delivery_status=3)";
        }
        // Joins products back by name within the current restaurant, keeps rows with
        // product_status 1 that are not groups, and left-joins favorites of type 0, so a product
        // with no favorite row gets is_favorite 0 instead of null.
        String query = "select "
                + "products._id as _id,"
                + "products.prod_name as prod_name,"
                + "products.description as description,"
                + "products.image_url_mini as image_url_mini,"
                + "products.price as price,"
                + "products.product_id as product_id,"
                + "products.rest_id as rest_id,"
                + "ifnull(favorites.is_favorite,0) as is_favorite"
                + " from products"
                + " inner join ("
                + subqOrderItems
                + ") as "
                + subqOrderItemsName
                + " on products.prod_name="
                + subqOrderItemsName
                + ".prod_name"
                + " and products.rest_id="
                + AppManager.getRestId()
                + " and products.product_status=1"
                + " and products.is_group=0"
                + " left join favorites"
                + " on products.product_id=favorites._id"
                + " and products.rest_id=favorites.rest_id"
                + " and favorites.type=0"
                + whereStatement
                + " order by "
                + subqOrderItemsName
                + ".order_index";
        return dbHelper.rawQuery(query, null);
    }

    AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            Cursor productCursor = (Cursor) adapterView
                    .getItemAtPosition(position);
            // The row's product_id and rest_id come from the query columns of the same names.
            long productId = productCursor.getLong(productCursor
                    .getColumnIndex("product_id"));
            long restId = productCursor.getLong(productCursor
                    .getColumnIndex("rest_id"));
            // Two lookups are made: first the clicked product's parent_id, then that parent, to
            // learn whether the parent is a units group.
            Product product = dbHelper.getProduct(productId, restId,
                    "parent_id");
            product = dbHelper.getProduct(product.parentId, restId,
                    "product_id", "prod_is_units_group");
            // A product inside a units group is shown via its group
            if (product.isUnitsGroup) {
                productId = product.productId;
            }
            // The click is dropped when the host does not implement Callback.
            Object hostParent = getHostParent();
            if (hostParent instanceof Callback) {
                ((Callback) hostParent).onClickProduct(productId, restId,
                        orderId);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SPECIFICITIES_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // Stays null when the result carries no specificities key, and addOrder then
                    // receives null.
                    List<ItemSpecificity> specificities = null;
                    Bundle extras = data.getExtras();
                    if (extras.containsKey("specificities")) {
                        specificities = new ArrayList<ItemSpecificity>();
                        List<String> specCodes = extras
                                .getStringArrayList("specificities");
                        List<Integer> specCounts = extras
                                .getIntegerArrayList("specificities_counts");
                        // Codes and counts are parallel lists matched by index; indexOf returns
                        // the first match, so a code listed twice takes the count at its first
                        // position both times.
                        for (String specCode : specCodes) {
                            ItemSpecificity itemSpecificity = new ItemSpecificity();
                            itemSpecificity.foCode = specCode;
                            itemSpecificity.count = specCounts.get(specCodes
                                    .indexOf(specCode));
                            specificities.add(itemSpecificity);
                        }
                    }
                    long productId = extras.getLong("product_id");
                    long restId = extras.getLong("restaurant_id");
                    // The product goes into the restaurant's currently opened order for the
                    // present delivery mode, not into the past order on screen, in the product's
                    // own multiplicity.
                    long openedOrderId = dbHelper.getOpenedOrderId(
                            AppManager.getRestId(), AppManager.isDelivery());
                    Product product = dbHelper.getProduct(productId, restId);
                    dbHelper.addOrder(product, openedOrderId,
                            product.multiplicity, specificities);
                    Toast.makeText(getActivity(),
                            R.string.added_to_order,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_UNITS_GROUP_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    // The chosen unit is passed on to the specificities screen, and its result
                    // comes back under REQUEST_SPECIFICITIES_ACTIVITY, where it is added.
                    Intent specActivity = new Intent(getActivity(),
                            SpecificitiesActivity.class);
                    specActivity.putExtra("product_id", extras
                            .getLong("unit_product_id"));
                    specActivity.putExtra("restaurant_id",
                            extras.getLong("restaurant_id"));
                    startActivityForResult(specActivity,
                            REQUEST_SPECIFICITIES_ACTIVITY);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickToOrder(long productTraktirId) {
        Order openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(),
                AppManager.isDelivery());
        // An opened order in precheck status takes no more items, so only an error toast is shown.
        if (openedOrder.status == DBHelper.ORDER_STATUS_PRECHECK) {
            Toast.makeText(getActivity(),
                    R.string.error_order_status_prior_check,
                    Toast.LENGTH_LONG).show();
        } else {
            Product product = dbHelper.getProduct(productTraktirId,
                    AppManager.getRestId(), "product_id",
                    "prod_is_units_group");
            // A units group first lets the guest pick a unit, while a plain product goes straight
            // to specificities.
            if (product.isUnitsGroup) {
                Intent unitsActivity = new Intent(getActivity(),
                        UnitsGroupActivity.class);
                unitsActivity.putExtra("product_id",
                        product.productId);
                unitsActivity.putExtra("restaurant_id",
                        AppManager.getRestId());
                startActivityForResult(unitsActivity,
                        REQUEST_UNITS_GROUP_ACTIVITY);
            } else {
                Intent specActivity = new Intent(getActivity(),
                        SpecificitiesActivity.class);
                specActivity.putExtra("product_id", product.productId);
                specActivity.putExtra("restaurant_id",
                        AppManager.getRestId());
                startActivityForResult(specActivity,
                        REQUEST_SPECIFICITIES_ACTIVITY);
            }
        }
    }

    @Override
    public void onClickFavorite(long productId, boolean isFavorite) {
        dbHelper.setProductFavorite(productId, AppManager.getRestId(), isFavorite);
        // Requeries the list so the toggled is_favorite value appears.
        updateListView();
    }

    /**
     * Notified by this fragment when a product in the list is clicked, if the
     * host implements it.
     */
    public interface Callback {
        public void onClickProduct(long productId, long restId, long orderId);
    }
}
