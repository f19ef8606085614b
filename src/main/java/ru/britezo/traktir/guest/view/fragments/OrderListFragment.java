/*
 * Shows the open order's items for the current restaurant in a swipeable list, and lets the guest
 * change counts and specificities and finish the order. updateViews reloads the list, the
 * empty-view text and the complete button from dbHelper. It runs after the views are bound, on
 * each onStart, and on EventBus events received between onStart (register) and onStop
 * (unregister). completeOrder either opens delivery registration, sends the order with
 * SendOrderToServerTask, or first scans a QR code (asking for camera permission if needed) to get
 * a sync id; the results return through onActivityResult and onTaskFinish. Opening item details,
 * the menu and closing the order are passed to the host when it implements Callback.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.database.entity.OrderItem;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.database.helpers.OrderTotal;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.events.OrderChangeEvent;
import ru.britezo.traktir.guest.events.OrderConnectedEvent;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.network.tasks.ConnectToOrderTask;
import ru.britezo.traktir.guest.network.tasks.SendOrderToServerTask;
import ru.britezo.traktir.guest.network.tasks.TaskFinishListener;
import ru.britezo.traktir.guest.network.tasks.TraktirTask;
import ru.britezo.traktir.guest.view.DeliveryRegistrationActivity_;
import ru.britezo.traktir.guest.view.QRCaptureActivity;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.adapters.orders.OrderItemExtended;
import ru.britezo.traktir.guest.view.adapters.orders.OrderItemsAdapter;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.dialogs.SimpleInfoDialog;
import ru.britezo.traktir.guest.view.widgets.BlankSwipeListViewListener;

/**
 * Фрагмент списка заказанных блюд
 */
@EFragment(R.layout.fragment_order)
@OptionsMenu(R.menu.order)
public class OrderListFragment extends TraktirFragment implements TaskFinishListener, OrderItemsAdapter.ClickViewsListener {
	/**
	 * Context menu item ids; onContextItemSelected handles both in one branch and checks the id
	 * again only to decide whether to copy the item.
	 */
	private static final int CONTEXTMENU_REPEAT_ORDER = 1;
	private static final int CONTEXTMENU_CANCEL_ORDER = 2;
	/**
	 * Request codes given to startActivityForResult or setTargetFragment; onActivityResult
	 * switches on them, so each must stay distinct.
	 */
	public static final int REQUEST_ORDER_ID_FROM_QR_CODE_SEND_ORDER = 101;
	public static final int REQUEST_REVIEW_DIALOG = 103;
	public static final int REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER = 104;
	public static final int REQUEST_FROM_DELIVERY = 107;
	private static final int REQUEST_SPECIFICITIES_ACTIVITY = 105;
	private static final String EXTRA_UNIQ_ID = "extra_uniq_id";

	/**
	 * Kept from onCreateOptionsMenu so the event handlers can re-run onPrepareOptionsMenu; it is
	 * null until the menu is created, and onPrepareOptionsMenu skips null.
	 */
	private Menu optionsMenu;
	/**
	 * Request code passed to Utils.requestPermission when asking for the camera before a QR scan.
	 */
	private static final int REQUEST_PERMISSION_CAMERA = 110;

	@ViewById(R.id.listview_orders)
	protected SwipeListView listViewOrder;
	@ViewById(R.id.empty_view)
	protected TextView listViewEmptyView;
	@ViewById(R.id.complete_order)
	protected Button buttonCompleteOrder;

	/**
	 * Created on the first updateListView call; the swipe listener, item clicks and specificity
	 * results all read this instance.
	 */
	private OrderItemsAdapter adapter;

	public OrderListFragment() {
		super();
		// Stores CONTENT_TYPE_ORDER in the contentType field inherited from TraktirFragment.
		contentType = CONTENT_TYPE_ORDER;
	}

	@AfterViews
	protected void init() {
		initListView();
		updateViews();
	}

	private void initListView() {
		listViewOrder.setEmptyView(listViewEmptyView);
		// The left swipe offset is half the screen width, for example 540 px on a screen 1080 px
		// wide.
		listViewOrder.setOffsetLeft(Utils.getScreenSize(getActivity()).x / 2);
		listViewOrder.setSwipeOpenOnLongPress(false);
		listViewOrder.setSwipeListViewListener(swipeListViewListener);
		listViewOrder.setLongClickable(false);
		registerForContextMenu(listViewOrder);
		listViewOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap sends the row's uniqId to the host through onOrderListItemClick; swiping
				// and the context menu are handled separately.
				onOrderListItemClick(adapter, position);
			}
		});
	}

	/**
	 * Asked by SwipeListView for each row before a swipe; the bounds check keeps adapter.getItem
	 * from being called with a position past the adapter's items.
	 */
	private SwipeListViewListener swipeListViewListener = new BlankSwipeListViewListener(){
		@Override
		public int onChangeSwipeMode(int position) {
			// items with status 0 get mode 0, all others keep mode -1
			if (position < adapter.getCount()) {
				OrderItemExtended orderItemExtended = adapter.getItem(position);
				if (orderItemExtended != null && orderItemExtended.status == DBHelper.ORDER_ITEM_STATUS_VIRTUAL) {
					return 0;

				}
			}
			return -1;
		}
	};

	/**
	 * All three parts read the current database state, so this is called whenever order data may
	 * have changed.
	 */
	private void updateViews() {
		updateListView();
		updateEmptyViewLayout();
		updateOrderButton();
	}

	private void updateEmptyViewLayout() {
		// The list shows this text only while the adapter is empty; it includes the name of the
		// current restaurant.
		String restName = dbHelper.getRestaurantById(AppManager.getRestId()).name;
		listViewEmptyView.setText(getString(R.string.order_empty_info, restName));
	}

	@Override
	protected String getInstanceTitle() {
		// For example, traktirId 57 gives the order_with_number string filled with "57"; an order
		// with traktirId 0 or less gets the plain order title.
		Order openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
		return openedOrder.traktirId > 0 ? getString(R.string.order_with_number,
				String.valueOf(openedOrder.traktirId)) : getString(R.string.order);

	}

	private void updateListView() {
		// The first call builds the adapter and sets the menu currency once; later calls reload
		// the items in the existing adapter.
		if(listViewOrder.getAdapter()==null) {
			adapter = new OrderItemsAdapter(getActivity(), this);
			adapter.setMenuCurrency(AppManager.getCurrency());
			listViewOrder.setAdapter(adapter);
		}else{
			adapter.updateItems();
		}
		// Collapses any swiped row so that no row stays open over items that were just reloaded.
		listViewOrder.closeOpenedItems();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Saved so the event handlers can refresh item visibility later without waiting for the
		// system to prepare the menu.
		optionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// menu is null when an event arrives before the options menu exists.
		if (menu != null) {
			Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
			OrderTotal openedOrderTotal = dbHelper.getOpenedOrderTotal(order._id);
			// The cancel action appears only while the open order has at least one virtual item;
			// review appears in demo mode or once the order is connected.
			boolean hasVirtualItems = openedOrderTotal.countVirtual > 0;
			optionsMenu.findItem(R.id.action_cancel_order_items).setVisible(hasVirtualItems);
			menu.findItem(R.id.action_review).setVisible(AppManager.isDemo() || order.isConnected());
			super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes on every start because events posted while the fragment was stopped never
		// reach it; registration follows the refresh.
		updateViews();
		EventBus.getDefault().register(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The onEventMainThread name makes EventBus deliver this on the main thread, so views can be
	 * touched directly.
	 */
	public void onEventMainThread(OrderChangeEvent orderChangeEvent) {
		updateViews();
		onPrepareOptionsMenu(optionsMenu);
	}

	public void onEventMainThread(DatabaseUpdatedEvent event) {
		// Refreshes only when the update touched the orders, products or specificities data.
		if(event.containEntity("orders") || event.containEntity("products") || event.containEntity("specificities")) {
			updateViews();
			onPrepareOptionsMenu(optionsMenu);
		}
	}

	@Override
	public void onTaskFinish(int tasktype, Integer resultCode) {
		// Only a successful result triggers any update. Sending the order also reloads the list
		// before the button and event updates that connecting to an order gets.
		if (resultCode == TraktirTask.RESULT_CODE_SUCCESS){
			switch (tasktype){
				case TraktirTask.CONNECT_TO_ORDER:
					updateOrderButton();
					EventBus.getDefault().post(new OrderConnectedEvent());
					break;
				case TraktirTask.SEND_ORDER_TO_SERVER:
					updateListView();
					updateOrderButton();
					EventBus.getDefault().post(new OrderConnectedEvent());
					break;
			}
		}
	}

    @Override
    public void onClickButtonDec(OrderItem item) {
	    // Steps down by the product's multiplicity; with multiplicity 0.5, a count of 2 becomes
	    // 1.5.
	    Product product = dbHelper.getProduct(item.productId, item.restId, "prod_mltplcty");
	    addItemCount(item, -product.multiplicity);
    }

    @Override
    public void onClickButtonInc(OrderItem item) {
	    Product product = dbHelper.getProduct(item.productId, item.restId, "prod_mltplcty");
	    addItemCount(item, product.multiplicity);
    }

	/**
	 * The new count is applied to the item in memory first; if updateOrderItem reports failure it
	 * is rolled back, so the adapter's object keeps matching the database. Example: count 1, toAdd
	 * 1 gives 2 if saved, and 1 again if not.
	 */
	private void addItemCount(OrderItem item, float toAdd) {
		item.count += toAdd;
		if(dbHelper.updateOrderItem(item)){
			adapter.notifyDataSetChanged();
			updateOrderButton();
		}else{
			item.count-=toAdd;
		}
	}

	@Override
	public void onClickCount(OrderItem item) {
		// Tapping the count behaves like the increment button.
		onClickButtonInc(item);
	}

	@Override
	public void onClickSetSpecificities(OrderItem item) {
		// Passes the product, restaurant, item uniqId and the item's current specificities as two
		// parallel lists (codes and counts) in the same order; the result comes back in
		// onActivityResult under REQUEST_SPECIFICITIES_ACTIVITY.
		Intent specActivity = new Intent(getActivity(), SpecificitiesActivity.class);
		specActivity.putExtra("product_id", item.productId);
		specActivity.putExtra("restaurant_id", AppManager.getRestId());
		specActivity.putExtra("order_item_uniq_id", item.uniqId);

		ArrayList<Integer> specificitiesCounts = new ArrayList<>();
		ArrayList<String> specificitiesCodes = new ArrayList<>();
		for (ItemSpecificity specificity : item.specificities) {
			specificitiesCodes.add(specificity.foCode);
			specificitiesCounts.add(specificity.count);
		}

		specActivity.putExtra("specificities", specificitiesCodes);
		specActivity.putExtra("specificities_counts", specificitiesCounts);
		startActivityForResult(specActivity, REQUEST_SPECIFICITIES_ACTIVITY);
	}

	private void onOrderListItemClick(OrderItemsAdapter orderItemsAdapter, int position){
		// If the host does not implement Callback, the tap does nothing.
		Object hostParent = getHostParent();

		if(hostParent instanceof Callback) {
			OrderItemExtended item = orderItemsAdapter.getItem(position);

			((Callback) hostParent).onClickOrderItem(item.uniqId);
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the order list registered a context menu here; views from elsewhere get no entries.
		if(view == listViewOrder) {
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			OrderItemExtended item = (OrderItemExtended)listViewOrder.getItemAtPosition(adapterContextMenuInfo.position);
			// Only items the restaurant could not take get menu entries. For any other item the menu
			// stays empty and is not shown.
			if(item.status == DBHelper.ORDER_ITEM_STATUS_TRAKTIR_NA){
				menu.add(Menu.NONE, CONTEXTMENU_REPEAT_ORDER, Menu.NONE, R.string.order_item_again);
				menu.add(Menu.NONE, CONTEXTMENU_CANCEL_ORDER, Menu.NONE, R.string.cancel_item_orders);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment until one returns true; the
		// visibility check leaves other pages' menus to their own fragments, and returning false
		// passes the selection on.
		if(getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
				case CONTEXTMENU_REPEAT_ORDER:
				case CONTEXTMENU_CANCEL_ORDER:
					OrderItemExtended orderItem = (OrderItemExtended) listViewOrder.getItemAtPosition(menuInfo.position);
					String uniqId = orderItem.uniqId;
					// Repeat copies the item before the original is marked. Both choices leave the
					// original hidden.
					if(item.getItemId() == CONTEXTMENU_REPEAT_ORDER)
                        dbHelper.copyOrderItem(uniqId, DBHelper.ORDER_ITEM_STATUS_VIRTUAL);
					dbHelper.setItemStatus(uniqId, DBHelper.ORDER_ITEM_STATUS_HIDDEN);
					// As DBHelper's other order changes do: this screen, the total bar and the drawer follow.
					EventBus.getDefault().post(new OrderChangeEvent(0));
                    return true;
				default:
					break;
			}
		}
		return false;
	}

	@Click(R.id.complete_order)
	protected void onClick(View v) {
		switch (v.getId()) {
			case R.id.complete_order:
				completeOrder();
				break;
		}
	}

	@OptionsItem(R.id.order_info)
	protected void showDialogAboutOrder() {
		String title;
		StringBuilder info = new StringBuilder();
		Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
		if(order.isConnected()){
			title = getString(R.string.order_with_number, String.valueOf(order.traktirId));
		} else {
			title = getString(R.string.new_order);
		}
		// The localized "at" word is quoted so the formatter prints it literally; order.date is in
		// seconds and is scaled to milliseconds, so 1000 becomes 1000000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy '"+getString(R.string.at)+"' HH:mm");
		String openingTimeFormatted = dateFormat.format(new Date(order.date * 1000L));

		info.append(getString(R.string.opening_time, openingTimeFormatted));

		// Location, waiter and extra info each add a line only when they are non-empty.
		if (!TextUtils.isEmpty(order.location)) {
			info.append("\n").append(order.location);
		}
		if (!TextUtils.isEmpty(order.waiter)) {
			info.append("\n").append(getString(R.string.waiter)).append(" ").append(order.waiter);
		}
		if (!TextUtils.isEmpty(order.info)) {
			info.append("\n").append(order.info);
		}

		SimpleInfoDialog dialog = SimpleInfoDialog.newInstance(info.toString(), title);
		dialog.show(getChildFragmentManager(), null);
	}

	@OptionsItem(R.id.action_cancel_order_items)
	protected void cancelOrders() {
		// Deletes every virtual item of the open order; only the toast is shown from here.
		long orderId = dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery());
		dbHelper.removeVirtualItems(orderId);
		Toast.makeText(getActivity(), R.string.order_updated, Toast.LENGTH_LONG).show();
	}

	@OptionsItem(R.id.action_menu)
	protected void openMenu() {
		Object host = getHostParent();
		if (host instanceof Callback) {
			((Callback) host).onClickMenu();
		}
	}

	private void completeOrder(){
		// Delivery goes to registration; an order that already has a traktir id is sent directly;
		// otherwise a QR scan comes first, and its request code picks the task: send when virtual
		// items exist, connect when there are none.
		if(AppManager.isDelivery()){
			DeliveryRegistrationActivity_.intent(this).startForResult(REQUEST_FROM_DELIVERY);
		} else {
			Order openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
			if (openedOrder.traktirId > 0) {
				new SendOrderToServerTask(getActivity(), openedOrder, this).execute();
			} else {
				OrderTotal openedOrderTotal = dbHelper.getOpenedOrderTotal(dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery()));
				if (openedOrderTotal.countVirtual>0) {
					startQRCaptureActivity(REQUEST_ORDER_ID_FROM_QR_CODE_SEND_ORDER);
				} else {
					startQRCaptureActivity(REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER);
				}
			}
		}
	}

	private void startQRCaptureActivity(int requestCode){
		// Without the camera permission, only the permission request is made here and the scan is
		// not started.
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(new Intent(getActivity(), QRCaptureActivity.class), requestCode);
		} else {
			requestCameraPermission();
		}
	}
	private void requestCameraPermission(){
		// When the system says a rationale should be shown, a dialog explains why; "yes" asks for
		// the permission and "no" just closes the dialog.
		if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.message_request_camera_permission))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Utils.requestPermission(getActivity(), REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		} else {
			Utils.requestPermission(getActivity(), REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String syncId;
        long restId;
        switch (requestCode) {
            case REQUEST_ORDER_ID_FROM_QR_CODE_SEND_ORDER:
                // The scan returns sync_id and rest_id, and a missing rest_id becomes
                // RESTAURANT_EMPTY_ID. A code for another restaurant, or an empty sync id, shows a
                // toast and starts no task.
                if (resultCode == Activity.RESULT_OK && data != null){
                    syncId = data.getStringExtra("sync_id");
                    restId = data.getLongExtra("rest_id", AppManager.RESTAURANT_EMPTY_ID);
                    if(restId == AppManager.getRestId()){
                        if (!TextUtils.isEmpty(syncId)) {
                            Order openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
                            // The scanned sync id is set on the open order before it is handed to
                            // the task; this branch sends the order, and the connect branch below
                            // uses ConnectToOrderTask instead.
                            openedOrder.setSyncTraktirId(syncId);
                            new SendOrderToServerTask(getActivity(), openedOrder, this).execute();
                        } else {
                            Toast.makeText(getActivity(), R.string.order_sent_error, Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(getActivity(), R.string.wrong_restaurant_order, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_REVIEW_DIALOG:
                if (resultCode == Activity.RESULT_OK){
                    // The Review comes from ReviewDialog, which reaches this fragment through
                    // setTargetFragment in showReviewDialog.
                    Review review = (Review) data.getSerializableExtra("review");
                    dbHelper.setReview(review);
                }
                break;
            case REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    syncId = data.getStringExtra("sync_id");
                    restId = data.getLongExtra("rest_id", AppManager.RESTAURANT_EMPTY_ID);
                    if (restId == AppManager.getRestId()) {
                        if (!TextUtils.isEmpty(syncId)) {
                            Order openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
                            openedOrder.setSyncTraktirId(syncId);
                            new ConnectToOrderTask(getActivity(), openedOrder, this).execute();
                        } else {
                            Toast.makeText(getActivity(), R.string.order_sent_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.wrong_restaurant_order, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_SPECIFICITIES_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // The list stays empty unless both keys are present, and in that case the item
                    // is saved with no specificities.
                    List<ItemSpecificity> specificities = new ArrayList<>();
                    Bundle extras = data.getExtras();
                    if (extras.containsKey("order_item_uniq_id") && extras.containsKey("specificities")) {
                        List<String> specCodes = extras.getStringArrayList("specificities");
                        List<Integer> specCounts = extras.getIntegerArrayList("specificities_counts");
                        for (String specCode : specCodes) {
                            ItemSpecificity itemSpecificity = new ItemSpecificity();
                            itemSpecificity.foCode = specCode;
                            // Each count is found through the first index of its code; codes [a,
                            // b, a] with counts [1, 2, 3] give a:1, b:2, a:1.
                            itemSpecificity.count = specCounts.get(specCodes.indexOf(specCode));
                            specificities.add(itemSpecificity);
                        }
                    }
	                String orderItemUniqId = extras.getString("order_item_uniq_id");

	                // The item is found by uniqId in the adapter, updated in memory and then in
	                // the database, so the row and the stored data agree.
	                OrderItem item = adapter.getItem(orderItemUniqId);
	                item.specificities = specificities;
	                dbHelper.updateSpecificities(item.uniqId, specificities);
	                updateOrderButton();
                }
	            // Runs for every result, including a cancelled one, so the list is reloaded either
	            // way.
	            adapter.updateItems();
                break;

	        case REQUEST_FROM_DELIVERY:
		        if(resultCode == Activity.RESULT_OK){
			        // After successful delivery registration the views are refreshed, then the
			        // host is told the order is closed.
			        updateViews();
			        onCloseOrder();
		        }
		        break;

            default:
                // Request codes not handled here go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
   }

	private void onCloseOrder() {
		Object hostParent = getHostParent();

		if (hostParent instanceof Callback) {
			((Callback) hostParent).onCloseOrder();
		}
	}

	private void updateOrderButton() {
		// Not connected and not delivery shows "connect to order"; otherwise it shows "to order"
		// while virtual items exist, for example a connected order with two virtual items; with
		// none, the button is hidden.
		Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
		if (!order.isConnected() && !AppManager.isDelivery()) {
			buttonCompleteOrder.setText(R.string.connect_to_order);
			buttonCompleteOrder.setVisibility(View.VISIBLE);
		} else if (dbHelper.getOpenedOrderTotal(order._id).countVirtual > 0) {
			buttonCompleteOrder.setText(R.string.to_order);
			buttonCompleteOrder.setVisibility(View.VISIBLE);
		} else {
			buttonCompleteOrder.setVisibility(View.GONE);
		}
	}

	@OptionsItem(R.id.share_order)
	public void share() {
		Intent intentShare = new Intent(Intent.ACTION_SEND);
		intentShare.setType("text/plain");

		String toShare = getString(R.string.share_order_at, dbHelper.getRestaurantById(AppManager.getRestId()).name);

		// Sums count, total and index per product name over the open order's items in this
		// restaurant whose status is 10, 20, 30, 40 or 50. Rows of the same product merge, so
		// counts 1 and 2 of one dish become one line "dish x 3", ordered by the summed index.
		String query = "select sum(order_items.order_count) as order_count," +
				"sum(order_items.order_total) as order_total," +
				"sum(order_items.order_index) as order_index," +
				"products.prod_name as prod_name from order_items inner join products on order_items.order_id=" +
				dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery())+" and order_items.rest_id="+
				AppManager.getRestId()+" and products.rest_id="+AppManager.getRestId()+" and order_items.item_id=products.product_id and " +
				"(order_items.item_status=10 or order_items.item_status=20 or " +
				"order_items.item_status=30 or order_items.item_status=40 or order_items.item_status=50) " +
				"group by prod_name " +
				"order by order_index";

		Cursor orderItemsCursor = dbHelper.rawQuery(query, null);

		// The grand total is the sum of each product's summed total, formatted with the menu
		// currency after the item lines.
		float total = 0;
		while (orderItemsCursor.moveToNext()){
			toShare += "\n";
			toShare += orderItemsCursor.getString(orderItemsCursor.getColumnIndex("prod_name")) +
					" x "+AppManager.floatFormatting(orderItemsCursor.getFloat(orderItemsCursor.getColumnIndex("order_count")));
			total += orderItemsCursor.getFloat(orderItemsCursor.getColumnIndex("order_total"));
		}
		orderItemsCursor.close();

		toShare += "\n"+getString(R.string.total_sum, AppManager.floatFormatting(total), AppManager.getCurrency());

		intentShare.putExtra(Intent.EXTRA_TEXT, toShare);
		// The text goes out as a plain-text ACTION_SEND intent, so any app that accepts shared
		// text can receive it.
		startActivity(intentShare);
	}

	@OptionsItem(R.id.action_review)
	public void setReview() {
		showReviewDialog();
	}

	private void showReviewDialog(){
		// Opens the dialog filled with the order's existing review; the result returns to
		// onActivityResult under REQUEST_REVIEW_DIALOG.
		Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());

		ReviewDialog dialog = ReviewDialog.newInstance(dbHelper.getOrderReview(order), getString(R.string.set_review_order));
		dialog.setTargetFragment(this, REQUEST_REVIEW_DIALOG);
		dialog.show(getActivity().getSupportFragmentManager(), "ReviewDialog");
	}

	/**
	 * Implemented by the hosting parent; each call site checks instanceof first, so a host without
	 * it simply ignores these actions.
	 */
	public interface Callback{
		void onClickOrderItem(String orderItemUniqId);
		void onClickMenu();
		void onCloseOrder();
	}
}
