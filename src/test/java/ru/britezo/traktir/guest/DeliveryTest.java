/*
 * Each test starts the app through AppHarness against its own server, picks the restaurant that
 * offers both modes, answers Delivery, orders Syrniki through the specificities screen and taps
 * the order list's button. Robolectric only records activities started for result, so the test
 * builds SpecificitiesActivity and the delivery form itself from the captured intents and passes
 * results back by hand. The checks read the form's fields and error marks, the server's "orders"
 * and "clients" replies, and the local database. The @After step stops the app and clears its
 * static singletons, so the tests do not share state.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.view.DeliveryRegistrationActivity_;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.adapters.AutoCompleteAdapter;
import ru.britezo.traktir.guest.view.dialogs.AddressBuilderDialog;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.fragments.OrderListFragment;
import ru.britezo.traktir.guest.view.fragments.OrdersHistoryFragment;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.guest.view.widgets.GeoParser;

/** Ordering in delivery mode, the delivery form with its address builder, sending the delivery. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeliveryTest {
    /**
     * Item ids as the adapters report them: SQUARE is compared against the restaurant list, MAINS
     * against a menu group row, SYRNIKI against a product row.
     */
    private static final long SQUARE = 1, MAINS = 1010, SYRNIKI = 1030;

    private final AppHarness app = new AppHarness();
    /**
     * Kept so the form's result can later be handed back to the main activity with the same
     * request intent.
     */
    private IntentForResult formRequest;
    private ActivityController<DeliveryRegistrationActivity_> formController;
    private DeliveryRegistrationActivity_ form;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void deliveryModeShowsTheDeliveryMenuAndTheOrderButtonOpensTheForm() throws Exception {
        startInDeliveryMode();
        assertTrue(app.activity.findViewById(R.id.delivery_mode).isSelected());
        assertEquals(Arrays.asList("Pelmeni"), mainsRows());

        IntentForResult request = orderSyrnikiAndTapTheOrderButton();
        assertEquals(DeliveryRegistrationActivity_.class.getName(), request.intent.getComponent().getClassName());
        // When a support fragment starts an activity for result, FragmentActivity puts the
        // fragment's index in the upper bits of the request code, so only the low 16 bits are the
        // fragment's own code.
        assertEquals(OrderListFragment.REQUEST_FROM_DELIVERY, request.requestCode & 0xffff);
    }

    @Test
    public void theFormMarksEmptyAndShortFieldsAndTheAddressBuilderFillsTheAddress() throws Exception {
        startInDeliveryMode();
        openForm();
        tapSend();
        String empty = form.getString(R.string.error_empty_field);
        assertEquals(Arrays.asList(empty, empty, empty), errors());

        fill("Al", "1234", "x");
        tapSend();
        // "Al" and "1234" get the name and phone errors, while "x" passes as an address and its
        // error stays null.
        assertEquals(Arrays.asList(form.getString(R.string.error_name), form.getString(R.string.error_phone_number), null), errors());
        // No send started: its progress dialog never showed, and the server has no order.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("No orders", app.server.command("orders"));

        form.findViewById(R.id.map).performClick();
        app.waitUntil("the address builder", () -> addressBuilder() != null && addressBuilder().getDialog() != null);
        // A rotation keeps the builder.
        formController.recreate();
        form = formController.get();
        app.waitUntil("the address builder again", () -> addressBuilder() != null && addressBuilder().getDialog() != null);
        View builder = addressBuilder().getView();
        ((EditText) builder.findViewById(R.id.street)).setText("Lake Road");
        ((EditText) builder.findViewById(R.id.building)).setText("7");
        builder.findViewById(R.id.send).performClick();
        assertEquals(empty, String.valueOf(((EditText) builder.findViewById(R.id.city)).getError()));
        // A send without a city only marks the city field; the form's address still holds the
        // typed "x".
        assertEquals("x", field(R.id.address).getText().toString());

        ((EditText) builder.findViewById(R.id.city)).setText("Tver");
        ((EditText) builder.findViewById(R.id.room)).setText("14");
        builder.findViewById(R.id.send).performClick();
        app.waitUntil("the builder to close", () -> addressBuilder() == null);
        AutoCompleteTextView address = (AutoCompleteTextView) field(R.id.address);
        // The address is joined as city, street, building, room, separated by ", ".
        assertEquals("Tver, Lake Road, 7, 14", address.getText().toString());
        assertEquals("Tver, Lake Road, 7, 14", address.getAdapter().getItem(0).toString());
        // With the "add" entry, filtering keeps it last.
        AutoCompleteAdapter withAdd = new AutoCompleteAdapter(form, android.R.layout.simple_dropdown_item_1line, Arrays.asList("Tver"), true);
        boolean[] filtered = {false};
        // Filtering runs off the main thread and publishes on the main looper, which waitUntil
        // keeps idling until the listener sets the flag.
        withAdd.getFilter().filter("T", count -> filtered[0] = true);
        app.waitUntil("the filter", () -> filtered[0]);
        // Compares only the first and the last item, so the test holds for any matches in between.
        assertEquals(Arrays.asList("Tver", form.getString(R.string.add)), Arrays.asList(withAdd.getItem(0), withAdd.getItem(withAdd.getCount() - 1)));
        // An address service's error reply, without its array, parses to no places.
        JSONObject denied = new JSONObject("{\"status\":\"REQUEST_DENIED\"}");
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(GeoParser.parseGeoCode(denied).size(),
                GeoParser.getDescriptions(denied, new String[0]).size(), GeoParser.parseLatLng(denied).size()));
    }

    @Test
    public void sendingClosesTheOrderShowsItInTheHistoryAndFillsTheEmptyProfile() throws Exception {
        startInDeliveryMode();
        openForm();
        fill("Olga Smirnova", "+7 900 555-11-22", "7 Lake Road");
        tapSend();
        app.waitUntil("the form to close", () -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String orders = app.server.command("orders");
        assertTrue(orders, orders.startsWith("Delivery order ") && orders.contains("for Olga Smirnova, 7 Lake Road, +7 900 555-11-22")
                && orders.contains("1. Syrniki x 1.0"));

        // Delivers the form's result to the main activity as the host would, using the request
        // captured in openForm.
        shadowOf(app.activity).receiveResult(formRequest.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        app.waitUntil("the history", () -> app.activity.getContent() instanceof OrdersHistoryFragment);
        ListView history = (ListView) app.activity.getContent().getView().findViewById(R.id.listview_orders);
        assertEquals(1, history.getCount());
        String row = AppHarness.rows(history).get(0);
        assertTrue(row, row.contains("Traktir on the Square") && row.contains("Syrniki x 1"));
        // The delta of 0 makes this an exact check: the sent order leaves no virtual items open
        // for SQUARE.
        assertEquals(0, dbHelper().getOpenedOrderTotal(dbHelper().getOpenedOrderId(SQUARE, true)).countVirtual, 0);

        // The profile reaches the server after the form closes, so it is polled; a matching line
        // also carries the harness's device id.
        app.waitUntil("the profile on the server", () -> Arrays.stream(app.server.command("clients").split("\n"))
                .anyMatch(line -> line.contains("Olga Smirnova") && line.contains(AppHarness.DEVICE_ID)));
        Client profile = dbHelper().getClient();
        assertEquals("Olga Smirnova", profile.name);
        assertEquals(Arrays.asList("+7 900 555-11-22"), profile.phones);
        assertEquals(Arrays.asList("7 Lake Road"), profile.address);
    }

    @Test
    public void aNamedProfilePrefillsTheFormAndKeepsItsDataAndAFailedSendKeepsTheOrderOpen() throws Exception {
        startInDeliveryMode();
        Client stored = new Client();
        stored.name = "Ivan Petrov";
        // The ";;" holds an empty entry that does not show up as a suggestion: the phone adapter
        // below lists only two phones.
        stored.setPhones("+7 900 111-22-33;;+7 900 444-55-66");
        stored.setAddress("5 Garden Street;9 Bridge Lane");
        dbHelper().updateClient(stored);
        openForm();
        // The form fills each field with the first stored phone and the first stored address.
        assertEquals(Arrays.asList("Ivan Petrov", "+7 900 111-22-33", "5 Garden Street"), Arrays.asList(field(R.id.name).getText().toString(),
                field(R.id.phones).getText().toString(), field(R.id.address).getText().toString()));
        assertEquals(Arrays.asList("+7 900 111-22-33", "+7 900 444-55-66"), items(((AutoCompleteTextView) field(R.id.phones)).getAdapter()));
        assertEquals(Arrays.asList("5 Garden Street", "9 Bridge Lane"), items(((AutoCompleteTextView) field(R.id.address)).getAdapter()));

        fill("Petr Ivanov", "+7 900 777-88-99", "1 Other Street");
        ConnectivityManager network = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the send stops at the offline toast. The saved info is put back
        // before the second send.
        shadowOf(network).setActiveNetworkInfo(null);
        tapSend();
        app.waitUntil("the offline toast", () -> form.getString(R.string.connection_is_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals("No orders", app.server.command("orders"));
        // The failed send leaves the one virtual item in the opened order.
        assertEquals(1, dbHelper().getOpenedOrderTotal(dbHelper().getOpenedOrderId(SQUARE, true)).countVirtual, 0);

        shadowOf(network).setActiveNetworkInfo(online);
        tapSend();
        app.waitUntil("the form to close", () -> form.isFinishing());
        assertTrue(app.server.command("orders").contains("for Petr Ivanov, 1 Other Street, +7 900 777-88-99"));
        Client profile = dbHelper().getClient();
        // A profile that already has a name keeps its stored name, phones and address, even though
        // the sent order used other values.
        assertEquals("Ivan Petrov", profile.name);
        assertEquals(stored.phones, profile.phones);
        assertEquals(stored.address, profile.address);
    }

    /** Picks the restaurant with both modes and answers "Delivery" in the menu type dialog. */
    private void startInDeliveryMode() throws Exception {
        app.start().waitForFirstScreen();
        ListView list = app.restaurantList();
        // The restaurant rows need not come in id order, so the SQUARE row is chosen between the
        // first two by its id.
        int row = list.getAdapter().getItemId(0) == SQUARE ? 0 : 1;
        // A null view is enough here: the list's item listener is given only the position and the
        // id.
        list.performItemClick(null, row, SQUARE);
        app.waitUntil("the menu type dialog", () -> app.dialog(MenuTypeDialog.class) != null && app.dialog(MenuTypeDialog.class).getDialog() != null);
        ListView types = ((AlertDialog) app.dialog(MenuTypeDialog.class).getDialog()).getListView();
        // Row 1 of the menu type dialog is the Delivery choice.
        types.performItemClick(null, 1, 1);
        // stop resets the delivery flag with setDelivery(false), so a test cannot inherit it.
        app.waitUntil("the delivery menu", () -> AppManager.isDelivery() && menuList() != null && menuList().getCount() > 0);
    }

    private IntentForResult orderSyrnikiAndTapTheOrderButton() throws Exception {
        AbsListView menu = menuList();
        // getView builds a fresh row, whose to_order button starts SpecificitiesActivity for
        // result from the main activity.
        menu.getAdapter().getView(position(menu, SYRNIKI), null, menu).findViewById(R.id.to_order).performClick();
        IntentForResult specificities = shadowOf(app.activity).getNextStartedActivityForResult();
        // setup runs the recorded activity through its start; whatever result code and intent it
        // has set by then are passed back to the main activity.
        SpecificitiesActivity chosen = Robolectric.buildActivity(SpecificitiesActivity.class, specificities.intent).setup().get();
        shadowOf(app.activity).receiveResult(specificities.intent, shadowOf(chosen).getResultCode(), shadowOf(chosen).getResultIntent());
        ((ListView) app.activity.findViewById(R.id.left_drawer_list)).performItemClick(null, TraktirFragment.CONTENT_TYPE_ORDER, TraktirFragment.CONTENT_TYPE_ORDER);
        app.waitUntil("the order button", () -> app.activity.getContent() instanceof OrderListFragment
                && app.activity.findViewById(R.id.complete_order).getVisibility() == View.VISIBLE);
        app.activity.findViewById(R.id.complete_order).performClick();
        // The order button starts the delivery form for result; openForm builds the form from this
        // request.
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    private void openForm() throws Exception {
        formRequest = orderSyrnikiAndTapTheOrderButton();
        formController = Robolectric.buildActivity(DeliveryRegistrationActivity_.class, formRequest.intent).setup();
        form = formController.get();
    }

    /** Types into the three fields; typing on a keyboard clears a field's error mark. */
    private void fill(String name, String phone, String address) {
        String[] texts = {name, phone, address};
        int[] ids = {R.id.name, R.id.phones, R.id.address};
        for (int i = 0; i < ids.length; i++) {
            // setText from code does not clear an error mark, so the mark is cleared first;
            // errors() then shows only what the next send sets.
            field(ids[i]).setError(null);
            field(ids[i]).setText(texts[i]);
        }
    }

    private void tapSend() {
        form.findViewById(R.id.add_to_cart).performClick();
    }

    private EditText field(int id) {
        return (EditText) form.findViewById(id);
    }

    private List<String> errors() {
        List<String> out = new ArrayList<>();
        for (int id : new int[] {R.id.name, R.id.phones, R.id.address}) {
            CharSequence error = field(id).getError();
            // A null is kept, so each position lines up with name, phone and address.
            out.add(error == null ? null : error.toString());
        }
        return out;
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).toString());
        }
        return out;
    }

    /** The product names of the Mains group in the current mode, then back to the menu's root. */
    private List<String> mainsRows() throws Exception {
        menuList().performItemClick(null, position(menuList(), MAINS), MAINS);
        // Inside the group the Mains id is no longer among the rows, so its absence shows the
        // group has opened.
        app.waitUntil("the Mains group", () -> menuList().getCount() > 0 && position(menuList(), MAINS) < 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menuList().getCount(); i++) {
            rows.add(((TextView) menuList().getAdapter().getView(i, null, menuList()).findViewById(R.id.product_title)).getText().toString());
        }
        // Going back restores the menu root, so later steps start from the same screen.
        app.activity.onBackPressed();
        app.waitUntil("the menu root", () -> position(menuList(), MAINS) >= 0);
        return rows;
    }

    private AbsListView menuList() {
        return (AbsListView) app.activity.findViewById(R.id.listview_menu);
    }

    private static int position(AbsListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        // -1 means the id is not among the rows; mainsRows uses that to tell the group from the
        // root.
        return -1;
    }

    private AddressBuilderDialog addressBuilder() {
        // The tag the form shows the address builder under; null once the builder is dismissed.
        return (AddressBuilderDialog) form.getSupportFragmentManager().findFragmentByTag("AddressBuilderDialog");
    }

    private DBHelper dbHelper() {
        // Returns the shared helper that stop closes and then clears through reflection.
        return DBHelper.get(app.app);
    }
}
