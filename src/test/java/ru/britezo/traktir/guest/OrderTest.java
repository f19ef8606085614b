package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import ru.britezo.traktir.guest.view.QRCaptureActivity;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;

/** Issue 10: add to order, specificities and units, the order screen, send, connect, waiter requests, bill. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OrderTest {
    private static final String SQUARE = "Traktir on the Square";
    private static final String RIVER = "Traktir by the River";

    private final AppHarness app = new AppHarness();
    private IntentForResult started;

    @Before
    public void start() throws Exception {
        app.start().waitForFirstScreen();
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void connectToATableOrderFromTheMainMenuOrTheOrderScreen() throws Exception {
        String square = syncId(app.server.command("open 1 5"));
        String river = syncId(app.server.command("open 2 7"));

        // The guest dismisses the in-house / delivery question and scans the table's code at once.
        tapRow(app.restaurantList(), SQUARE);
        app.waitUntil("the menu type dialog", () -> dialog(MenuTypeDialog.class) != null);
        dialog(MenuTypeDialog.class).getDialog().cancel();
        selectOptionsItem(R.id.action_connect_to_order);
        QRCaptureActivity scanner = started(QRCaptureActivity.class);
        EditText code = (EditText) scanner.findViewById(R.id.qr_code_input);
        code.setText("12-3");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.activity.getString(R.string.wrong_order_id), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        code.setText(square);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        handBack(scanner);
        expectToast(R.string.connection_to_order_success);
        assertTrue(app.server.command("orders"), app.server.command("orders").contains("table 5, waiter Anna: open, device " + AppHarness.DEVICE_ID));

        openDrawerItem(2);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment);
        assertEquals("Order No. 101", app.title());
        assertEquals(View.GONE, app.activity.findViewById(R.id.complete_order).getVisibility());

        // At the other restaurant the order screen's button connects; an unreadable code or one of
        // another restaurant says so.
        openDrawerItem(0);
        app.waitUntil("the restaurants", () -> app.restaurantList() != null);
        openMenu(RIVER);
        openDrawerItem(2);
        app.waitUntil("the order screen", () -> app.activity.getContent() instanceof OrderListFragment && "Order".equals(app.title()));
        TextView button = (TextView) app.activity.findViewById(R.id.complete_order);
        assertEquals(app.activity.getString(R.string.connect_to_order), button.getText().toString());
        button.performClick();
        scanner = started(QRCaptureActivity.class);
        scanner.barcodeResult(scan("https://example.com/menu"));
        assertEquals(app.activity.getString(R.string.qrcode_reading_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        scanner.barcodeResult(scan("qrcode.example?r=1&o=" + square));
        handBack(scanner);
        assertEquals(app.activity.getString(R.string.wrong_restaurant_order), ShadowToast.getTextOfLatestToast());

        button.performClick();
        scanner = started(QRCaptureActivity.class);
        scanner.barcodeResult(scan("QRCODE.EXAMPLE?R=2&O=" + river));
        handBack(scanner);
        expectToast(R.string.connection_to_order_success);
        app.waitUntil("the order's number", () -> "Order No. 102".equals(app.title()));
        assertTrue(app.server.command("orders").contains("table 7, waiter Boris: open, device " + AppHarness.DEVICE_ID));
    }

    // ---- helpers

    private static String syncId(String opened) {
        Matcher matcher = Pattern.compile("sync id: (\\S+)").matcher(opened);
        assertTrue(opened, matcher.find());
        return matcher.group(1);
    }

    private static BarcodeResult scan(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
    }

    /** The activity that the app started for a result, created as the host creates it. */
    private <T extends Activity> T started(Class<T> type) {
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to the app, as the host does. */
    private void handBack(Activity activity) {
        assertTrue(activity.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expectToast(int text) throws Exception {
        String expected = app.activity.getString(text);
        app.waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void openMenu(String restaurant) throws Exception {
        tapRow(app.restaurantList(), restaurant);
        app.waitUntil("the menu or the mode dialog", () -> dialog(MenuTypeDialog.class) != null
                || app.activity.getContent() instanceof ProductListFragment);
        if (dialog(MenuTypeDialog.class) != null) {
            tapRow(((AlertDialog) dialog(MenuTypeDialog.class).getDialog()).getListView(), "In the restaurant");
        }
        app.waitUntil("the menu", () -> app.activity.getContent() instanceof ProductListFragment && "Menu".equals(app.title()));
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
        }
        return null;
    }

    private void openDrawerItem(int position) {
        ListView drawer = (ListView) app.activity.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row (the laid-out child where there is one) whose texts start with the text. */
    private static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (String.join(" | ", AppHarness.texts(row)).startsWith(text)) {
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(shown != null ? shown : row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private MenuItem optionsItem(int id) throws Exception {
        app.waitUntil("the options menu", () -> shadowOf(app.activity).getOptionsMenu() != null
                && shadowOf(app.activity).getOptionsMenu().findItem(id) != null);
        return shadowOf(app.activity).getOptionsMenu().findItem(id);
    }

    /** What the host does when the user taps an options item. */
    private void selectOptionsItem(int id) throws Exception {
        MenuItem item = optionsItem(id);
        assertTrue(item.isVisible());
        app.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
