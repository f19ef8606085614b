/*
 * Robolectric tests of ordering in the guest app against a local restaurant server: adding
 * products with specificities and units, editing and sending an order, connecting to a table's
 * order by QR code, and waiter, bill and waiter-call requests. There is no @Before; each test
 * calls startApp itself, so a test can first replace app.server with one seeded differently.
 * Activities the app starts for a result are handled in pairs. started records the pending
 * IntentForResult in a shared field and builds that activity. handBack later returns the finished
 * activity's result to the main activity. Each handBack therefore follows its own started call,
 * and chained starts, such as a unit choice followed by specificities, are handled one after the
 * other.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.network.tasks.AskCheckTask;
import ru.britezo.traktir.guest.network.tasks.CallWaiterTask;
import ru.britezo.traktir.guest.view.QRCaptureActivity;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.UnitsGroupActivity;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment;
import ru.britezo.traktir.guest.view.fragments.ProductFragment;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.server.RestaurantServer;

/** Add to order, specificities and units, the order screen, send, connect, waiter requests, bill. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OrderTest {
    /**
     * Display names of the two seeded restaurants. Server commands refer to them as restaurant 1
     * and restaurant 2.
     */
    private static final String SQUARE = "Traktir on the Square";
    private static final String RIVER = "Traktir by the River";

    private final AppHarness app = new AppHarness();
    /**
     * The last activity request taken by started; handBack uses its intent to deliver the result.
     */
    private IntentForResult started;

    /** Starts the app against the server; the guest has let it use the camera. */
    private void startApp() throws Exception {
        // A test that has already started its own server makes the app connect to that server's
        // host and port; otherwise the harness's plain start is used.
        if (app.server == null) {
            app.start();
        } else {
            app.start(app.server.getHostAndPort());
        }
        app.waitForFirstScreen();
        // Camera permission is granted up front so that opening the QR scanner is not blocked.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void addToOrderFromTheGridTheCardAndAUnitsGroupWithSpecificities() throws Exception {
        // Sour cream weighs 2 here, so Borscht (gravity 1 to 3) leaves room for one more item.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(RestaurantServer.DEFAULT_SEED), StandardCharsets.UTF_8));
        JSONArray specificities = seed.getJSONArray("specificities");
        for (int i = 0; i < specificities.length(); i++) {
            if (specificities.getJSONObject(i).getString("fo_code").equals("S11")) {
                specificities.getJSONObject(i).put("gravity", 2);
            }
        }
        // The edited seed goes to a temp file, and a new server on port 0 (any free port) serves
        // it; startApp then connects the app to that server.
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        app.server = new RestaurantServer(seedFile);
        app.server.start(0);
        startApp();

        app.openMenu(SQUARE);
        addFromGrid("Syrniki");
        handBack(started(SpecificitiesActivity.class));
        app.expectToast(R.string.added_to_order);
        // The bar shows the item count and the sum.
        assertEquals("[1 pcs., 310.75 RUB]", totalBar());
        app.tapGrid("Mains");
        addFromGrid("Pelmeni");
        handBack(started(SpecificitiesActivity.class));
        // The bar counts items, not quantities: Pelmeni is added as 0.5 of 450.9, so the sum grows
        // by 225.45, from 310.75 to 536.2.
        assertEquals("[2 pcs., 536.2 RUB]", totalBar());

        // The card's "to order" asks for Borscht's specificities within its gravity (1 to 3).
        back();
        app.tapGrid("Soups");
        app.tapGrid("Borscht");
        app.activity.findViewById(R.id.to_order).performClick();
        SpecificitiesActivity specs = started(SpecificitiesActivity.class);
        View confirm = specs.findViewById(R.id.button_confirm);
        // Confirm stays disabled until the checked items reach the minimum gravity of 1.
        assertFalse(confirm.isEnabled());
        CheckedTextView sourCream = (CheckedTextView) specItem(specs.findViewById(R.id.fragments_container), "Sour cream");
        sourCream.performClick();
        assertTrue(sourCream.isChecked() && confirm.isEnabled());
        CheckedTextView rye = (CheckedTextView) specItem(specs.findViewById(R.id.fragments_container), "Rye bread");
        assertTrue(rye.isEnabled());
        CheckedTextView pampushka = (CheckedTextView) specItem(specs.findViewById(R.id.fragments_container), "Garlic pampushka");
        // Once pampushka is checked as well, rye bread would push the total past the gravity limit
        // of 3, so it is disabled.
        pampushka.performClick();
        assertTrue(pampushka.isChecked());
        assertFalse(rye.isEnabled());
        // Cutlery set is a count group; its plus raises the count from 0 to 1.
        specItem(specs.findViewById(R.id.fragments_container), "Cutlery set").findViewById(R.id.button_inc).performClick();
        assertEquals("1", ((TextView) specItem(specs.findViewById(R.id.fragments_container), "Cutlery set").findViewById(R.id.count)).getText().toString());
        confirm.performClick();
        handBack(specs);
        // Borscht adds 320.5: 536.2 + 320.5 = 856.7.
        assertEquals("[3 pcs., 856.7 RUB]", totalBar());
        app.activity.findViewById(R.id.to_order).performClick();
        specs = started(SpecificitiesActivity.class);
        // Cancel finishes the chooser without adding anything, so the total stays the same.
        specs.findViewById(R.id.button_cancel).performClick();
        handBack(specs);
        assertEquals("[3 pcs., 856.7 RUB]", totalBar());

        // A units group's card asks for the unit first.
        back();
        back();
        app.tapGrid("Drinks");
        app.tapGrid("Kvass");
        app.activity.findViewById(R.id.to_order).performClick();
        UnitsGroupActivity units = started(UnitsGroupActivity.class);
        ListView unitList = (ListView) units.findViewById(android.R.id.list);
        // A units group lists each unit with its own price.
        assertEquals("[Kvass 0.3 l | 120 | RUB, Kvass 0.5 l | 180 | RUB]", AppHarness.rows(unitList).toString());
        AppHarness.tapRow(unitList, "Kvass 0.5 l");
        // Handing back the unit choice makes the app start the specificities chooser next;
        // handBack idles the looper so that start is recorded.
        handBack(units);
        handBack(started(SpecificitiesActivity.class));
        // Kvass 0.5 l adds 180: 856.7 + 180 = 1036.7.
        assertEquals("[4 pcs., 1036.7 RUB]", totalBar());

        ListView drawer = (ListView) app.activity.findViewById(R.id.left_drawer_list);
        // The drawer's third row shows how many items the current order holds.
        assertEquals("Order | 4", AppHarness.rows(drawer).get(2));
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment);
        assertEquals(Arrays.asList("New | Syrniki | Modify | - | 1 | + | 310.75 | RUB",
                "New | Pelmeni | Modify | - | 0.5 | + | 450.9 | RUB",
                "New | Borscht | Cutlery set | Sour cream | Garlic pampushka | - | 1 | + | 320.5 | RUB",
                "New | Kvass 0.5 l | Modify | - | 1 | + | 180 | RUB"), orderRows());
    }

    @Test
    public void sendingAnOrderAsksForTheTableCodeFirstThenShowsTheKitchensProgress() throws Exception {
        startApp();
        app.openMenu(RIVER);
        app.tapGrid("Starters");
        addFromGrid("Khachapuri");
        handBack(started(SpecificitiesActivity.class));
        addFromGrid("Pkhali");
        handBack(started(SpecificitiesActivity.class));
        // The table order is opened on the server only after the items have been added locally.
        String table = syncId(app.server.command("open 2 5"));

        openOrderFromTheTotalBar();
        TextView button = (TextView) app.activity.findViewById(R.id.complete_order);
        // An order not yet tied to a table offers to connect instead of sending.
        assertEquals(app.activity.getString(R.string.connect_to_order), button.getText().toString());
        button.performClick();
        QRCaptureActivity scanner = started(QRCaptureActivity.class);
        // The scanned code carries the restaurant in r and the sync id in o; on success the local
        // items are sent at once.
        scanner.barcodeResult(scan("qrcode.example?r=2&o=" + table));
        handBack(scanner);
        app.expectToast(R.string.order_sent_success);
        String orders = app.server.command("orders");
        // The server records the quantity and the line sum: 0.5 × 11.9 = 5.95.
        assertTrue(orders, orders.contains("device " + AppHarness.DEVICE_ID + "\n  1. Khachapuri x 0.5 = 5.95 [accepted]"));
        assertTrue(orders, orders.contains("\n  2. Pkhali x 1.0 = 8.4 [accepted]"));
        assertEquals(Arrays.asList("Accepted | Khachapuri | - | 0.5 | + | 11.9 | EUR", "Accepted | Pkhali | - | 1 | + | 8.4 | EUR"), orderRows());
        // Once every item has been sent, the button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        // The kitchen's progress shows once the server asks the app to reload.
        app.server.command("kitchen " + table + " 1");
        app.server.command("ready " + table + " 2");
        app.waitUntil("the kitchen's statuses", () -> orderRows().equals(Arrays.asList(
                "Cooking | Khachapuri | - | 0.5 | + | 11.9 | EUR", "Ready | Pkhali | - | 1 | + | 8.4 | EUR")));
        app.server.command("served " + table + " 2");
        app.waitUntil("the served item", () -> orderRows().get(1).startsWith("Served | Pkhali"));

        // More for the connected order goes straight to the server.
        app.selectOptionsItem(R.id.action_menu);
        app.waitUntil("the menu", () -> app.activity.getContent() instanceof ProductListFragment);
        app.tapGrid("Starters");
        addFromGrid("Pkhali");
        handBack(started(SpecificitiesActivity.class));
        openOrderFromTheTotalBar();
        assertEquals("New | Pkhali | Modify | - | 1 | + | 8.4 | EUR", orderRows().get(2));
        button = (TextView) app.activity.findViewById(R.id.complete_order);
        // A connected order sends directly: the label changes to "to order", and no scanner is
        // started.
        assertEquals(app.activity.getString(R.string.to_order), button.getText().toString());
        button.performClick();
        app.expectToast(R.string.order_sent_success);
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        assertTrue(app.server.command("orders").contains("\n  3. Pkhali x 1.0 = 8.4 [accepted]"));
    }

    @Test
    public void theOrderScreenEditsNewItemsAndHandlesSentAndUnavailableOnes() throws Exception {
        startApp();
        app.openMenu(RIVER);
        String table = syncId(app.server.command("open 2 5"));
        // The app is connected to the table first, so the items below join a connected order.
        connectFromTheMainMenu(table);
        app.tapGrid("Starters");
        addFromGrid("Khachapuri");
        handBack(started(SpecificitiesActivity.class));
        addFromGrid("Pkhali");
        handBack(started(SpecificitiesActivity.class));
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment && orderRow(1) != null);

        // + and - step by the product's multiplicity; "modify" sets a new item's specificities.
        orderRow(0).findViewById(R.id.button_inc).performClick();
        assertEquals("[2 pcs., 20.3 EUR]", totalBar());
        orderRow(0).findViewById(R.id.button_dec).performClick();
        assertEquals("[2 pcs., 14.35 EUR]", totalBar());
        orderRow(1).findViewById(R.id.button_modify).performClick();
        SpecificitiesActivity specs = started(SpecificitiesActivity.class);
        specItem(specs.findViewById(R.id.fragments_container), "Tkemali").findViewById(R.id.button_inc).performClick();
        specs.findViewById(R.id.button_confirm).performClick();
        handBack(specs);
        assertEquals(Arrays.asList("New | Khachapuri | Modify | - | 0.5 | + | 11.9 | EUR",
                "New | Pkhali | Tkemali | - | 1 | + | 8.4 | EUR"), orderRows());
        // The front of a row holding a new item stays in place when swiped.
        swipe(1);
        assertEquals(0f, orderRow(1).findViewById(R.id.front).getTranslationX(), 0);

        // A row opens its product's card.
        AppHarness.tapRow(orderList(), "New | Pkhali");
        app.waitUntil("the card", () -> app.activity.getContent() instanceof ProductFragment && app.activity.getContent().isResumed());
        assertEquals("Pkhali", ((TextView) app.activity.findViewById(R.id.product_name)).getText().toString());
        back();
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment
                && app.activity.getContent().isResumed() && orderRow(1) != null);
        // The title carries the connected order's number.
        assertEquals("Order No. 101", app.title());

        ((TextView) app.activity.findViewById(R.id.complete_order)).performClick();
        app.expectToast(R.string.order_sent_success);
        app.waitUntil("the sent rows", () -> orderRow(1) != null && orderRows().get(1).startsWith("Accepted | Pkhali"));
        // Once the item has been sent, a swipe moves the row's front to the left.
        swipe(1);
        assertTrue(orderRow(1).findViewById(R.id.front).getTranslationX() < 0);

        // An item the restaurant cannot serve is ordered again or hidden from the context menu.
        app.server.command("unavailable " + table + " 2");
        app.waitUntil("the unavailable item", () -> orderRow(1) != null && orderRows().get(1).startsWith("Error | Pkhali"));
        orderRow(1).performLongClick();
        ListView contextMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("[Order again, Cancel item]", Arrays.asList(contextMenu.getAdapter().getItem(0).toString(),
                contextMenu.getAdapter().getItem(1).toString()).toString());
        AppHarness.tapRow(contextMenu, "Order again");
        // "Order again" replaces the error row with a new copy that keeps its Tkemali.
        app.waitUntil("the repeated item", () -> orderRows().equals(Arrays.asList(
                "Accepted | Khachapuri | - | 0.5 | + | 11.9 | EUR", "New | Pkhali | Tkemali | - | 1 | + | 8.4 | EUR")));
        // The total bar and the options menu follow the new copy at once.
        assertEquals("[2 pcs., 14.35 EUR]", totalBar());
        assertTrue(app.optionsItem(R.id.action_cancel_order_items).isVisible());
        app.selectOptionsItem(R.id.action_menu);
        app.waitUntil("the menu", () -> app.activity.getContent() instanceof ProductListFragment);
        app.tapGrid("Starters");
        addFromGrid("Pkhali");
        handBack(started(SpecificitiesActivity.class));
        openOrderFromTheTotalBar();
        assertEquals(Arrays.asList("Accepted | Khachapuri | - | 0.5 | + | 11.9 | EUR",
                "New | Pkhali | Tkemali | - | 1 | + | 8.4 | EUR", "New | Pkhali | Modify | - | 1 | + | 8.4 | EUR"), orderRows());

        // Cancelling drops the unsent items and keeps the accepted one.
        app.selectOptionsItem(R.id.action_cancel_order_items);
        app.expectToast(R.string.order_updated);
        assertEquals(Arrays.asList("Accepted | Khachapuri | - | 0.5 | + | 11.9 | EUR"), orderRows());
        app.selectOptionsItem(R.id.share_order);
        // The shared total counts only Khachapuri: 0.5 × 11.9 = 5.95.
        assertEquals("My order at " + RIVER + ":\nKhachapuri x 0.5\nTotal: 5.95 EUR",
                shadowOf(app.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        app.selectOptionsItem(R.id.order_info);
        android.app.AlertDialog info = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Order No. 101", shadowOf(info).getTitle().toString());
        String text = ((TextView) info.findViewById(R.id.text_info)).getText().toString();
        // The info text ends with table 5, which was opened with "open 2 5", and the waiter's
        // name.
        assertTrue(text, text.endsWith("\n5\nWaiter: Boris"));
        app.selectOptionsItem(R.id.action_review);
        app.waitUntil("the review dialog", () -> app.dialog(ReviewDialog.class) != null);
    }

    @Test
    public void connectToATableOrderFromTheMainMenuOrTheOrderScreen() throws Exception {
        startApp();
        String square = syncId(app.server.command("open 1 5"));
        String river = syncId(app.server.command("open 2 7"));

        // The guest dismisses the in-house / delivery question and scans the table's code at once.
        AppHarness.tapRow(app.restaurantList(), SQUARE);
        app.waitUntil("the menu type dialog", () -> app.dialog(MenuTypeDialog.class) != null);
        // Cancelling the menu type dialog leaves the guest on the menu, where connect is still
        // offered.
        app.dialog(MenuTypeDialog.class).getDialog().cancel();
        app.selectOptionsItem(R.id.action_connect_to_order);
        QRCaptureActivity scanner = started(QRCaptureActivity.class);
        EditText code = (EditText) scanner.findViewById(R.id.qr_code_input);
        // A code that is not a sync id is refused with a toast, and the scanner stays open.
        code.setText("12-3");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.activity.getString(R.string.wrong_order_id), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        code.setText(square);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        handBack(scanner);
        app.expectToast(R.string.connection_to_order_success);
        // The server now lists this device on table 5's order.
        assertTrue(app.server.command("orders"), app.server.command("orders").contains("table 5, waiter Anna: open, device " + AppHarness.DEVICE_ID));

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment
                && app.activity.getContent().isResumed());
        assertEquals("Order No. 101", app.title());
        // A connected order has nothing to connect or send, so the button is hidden.
        assertEquals(View.GONE, app.activity.findViewById(R.id.complete_order).getVisibility());

        // At the other restaurant the order screen's button connects; an unreadable code or one of
        // another restaurant says so.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
        app.waitUntil("the restaurants", () -> app.restaurantList() != null);
        app.openMenu(RIVER);
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER);
        // At the other restaurant there is no connected order yet, so the title carries no number.
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment && "Order".equals(app.title()));
        TextView button = (TextView) app.activity.findViewById(R.id.complete_order);
        assertEquals(app.activity.getString(R.string.connect_to_order), button.getText().toString());
        button.performClick();
        scanner = started(QRCaptureActivity.class);
        // Text that is not a table's code gives a reading error, and the scanner stays open.
        scanner.barcodeResult(scan("https://example.com/menu"));
        assertEquals(app.activity.getString(R.string.qrcode_reading_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // A code for restaurant 1 read at restaurant 2 is rejected once the scanner hands back.
        scanner.barcodeResult(scan("qrcode.example?r=1&o=" + square));
        handBack(scanner);
        assertEquals(app.activity.getString(R.string.wrong_restaurant_order), ShadowToast.getTextOfLatestToast());
        // From the main menu too a code of another restaurant only warns: no connection is tried.
        app.selectOptionsItem(R.id.action_connect_to_order);
        scanner = started(QRCaptureActivity.class);
        scanner.barcodeResult(scan("qrcode.example?r=1&o=" + square));
        // The dialog count taken before handBack shows that a rejected code opens no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        handBack(scanner);
        assertEquals(app.activity.getString(R.string.wrong_restaurant_order), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        button.performClick();
        scanner = started(QRCaptureActivity.class);
        // The code's host and parameter names are still recognised in upper case.
        scanner.barcodeResult(scan("QRCODE.EXAMPLE?R=2&O=" + river));
        handBack(scanner);
        app.expectToast(R.string.connection_to_order_success);
        app.waitUntil("the connected order screen", () -> button.getVisibility() == View.GONE);
        assertTrue(app.server.command("orders").contains("table 7, waiter Boris: open, device " + AppHarness.DEVICE_ID));
    }

    @Test
    public void waiterRequestsBillAndWaiterCallsReachTheServerForTheConnectedOrder() throws Exception {
        startApp();
        app.openMenu(RIVER);
        // Waiter requests are hidden until an order is connected.
        assertFalse(app.optionsItem(R.id.action_waiter_requests).isVisible());
        // Without a connected order, asking for the bill reports that no order was found.
        new AskCheckTask(app.activity, app.activity.getDBHelper()).execute();
        app.expectToast(R.string.order_not_found);

        String table = syncId(app.server.command("open 2 7"));
        connectFromTheMainMenu(table);
        app.waitUntil("the waiter requests", () -> app.optionsItem(R.id.action_waiter_requests).isVisible());
        SubMenu requests = app.optionsItem(R.id.action_waiter_requests).getSubMenu();
        assertEquals("[Call the waiter, Bring to the table]", titles(requests));
        // The second request opens a submenu of items the waiter can bring to the table.
        SubMenu bring = requests.getItem(1).getSubMenu();
        assertEquals("[Bread basket, Still water]", titles(bring));
        // The item is selected through the activity's menu handler, as a tap on it would be.
        app.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bring.getItem(1));
        app.expectToast(R.string.request_sent);

        new AskCheckTask(app.activity, app.activity.getDBHelper()).execute();
        app.expectToast(R.string.check_requested);
        // The opened in-house order of restaurant 2 is what the waiter call is sent for.
        Order opened = app.activity.getDBHelper().getOpenedOrder(2, false);
        new CallWaiterTask(app.activity, opened).execute();
        app.expectToast(R.string.waiter_called);
        assertTrue(app.server.command("orders"), app.server.command("orders").contains(
                "table 7, waiter Boris: open, device " + AppHarness.DEVICE_ID + "\n  - request: Still water\n  - bill requested\n  - waiter called"));

        // A table's order known only by its code is stored as an in-house order once the waiter
        // is called to it; a closed order's call fails.
        String other = syncId(app.server.command("open 2 8"));
        // The order is built from its restaurant and sync id alone; it is not yet in the database.
        Order byCode = new Order();
        byCode.restId = 2;
        byCode.setSyncTraktirId(other);
        new CallWaiterTask(app.activity, byCode).execute();
        app.expectToast(R.string.waiter_called);
        // traktirId is read from the built order, so the stored row is matched by that id as an
        // in-house order.
        Cursor stored = app.activity.getDBHelper().rawQuery("select _id from orders where tr_id=? and ord_delivery_status=0",
                new String[]{String.valueOf(byCode.traktirId)});
        assertEquals(1, stored.getCount());
        stored.close();
        // Once the server has closed the order, the same call reports an error.
        app.server.command("close " + other);
        new CallWaiterTask(app.activity, byCode).execute();
        app.expectToast(R.string.waiter_call_error);
    }

    // ---- helpers

    private static String syncId(String opened) {
        // The first "sync id: " in the reply is used; a reply without one fails with that reply as
        // the message.
        Matcher matcher = Pattern.compile("sync id: (\\S+)").matcher(opened);
        assertTrue(opened, matcher.find());
        return matcher.group(1);
    }

    /** A tap on the total bar opens the order screen. */
    private void openOrderFromTheTotalBar() throws Exception {
        // The total bar is the view of the fragment in the bottom frame.
        app.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_bottom).getView().performClick();
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment
                && app.activity.getContent().isResumed());
    }

    private void back() {
        app.activity.onBackPressed();
        // Idling the main looper lets the back navigation's pending work finish before the next
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String totalBar() {
        // Returns the item count and the sum as a two-element list string, e.g. "[1 pcs., 310.75
        // RUB]".
        return Arrays.asList(((TextView) app.activity.findViewById(R.id.total_count)).getText().toString(),
                ((TextView) app.activity.findViewById(R.id.total_sum)).getText().toString()).toString();
    }

    private ListView orderList() {
        return (ListView) app.activity.findViewById(R.id.listview_orders);
    }

    /** The laid-out row of the order list at that position, or null. */
    private View orderRow(int position) {
        ListView list = orderList();
        // getChildAt counts only laid-out rows from the first visible one, and returns null for a
        // row that is not laid out.
        return list == null ? null : list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger drawn leftwards across the row. */
    private void swipe(int position) {
        ListView list = orderList();
        View row = orderRow(position);
        // The swipe runs along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        // With a width of 1000, the finger moves from 900 through 700, 500 and 300 to 100.
        float from = list.getWidth() * 0.9f;
        float to = list.getWidth() * 0.1f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        // Four moves 10 ms apart, then the up event at 50 ms.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, from + (to - from) * step / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, to, y, 0));
    }

    private List<String> orderRows() {
        return AppHarness.rows(orderList());
    }

    /** The grid's "to order" button on the product's tile. */
    private void addFromGrid(String name) {
        GridView grid = app.grid();
        // Each tile is inflated fresh, and it matches when its first text equals the product name.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (AppHarness.texts(tile).get(0).equals(name)) {
                tile.findViewById(R.id.to_order).performClick();
                return;
            }
        }
        // Reached only when no tile carries that name.
        throw new AssertionError("no tile " + name);
    }

    /** A check group's item, or a count group's row (title, minus, count, plus), by its name. */
    private static View specItem(View view, String name) {
        // An item is either a CheckedTextView or a row containing a plus button, and its first
        // text gives the name.
        boolean item = view instanceof CheckedTextView || view instanceof ViewGroup && view.findViewById(R.id.button_inc) != null;
        if (item && AppHarness.texts(view).get(0).equals(name)) {
            return view;
        }
        // The search is depth-first through child views; it returns null if no item has that name.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = specItem(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The main menu's "connect to order" with the table's code typed in. */
    private void connectFromTheMainMenu(String syncId) throws Exception {
        app.selectOptionsItem(R.id.action_connect_to_order);
        QRCaptureActivity scanner = started(QRCaptureActivity.class);
        EditText code = (EditText) scanner.findViewById(R.id.qr_code_input);
        // The sync id is typed and submitted with the keyboard's done action instead of being
        // scanned.
        code.setText(syncId);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        handBack(scanner);
        app.expectToast(R.string.connection_to_order_success);
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles.toString();
    }

    private static BarcodeResult scan(String text) {
        // Only the text and the QR format are given; the raw bytes, points and source image are
        // null.
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    /** The activity that the app started for a result, created as the host creates it. */
    private <T extends Activity> T started(Class<T> type) {
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // The started activity must be of the expected class before it is built.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The activity is built with the app's intent and set up through create, start and resume.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to the app, as the host does. */
    private void handBack(Activity activity) {
        // The activity must have finished itself before its result is passed back.
        assertTrue(activity.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Idling lets the app finish handling the result, including any activity it starts next.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
