/*
 * Runs the app's main screen: a navigation drawer, one content fragment slot, a menu-switcher slot
 * and a bottom order-total fragment, with fragments and dialogs calling back into it through their
 * Callback interfaces. Navigation goes through switchContent, which clears the back stack before
 * showing a top-level screen, and switchFragment, which swaps the content fragment and can push a
 * back-stack entry. Choosing a restaurant stores it in AppManager and starts LoadBrandTask. Its
 * result comes back to onTaskFinish, then picks dine-in or delivery and opens the menu. EventBus
 * delivery is registered in onStart and unregistered in onStop. Connecting to an order scans a QR
 * code, and its result arrives in onActivityResult.
 */
package ru.britezo.traktir.guest.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsMenu;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.database.entity.PushMessage;
import ru.britezo.traktir.guest.database.entity.Restaurant;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.database.entity.WaiterRequest;
import ru.britezo.traktir.guest.events.ClientConfirmedEvent;
import ru.britezo.traktir.guest.events.ClientDiscardEvent;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.events.NewClientEvent;
import ru.britezo.traktir.guest.events.OrderChangeEvent;
import ru.britezo.traktir.guest.events.OrderClosedEvent;
import ru.britezo.traktir.guest.events.ServerConnectionChangedEvent;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.network.ServerCommunicationService;
import ru.britezo.traktir.guest.network.tasks.ConnectToOrderTask;
import ru.britezo.traktir.guest.network.tasks.LoadBrandTask;
import ru.britezo.traktir.guest.network.tasks.SendRequest;
import ru.britezo.traktir.guest.network.tasks.TaskFinishListener;
import ru.britezo.traktir.guest.network.tasks.TraktirTask;
import ru.britezo.traktir.guest.view.adapters.navigation.DrawerAdapter;
import ru.britezo.traktir.guest.view.adapters.navigation.DrawerItem;
import ru.britezo.traktir.guest.view.dialogs.AskProfileDialog;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.fragments.AboutFragment_;
import ru.britezo.traktir.guest.view.fragments.MenuSwitcherFragment;
import ru.britezo.traktir.guest.view.fragments.MenuSwitcherFragment_;
import ru.britezo.traktir.guest.view.fragments.NewsFragment_;
import ru.britezo.traktir.guest.view.fragments.NewsListFragment;
import ru.britezo.traktir.guest.view.fragments.NewsListFragment_;
import ru.britezo.traktir.guest.view.fragments.OrderDetailListFragment;
import ru.britezo.traktir.guest.view.fragments.OrderDetailListFragment_;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment_;
import ru.britezo.traktir.guest.view.fragments.OrderTotalFragment;
import ru.britezo.traktir.guest.view.fragments.OrdersHistoryFragment;
import ru.britezo.traktir.guest.view.fragments.OrdersHistoryFragment_;
import ru.britezo.traktir.guest.view.fragments.ProductFragment_;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment_;
import ru.britezo.traktir.guest.view.fragments.RestaurantFragment_;
import ru.britezo.traktir.guest.view.fragments.RestaurantsListFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantsListFragment_;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.guest.view.fragments.profile.ProfileFragment_;
import ru.britezo.traktir.guest.view.fragments.profile.ProfileRegisterFragment;
import ru.britezo.traktir.guest.view.fragments.profile.ProfileRegisterFragment_;

@EActivity
@OptionsMenu(R.menu.main)
public class MainActivity extends ActionBarActivity implements TraktirFragment.Callback, AskProfileDialog.Callback, MenuSwitcherFragment.Callback
        , ProfileRegisterFragment.Callback, ReviewDialog.Callback
        , RestaurantsListFragment.Callback, NewsListFragment.Callback, ProductListFragment.Callback, MenuTypeDialog.Callback, OrderListFragment.Callback
        , OrderTotalFragment.Callback, OrdersHistoryFragment.Callback, OrderDetailListFragment.Callback
        , TaskFinishListener {

    //region Members
    public static final String EXTRA_PROFILE = "Profile";
    /**
     * Bundle keys under which onSaveInstanceState stores the pending client, its server order id
     * and the chosen waiter request, for initViews to read back.
     */
    public static final String EXTRA_SERVER_ORDER_ID = "Server_Order_id";
    private static final String STATE_SELECTED_WAITER_REQUEST_ID = "waiter_request_id";
    /**
     * Request code for the QR capture screen. Both the connect-to-order action and sendRequest's
     * fallback use it, so onActivityResult handles their results the same way.
     */
    private static final int REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER = 2;
    /**
     * Identifies the camera permission request made before QR scanning.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 10;

    /**
     * Set only when the layout's root is a DrawerLayout. Otherwise this, drawerView and
     * drawerToggle stay null, and every drawer method checks for that.
     */
    private DrawerLayout drawerLayout;
    private LinearLayout drawerView;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;


    /**
     * Client from the last NewClientEvent, waiting for the user's answer in AskProfileDialog.
     * serverOrderId is paired with it and is sent back in the confirm or discard event.
     */
    private Client newClient;
    private int serverOrderId;
    /**
     * Id of the waiter request last chosen from the options menu, kept across recreation.
     */
    private int selectedRequestId;

    /**
     * Obtained first in onCreate, because push handling, profile selection and the menus all query
     * it.
     */
    private DBHelper dbHelper;

    //endregion

    //region Accessors

    public DBHelper getDBHelper() {
        // Returns null if called before onCreate has run initDataBase.
        return dbHelper;
    }
    //endregion

    //region Events
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The database comes first because initViews may handle a push intent that reads messages.
        // setContentView must come before initDrawer and initSecretSettings, which look up views
        // by id.
        super.onCreate(savedInstanceState);

        initDataBase();
        startServices();

        setContentView(R.layout.activity_main);
        initDrawer();

        initViews(savedInstanceState);
        showOverflowMenu();

        // Every push or pop of a fragment refreshes the home icon and the options menu through
        // this listener.
        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangeListener);

        initSecretSettings();
    }

    @Override
    public void onSelectRestaurant(long restaurantId) {

        // Picking the restaurant that is already selected skips the reload and goes straight to
        // the menu.
        if (restaurantId != AppManager.getRestId()) {
            switchToRestaurant(restaurantId);
        } else {
            switchContent(TraktirFragment.CONTENT_TYPE_MENU);
        }
    }

    /**
     * The new id must be stored in AppManager before updateMenuSwitcher, which reads the
     * restaurant back through AppManager.getRestId(). The currency comes from the restaurant's
     * stored record. The menu itself opens only after the brand load reports success in
     * onTaskFinish.
     */
    private void switchToRestaurant(long restaurantId) {
        AppManager.setRestId(restaurantId);
        Restaurant restaurant = dbHelper.getRestaurantById(restaurantId);
        AppManager.setCurrency(restaurant.currency);
        loadData();
        updateMenuSwitcher();
    }

    private void loadData() {

        // Completion is reported to this activity's onTaskFinish with the LOAD_BRAND task id.
        new LoadBrandTask(this, 0L, this).execute();
    }

    public void startServices() {
        // Started on every onCreate and stopped in onDestroy, so the service follows this
        // activity's lifetime, including recreation.
        startService(new Intent(this, ServerCommunicationService.class));
    }

    /**
     * The click count lives in the view's tag. Traced: clicks 1 to 9 do nothing, the 10th shows a
     * toast, 11 to 15 do nothing, and the 16th (count 16 > 15) opens the About screen, closes the
     * drawer and resets the count.
     */
    private void initSecretSettings() {

        final View buttonAbout = findViewById(R.id.made_by);
        buttonAbout.setTag(0);
        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag holds a boxed Integer set by this method, so the cast unboxes it.
                int clickedCount = (int) buttonAbout.getTag();
                buttonAbout.setTag(++clickedCount);

                if (clickedCount > 15) {

                    // An empty name rather than null puts About on the back stack, so Back returns
                    // to the previous screen.
                    switchFragment(AboutFragment_.builder().build(), "");
                    closeDrawer();

                    // Resetting means the About screen needs another 16 clicks to open again.
                    buttonAbout.setTag(0);
                } else if (clickedCount == 10) {

                    Toast.makeText(MainActivity.this, R.string.almost, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // A push tapped while the activity is running arrives here and opens over the current
        // content without rebuilding the screen.
        super.onNewIntent(intent);

        handlePushNotification(intent);
    }

    /**
     * Returns true only when the intent has a "push_notification_id" extra whose stored message
     * carries one of the known tags. "news" opens public news by the message's traktirId, "pers"
     * opens private news by the message's local _id, "food" shows the order screen, and any other
     * tag returns false.
     */
    private boolean handlePushNotification(Intent intent) {
        boolean haNotification = true;
        if (intent.hasExtra("push_notification_id")) {
            long notificationId = intent.getExtras().getLong("push_notification_id");

            PushMessage msg = dbHelper.getMessageById(notificationId, null);

            switch (msg.getTag()) {

                case "news":
                    onOpenNews(msg.getTraktirId(), DBHelper.NEWS_TYPE_PUBLIC);
                    break;
                case "pers":
                    onOpenNews(msg._id, DBHelper.NEWS_TYPE_PRIVATE);
                    break;
                case "food":
                    switchToOrder();
                    break;
                default:
                    haNotification = false;
            }

        } else
            haNotification = false;

        return haNotification;
    }

    private void initViews(Bundle savedInstanceState) {
        // On recreation the fragment manager restores the saved fragments itself, so only the
        // three fields are read back and no content is created.
        if (savedInstanceState != null) {
            //Restore the activity's state here
            newClient = (Client) savedInstanceState.getSerializable(EXTRA_PROFILE);
            serverOrderId = savedInstanceState.getInt(EXTRA_SERVER_ORDER_ID);
            selectedRequestId = savedInstanceState.getInt(STATE_SELECTED_WAITER_REQUEST_ID);
        } else {
            initMenuSwitcher();

            // The restaurant list is the first screen; a push intent then opens its message or the
            // order over it.
            switchContent(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
            // Runs the queued transaction at once so a content fragment exists before push
            // handling. switchToOrder calls getContent().getContentType() and needs a non-null
            // content fragment.
            getSupportFragmentManager().executePendingTransactions();
            handlePushNotification(getIntent());
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
     * the action bar shows its overflow button even on devices with a hardware menu key. Any
     * reflection failure is printed and ignored, leaving the default behaviour.
     */
    private void showOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFinishReviewDialog(int buttonId, Review review) {
        // Only the positive button stores the review. Any other button drops it.
        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            dbHelper.setReview(review);
        }
    }

    /**
     * Runs from onStart, onSetMenuSwitcher and DatabaseUpdatedEvent, so switcher visibility,
     * drawer rows and options-menu items are re-read from current state after each of these.
     */
    private void update() {
        updateMenuSwitcher();
        refreshDrawerMenu();
        refreshActionBar();
    }

    public void refreshDrawerMenu() {
        ((DrawerAdapter) drawerList.getAdapter()).notifyDataSetChanged();
    }

    private void refreshActionBar() {
        // Leads the framework to call onPrepareOptionsMenu again, which recomputes the
        // connect-to-order and waiter-request items.
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is null when the layout has no DrawerLayout.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    //endregion

    //region Initialization

    private void initDataBase() {
        dbHelper = DBHelper.get(this);
    }

    /**
     * The drawer container may be missing from the layout, so the DrawerLayout setup is guarded.
     * The drawer list and its adapter are set up in either case.
     */
    private void initDrawer() {

        View drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) drawer;

            drawerLayout.setFocusableInTouchMode(false);

            // Widen the edge area that opens the drawer by swiping
            try {
                // Reads the support library's private mLeftDragger helper and triples its
                // mEdgeSize field. For example, an edge of 20 px becomes 60 px. If the fields are
                // not found, the exception is swallowed and the default edge stays.
                Field leftDragger = drawerLayout.getClass().getDeclaredField(
                        "mLeftDragger");
                leftDragger.setAccessible(true);
                ViewDragHelper draggerObj = (ViewDragHelper) leftDragger
                        .get(drawerLayout);

                Field edgeSize = draggerObj.getClass().getDeclaredField(
                        "mEdgeSize");
                edgeSize.setAccessible(true);
                int edge = edgeSize.getInt(draggerObj);

                edgeSize.setInt(draggerObj, edge * 3);
            } catch (Exception e) {
            }

            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

            // The keyboard is hidden whenever the drawer slides, so an open soft keyboard from an
            // input field does not stay over the drawer.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    Utils.hideKeyBoard(drawerView, MainActivity.this);
                }
            };

            // Registering the toggle as listener lets it animate the home indicator with the
            // drawer's open state.
            drawerLayout.setDrawerListener(drawerToggle);
            drawerView = (LinearLayout) findViewById(R.id.left_drawer);
        }

        drawerList = (ListView) findViewById(R.id.left_drawer_list);
        drawerList.setVerticalFadingEdgeEnabled(true);
        drawerList.setAdapter(new DrawerAdapter(this));
    }
    //endregion

    //region Methods
    private void updateMenuSwitcher() {

        // Uses the restaurant currently stored in AppManager. A multi-mode restaurant shows the
        // switcher and pushes the current delivery flag into it. Any other restaurant hides the
        // whole container.
        Restaurant restaurant = dbHelper.getRestaurantById(AppManager.getRestId());
        if (restaurant.isSupportsMultiMode()) {
            findViewById(R.id.menu_switcher).setVisibility(View.VISIBLE);
            getMenuSwitcher().setIsDelivery(AppManager.isDelivery());
        } else {
            findViewById(R.id.menu_switcher).setVisibility(View.GONE);
        }
    }

    /**
     * switchFragment calls this before committing, so the total bar's visibility matches the
     * incoming fragment rather than the outgoing one.
     */
    private void onChangeContentFragment(TraktirFragment fragment) {
        setupTotalFragment(fragment.getContentType());
    }

    /**
     * The listed content types show the bottom total. Every other type, such as
     * CONTENT_TYPE_RESTAURANTS, CONTENT_TYPE_PROFILE or CONTENT_TYPE_RESTAURANT, hides it.
     */
    private void setupTotalFragment(int contentType) {
        switch (contentType) {
            case TraktirFragment.CONTENT_TYPE_MENU:
            case TraktirFragment.CONTENT_TYPE_ORDER:
            case TraktirFragment.CONTENT_TYPE_ORDER_HISTORY:
            case TraktirFragment.CONTENT_TYPE_NEWS:
            case TraktirFragment.CONTENT_TYPE_FAVORITES:
            case TraktirFragment.CONTENT_TYPE_PRODUCT:
            case TraktirFragment.CONTENT_TYPE_ORDER_HISTORY_DETAIL:
            case TraktirFragment.CONTENT_TYPE_NEWS_DETAILS:
                getTotalFragment().setVisible(true);
                break;
            default:
                getTotalFragment().setVisible(false);
        }
    }

    private OrderTotalFragment getTotalFragment() {
        // The total fragment is found by its container id. This class never creates it, so it must
        // already be in the layout.
        return (OrderTotalFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame_bottom);
    }
    //endregion

    //region AskProfileDialog
    @Override
    public void onProfileDialogResult(boolean confirmed) {

        // The client is marked processed whatever the answer, and the NewClientEvent handler
        // compares against that mark, so the same client is not asked about again. On confirm, the
        // stored client is merged with the new one, flagged for sync, saved, and sent out with the
        // server order id. On decline, only the order id is posted.
        AppManager.setClientProcessed(newClient.traktirId);
        if (confirmed) {
            Client curClient = dbHelper.getClient();
            curClient.merge(newClient);
            curClient.syncRequired = true;
            dbHelper.updateClient(curClient);

            EventBus.getDefault().post(new ClientConfirmedEvent(curClient, serverOrderId));
        } else {
            EventBus.getDefault().post(new ClientDiscardEvent(serverOrderId));
        }
    }
    //endregion

    @Override
    public void onTaskFinish(int taskID, Integer resultCode) {

        // CONNECT_TO_ORDER success opens the dine-in menu, since connected orders are not
        // delivery. LOAD_BRAND success continues restaurant selection. Failures and other task ids
        // are ignored here.
        switch (taskID) {
            case TraktirTask.CONNECT_TO_ORDER:

                if (resultCode == TraktirTask.RESULT_CODE_SUCCESS) {
                    onSetMenuSwitcher(false);
                }
                break;
            case TraktirTask.LOAD_BRAND:

                if (resultCode == TraktirTask.RESULT_CODE_SUCCESS) {
                    onLoadBrandFinished();
                }

                break;
        }
    }

    /**
     * For a multi-mode restaurant, an opened dine-in order (false argument) with a server id above
     * 0 goes straight to the dine-in menu. Otherwise MenuTypeDialog asks the user, whose choice
     * returns through onSelectMenuType. A single-mode restaurant takes its delivery flag from
     * isSupportDelivery().
     */
    private void onLoadBrandFinished() {

        Restaurant restaurant = dbHelper.getRestaurantById(AppManager.getRestId());
        if (restaurant.isSupportsMultiMode()) {

            Order currentOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), false);

            if (currentOrder.traktirId > 0) {
                onSelectMenuType(false);
            } else {
                MenuTypeDialog.newInstance().show(getSupportFragmentManager(), null);
            }
        } else {
            onSelectMenuType(restaurant.isSupportDelivery());
        }
    }

    //region MenuTypeDialog
    @Override
    public void onSetMenuSwitcher(boolean isDelivery) {
        // The delivery flag is set first because the new content, the switcher and the
        // options-menu logic all read AppManager.isDelivery().
        AppManager.setDelivery(isDelivery);
        switchContent(TraktirFragment.CONTENT_TYPE_MENU);
        update();
        closeDrawer();
    }

    /**
     * Returns null until initMenuSwitcher's transaction has run.
     */
    private MenuSwitcherFragment getMenuSwitcher() {
        return (MenuSwitcherFragment) getSupportFragmentManager().findFragmentById(R.id.menu_switcher);
    }
    //endregion

    //region MenuSwitcherFragment
    @Override
    public void onSelectMenuType(boolean isDelivery) {
        // Dialog and switcher choices take the same path as a finished order connection.
        onSetMenuSwitcher(isDelivery);
    }

    /**
     * Cancelling the menu-type dialog leaves the current content and mode unchanged.
     */
    @Override
    public void onCancelSelectMenu() {
    }
    //endregion

    //region Methods

    private void initMenuSwitcher() {
        // Called only on a fresh start. After recreation the fragment manager restores this
        // fragment. commit() is asynchronous.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_switcher, MenuSwitcherFragment_.builder().build(), null)
                .commit();
    }


    /**
     * Only hides the container. The switcher fragment itself stays attached, and
     * updateMenuSwitcher may show it again.
     */
    public void removeChooseMode() {
        MenuSwitcherFragment modeChooserFragment = getMenuSwitcher();
        if (modeChooserFragment != null)
            findViewById(R.id.menu_switcher).setVisibility(View.GONE);
    }

    @Override
    public void onOpenNews(long id, int type) {

        switchFragment(NewsFragment_.builder()
                .newsId(id)
                .newsType(type)
                .build()
                , "");
    }

    /**
     * Only the fragment currently in content_frame may set the title, and it gets true. Other
     * callers get false, while the home icon is refreshed for every caller.
     */
    @Override
    public boolean updateTitleRequest(TraktirFragment traktirFragment) {
        updateActionBarIcon();
        if (getContent() == traktirFragment) {

            getSupportActionBar().setTitle(traktirFragment.getTitle());
            return true;
        }

        return false;
    }

    @Override
    public void onClickProduct(long product_id) {

        // Product details for the selected restaurant are pushed onto the back stack, so Back
        // returns to the list.
        TraktirFragment productFragment = ProductFragment_.builder()
                .productId(product_id)
                .restaurantId(AppManager.getRestId())
                .build();
        switchFragment(productFragment, "");
    }

    @Override
    public void onClickOrderItem(String itemUniqueId) {
        // The product id is resolved from the order item's unique id. The title reuses the current
        // action-bar text, and appending "" turns the CharSequence into a String (a null title
        // becomes "null").
        long productId = dbHelper.getOrderItem(itemUniqueId, "item_id").productId;

        TraktirFragment productFragment = ProductFragment_.builder()
                .productId(productId)
                .restaurantId(AppManager.getRestId())
                .title(getSupportActionBar().getTitle() + "")
                .build();
        switchFragment(productFragment, "");
    }

    @Override
    public void onClickMenu() {
        switchContent(TraktirFragment.CONTENT_TYPE_MENU);
    }

    @Override
    public void onCloseOrder() {

        // Closing an order clears the back stack and shows the order history as the new top-level
        // screen.
        switchContent(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY);
    }

    @Override
    public void onClickOrderTotal() {
        switchToOrder();
    }

    /**
     * If the order screen is not already showing, this first pops back to an existing "order"
     * entry (flag 0 keeps that entry on top). Only when none exists is a new order fragment pushed
     * under that name. Example: menu, then order (pushes "order"), then product ("" entry);
     * tapping the total pops the product and shows the same order entry again.
     */
    private void switchToOrder() {
        if (getContent().getContentType() != TraktirFragment.CONTENT_TYPE_ORDER) {

            if (!getSupportFragmentManager().popBackStackImmediate("order", 0)){
                switchFragment(getFragment(TraktirFragment.CONTENT_TYPE_ORDER), "order");
            }
        }
    }

    @Override
    public void onClickHistoryFragment(long orderId) {

        switchFragment(OrderDetailListFragment_.builder()
                .orderId(orderId)
                .build(), "");
    }

    @Override
    public void onClickProduct(long productId, long restaurantId, long orderId) {

        // The title shows the order's server id after the numero sign. With traktirId 42 it reads
        // the R.string.order text followed by " № 42".
        Order order = dbHelper.getOrderById(orderId, "tr_id");

        TraktirFragment productFragment = ProductFragment_.builder()
                .productId(productId)
                .restaurantId(restaurantId)
                .title(getString(R.string.order) + " \u2116 " + order.traktirId)
                .build();

        switchFragment(productFragment, "");
    }

    @Override
    public void onSetUserData() {
        // getFragment decides here between the registration screen (empty client name) and the
        // profile screen.
        switchContent(TraktirFragment.CONTENT_TYPE_PROFILE);
    }

    /**
     * The generated subclass passes the adapter item at the clicked position, cast to DrawerItem.
     */
    @ItemClick(R.id.left_drawer_list)
    protected void onClickNavigationDrawerClick(DrawerItem drawerItem) {
        // The quit item closes the activity instead of switching content.
        if (drawerItem.getContentType() == TraktirFragment.CONTENT_TYPE_QUIT) {
            finish();
        } else {
            switchContent(drawerItem.getContentType());
            closeDrawer();
        }
    }

    //endregion

//region Action Bar Menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after every invalidateOptionsMenu, so both items are recomputed from current state
        // each time.
        setupActionConnectToOrder(menu.findItem(R.id.action_connect_to_order));
        setupActionWaiterRequests(menu.findItem(R.id.action_waiter_requests));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Visible only with a restaurant selected, in dine-in mode, and when the opened order has no
     * server id. For example, dine-in with traktirId 0 shows the item, traktirId 15 hides it, and
     * delivery mode always hides it.
     */
    private void setupActionConnectToOrder(MenuItem menuItem) {

        boolean isConnectToOrderVisible = false;

        if (!AppManager.isRestaurantIdEmpty() && !AppManager.isDelivery()) {

            Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
            if (order.traktirId == 0) {
                isConnectToOrderVisible = true;
            } else {
                isConnectToOrderVisible = false;
            }
        }

        menuItem.setVisible(isConnectToOrderVisible);
    }

    /**
     * Visible only for a positive restaurant id, in dine-in mode, with a connected opened order
     * and at least one top-level request (parent 0).
     */
    private void setupActionWaiterRequests(MenuItem menuItem) {

        boolean isItemVisible = false;
        if (AppManager.getRestId() > 0 && !AppManager.isDelivery()
                && dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery()).isConnected()) {

            List<WaiterRequest> requestList = dbHelper.getWaiterRequests(AppManager.getRestId(), 0);

            if (requestList.size() > 0) {

                SubMenu requestsSubMenu = menuItem.getSubMenu();
                // Cleared first because this runs on every menu refresh, and refilling without it
                // would add the same requests again.
                requestsSubMenu.clear();

                for (WaiterRequest waiterRequest : requestList) {
                    createRequestsSubmenu(requestsSubMenu, waiterRequest);
                }

                isItemVisible = true;
            }

        }

        menuItem.setVisible(isItemVisible);
    }

    /**
     * Builds the request tree recursively. A request with children becomes a submenu holding them,
     * and one without becomes a plain item. Both use group 1 and the request's traktirId as item
     * id and order, which onWaiterRequestClick later uses to look the request up.
     */
    private void createRequestsSubmenu(SubMenu menu, WaiterRequest request) {

        List<WaiterRequest> subRequestList = dbHelper.getWaiterRequests(AppManager.getRestId(), request.traktirId);

        if (subRequestList.size() == 0) {
            menu.add(1, request.traktirId, request.traktirId, request.name);
        } else {

            SubMenu subSubMenu = menu.addSubMenu(1, request.traktirId, request.traktirId, request.name);

            for (WaiterRequest subRequest : subRequestList) {
                createRequestsSubmenu(subSubMenu, subRequest);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item that is neither home nor connect is treated as a possible waiter request, and
        // its lookup result becomes the return value.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onHomeButtonPressed();
                return true;
            }
            case R.id.action_connect_to_order:
                connectToOrder();
                return true;
            default:
                return onWaiterRequestClick(item);
        }
    }

    /**
     * With camera permission the QR capture screen starts and its result returns to
     * onActivityResult. Without it only the permission request is made.
     */
    private void connectToOrder() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            startActivityForResult(new Intent(this, QRCaptureActivity.class), REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER);
        } else {

            requestCameraPermission();
        }
    }

    /**
     * When the system reports that a rationale should be shown, an explanation dialog comes first.
     * Yes triggers the request, and No just closes the dialog.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {

            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message_request_camera_permission))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.requestPermission(MainActivity.this, REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            Utils.requestPermission(this, REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
        }
    }

    /**
     * Only leaf items (no submenu, or an empty one) count as requests. An id with no stored
     * request gives an empty record and returns false. Example: leaf id 7 with a stored request
     * calls sendRequest(7).
     */
    private boolean onWaiterRequestClick(MenuItem item) {
        if (item.getSubMenu() == null || item.getSubMenu().size() == 0) {
            WaiterRequest request = dbHelper.getWaiterRequest(item.getItemId());
            if (!request.isEmpty()) {
                sendRequest(request.traktirId);
                return true;
            }
        }
        return false;
    }

    /**
     * The home button closes an open drawer. Otherwise it follows the same chain as the Back key.
     */
    private void onHomeButtonPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerView)) {
            closeDrawer();
        } else {
            onBackPressed();
        }
    }

    /**
     * The id is stored first so it survives recreation. An order with a sync id gets the request
     * at once. Without one, the user is sent to scan the table's QR code to connect the order.
     */
    private void sendRequest(int requestId) {
        selectedRequestId = requestId;
        Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
        if (order.getSyncId() != null) {

            new SendRequest(this, order, selectedRequestId).execute();
        } else {
            startActivityForResult(new Intent(this, QRCaptureActivity.class), REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as a cancelled scan, are ignored. Other request codes go to super
        // so fragments still receive their own results.
        switch (requestCode) {
            case REQUEST_ORDER_ID_FROM_QR_CODE_CONNECT_TO_ORDER:

                if (resultCode == RESULT_OK) {

                    // A result without "rest_id" reads as 0, which differs from any selected
                    // restaurant id and so shows the warning; such an order is not connected.
                    long restId = data.getLongExtra("rest_id", AppManager.RESTAURANT_EMPTY_ID);
                    if (restId != AppManager.getRestId()) {

                        Toast.makeText(this, R.string.wrong_restaurant_order, Toast.LENGTH_LONG).show();
                    } else {

                        connectToOrder(data.getStringExtra("sync_id"));
                    }
                }

                break;
            default:

                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A null or empty sync id shows an error toast. Otherwise the id is attached to the opened
     * order, and ConnectToOrderTask reports back to onTaskFinish, whose success opens the dine-in
     * menu.
     */
    private void connectToOrder(String syncTraktirId) {

        if (!TextUtils.isEmpty(syncTraktirId)) {
            Order order = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
            order.setSyncTraktirId(syncTraktirId);
            new ConnectToOrderTask(this, order, this).execute();
        } else {
            Toast.makeText(this, R.string.order_sent_error, Toast.LENGTH_LONG).show();
        }
    }
//endregion

//region Support Methods

    private TraktirFragment getFragment(int contentType) {

        // Creates a fresh fragment for each known content type. The menu and favorites share
        // ProductListFragment_, told apart by onlyFavorites. A type without a case gets a plain
        // ProductListFragment, and finish() is called on the activity.
        TraktirFragment fragment;

        switch (contentType) {
            case TraktirFragment.CONTENT_TYPE_RESTAURANTS:
                fragment = RestaurantsListFragment_.builder().build();
                break;
            case TraktirFragment.CONTENT_TYPE_MENU:
                fragment = ProductListFragment_.builder()
                        .onlyFavorites(false)
                        .build();
                break;

            case TraktirFragment.CONTENT_TYPE_ORDER:
                fragment = OrderListFragment_.builder().build();
                break;
            case TraktirFragment.CONTENT_TYPE_PROFILE:
                if (TextUtils.isEmpty(dbHelper.getClient().name)) {
                    fragment = ProfileRegisterFragment_.builder().build();
                } else {
                    fragment = ProfileFragment_.builder().build();
                }
                break;
            case TraktirFragment.CONTENT_TYPE_ORDER_HISTORY:
                fragment = OrdersHistoryFragment_.builder().build();
                break;
            case TraktirFragment.CONTENT_TYPE_NEWS:
                fragment = NewsListFragment_.builder().build();
                break;
            case TraktirFragment.CONTENT_TYPE_FAVORITES:
                fragment = ProductListFragment_.builder()
                        .onlyFavorites(true)
                        .build();
                break;
            case TraktirFragment.CONTENT_TYPE_RESTAURANT:
                fragment = RestaurantFragment_.builder()
                        .restaurantId(AppManager.getRestId())
                        .build();
                break;

            default:
                fragment = new ProductListFragment();
                finish();
        }

        return fragment;
    }

    @Override
    protected void onStop() {
        // Pairs with registerSticky in onStart, so handlers run only while the activity is
        // started. Sticky events posted meanwhile are delivered at the next registration.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with startService in onCreate.
        stopService(new Intent(this, ServerCommunicationService.class));
        super.onDestroy();
    }
//endregion

//region Override Methods

    @Override
    public void onBackPressed() {
        // Back is tried in order: the content fragment first (true means it handled Back, and the
        // icon is refreshed), then the fragment back stack, then opening a closed drawer, then
        // finishing. Example: on a root screen with the drawer closed, the first Back opens the
        // drawer and the second finishes.
        if (getContent().onBackPressed()) {

            updateActionBarIcon();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {

            getSupportFragmentManager().popBackStack();

        } else if (drawerLayout != null && !drawerLayout.isDrawerOpen(drawerView)) {
            openDrawer();
        } else
            finish();
    }

    public void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }
//endregion

    //region Fragments Methods and Listener
    public void switchContent(int contentType) {

        // Pops every back-stack entry and runs the pops at once, so getContent() in switchFragment
        // sees the root fragment left after popping and the new screen is not added to the back
        // stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().executePendingTransactions();

        TraktirFragment fragmentToSwitch = null;

        // Without a selected restaurant only the about, news and profile screens are allowed. Any
        // other request is redirected to the restaurant list with a hint.
        if (AppManager.isRestaurantIdEmpty()
                && contentType != TraktirFragment.CONTENT_TYPE_ABOUT
                && contentType != TraktirFragment.CONTENT_TYPE_NEWS
                && contentType != TraktirFragment.CONTENT_TYPE_PROFILE) {
            Toast.makeText(this, R.string.choose_restaurant, Toast.LENGTH_LONG).show();
            contentType = TraktirFragment.CONTENT_TYPE_RESTAURANTS;
        }

        // For an unknown type this call also finishes the activity.
        fragmentToSwitch = getFragment(contentType);

        switchFragment(fragmentToSwitch, null);

    }

    /**
     * May return null before the first content transaction has executed.
     */
    public TraktirFragment getContent() {

        return (TraktirFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * A back arrow is needed when the fragment has its own internal back stack or the fragment
     * manager has entries. With a drawer, the home button stays enabled and the toggle switches
     * between the drawer icon and the arrow. Without one, home is shown only when going back is
     * possible.
     */
    public void updateActionBarIcon() {
        boolean hasBack = getContent().hasBackStack() || getSupportFragmentManager().getBackStackEntryCount() > 0;

        if (drawerToggle != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(!hasBack);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasBack);
            getSupportActionBar().setHomeButtonEnabled(hasBack);
        }
    }

    FragmentManager.OnBackStackChangedListener onBackStackChangeListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {

            updateActionBarIcon();
            invalidateOptionsMenu();
        }
    };

    /**
     * Uses remove plus add instead of replace. A null name keeps the change off the back stack,
     * while "" or "order" pushes it so a pop restores the previous fragment. The commit is
     * asynchronous, so getContent() still returns the old fragment right after this call.
     */
    private void switchFragment(TraktirFragment fragment, String addToBackStackName) {

        onChangeContentFragment(fragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        TraktirFragment contentFragment = getContent();
        if (contentFragment != null) {
            ft.remove(contentFragment);
        }

        ft.add(R.id.content_frame, fragment);
        if (addToBackStackName != null) {
            ft.addToBackStack(addToBackStackName);
        }
        ft.commit();
    }
//endregion

    @Override
    protected void onResume() {

        // syncState brings the drawer indicator in line with the drawer's restored open or closed
        // state.
        super.onResume();

        updateActionBarIcon();
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }


//region Event Bus

    public void onEventMainThread(OrderChangeEvent event) {

        // Order changes can alter drawer rows and whether the connect and waiter-request items
        // show.
        refreshDrawerMenu();
        refreshActionBar();
    }

    public void onEventMainThread(NewClientEvent event) {

        // Both values are stored so onProfileDialogResult can use them, and onSaveInstanceState
        // keeps them across recreation. The dialog shows only for a client not yet processed and
        // when no "AskNewClient" dialog is attached.
        newClient = event.getClient();
        serverOrderId = event.getOrderId();
        if (newClient.traktirId != AppManager.getClientProcessed()) {

            Fragment dialog = getSupportFragmentManager().findFragmentByTag("AskNewClient");
            if (dialog == null || dialog.isDetached()) {
                AskProfileDialog askDialog = AskProfileDialog.newInstance(newClient);
                askDialog.show(getSupportFragmentManager(), "AskNewClient");
            }
        }

        // Removing the sticky event stops registerSticky in the next onStart from delivering it
        // again.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(ServerConnectionChangedEvent event) {

        // The indicator shows while there is no server connection and hides once there is one.
        findViewById(R.id.internet_indicator).setVisibility(event.isConnectionAvailable() ? View.GONE : View.VISIBLE);
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEventMainThread(DatabaseUpdatedEvent event) {
        update();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Asks for a review of the closed order, and the answer returns through onFinishReviewDialog.
     */
    public void onEventMainThread(OrderClosedEvent event) {
        Order order = dbHelper.getOrderById(event.getOrderId());
        Review review = dbHelper.getOrderReview(order);
        ReviewDialog reviewDialog = ReviewDialog.newInstance(review, getString(R.string.set_review_order));
        reviewDialog.show(getSupportFragmentManager(), "ReviewDialog");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The screen is refreshed before registering. registerSticky then delivers any pending
        // sticky events at once, including updates made while the activity was stopped.
        update();
        EventBus.getDefault().registerSticky(this);
    }

    //endregion

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        // Save the activity's state
        saveState.putSerializable(EXTRA_PROFILE, newClient);
        // initViews reads these back when the activity is recreated.
        saveState.putInt(EXTRA_SERVER_ORDER_ID, serverOrderId);
        saveState.putInt(STATE_SELECTED_WAITER_REQUEST_ID, selectedRequestId);

        super.onSaveInstanceState(saveState);
    }
}
