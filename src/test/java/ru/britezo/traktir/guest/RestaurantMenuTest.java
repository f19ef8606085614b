/*
 * Robolectric end-to-end tests drive the guest app through AppHarness: each test starts the app,
 * waits for the first screen, then taps list rows, grid cells, drawer items and options items.
 * Because screens load asynchronously, each step polls a condition before it asserts the visible
 * text, the started intents or the server's state. The helpers flatten grid rows into "title |
 * price | currency" strings, find the resumed search dialog, and read the server replacement's
 * private data by reflection. SyncWatcher is registered on EventBus to count database reloads and
 * collect exceptions thrown by list fragments.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.view.ImagePreviewActivity;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.dialogs.SearchDialogFragment;
import ru.britezo.traktir.guest.view.fragments.ProductFragment;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantsListFragment;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;

/** Choose a restaurant and mode, browse the menu, product card, search, favourites, restaurant info. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RestaurantMenuTest {
    /**
     * Restaurant names exactly as their rows read; tapRow finds a row by this text, so SQUARE
     * (both service modes) and RIVER (in-house only) must match the list.
     */
    private static final String SQUARE = "Traktir on the Square";
    private static final String RIVER = "Traktir by the River";

    /**
     * JUnit builds a new test-class instance for each test method, so every test gets its own
     * harness.
     */
    private final AppHarness app = new AppHarness();

    @Before
    public void start() throws Exception {
        // Waiting for the first screen after the start means every test begins with the restaurant
        // list already usable.
        app.start();
        app.waitForFirstScreen();
    }

    @After
    public void stop() throws Exception {
        // Runs after each test even when it fails, so one test's app never leaks into the next.
        app.stop();
    }

    @Test
    public void choosingARestaurantAsksForTheModeOnlyWhereBothAreServed() throws Exception {
        AppHarness.tapRow(app.restaurantList(), SQUARE);
        // The dialog appears only after the restaurant's data loads, so poll for it instead of
        // looking once.
        app.waitUntil("the menu type dialog", () -> app.dialog(MenuTypeDialog.class) != null);
        // The dialog fragment wraps an AlertDialog, and the modes live in that dialog's ListView.
        ListView modes = ((AlertDialog) app.dialog(MenuTypeDialog.class).getDialog()).getListView();
        // Both modes are offered, in this order, only because SQUARE serves both.
        assertEquals("[In the restaurant, Delivery]", AppHarness.rows(modes).toString());
        AppHarness.tapRow(modes, "Delivery");
        app.waitForMenu();
        View switcher = app.activity.findViewById(R.id.menu_switcher);
        // The mode switcher is shown only for a restaurant with both modes; for RIVER it is GONE
        // further down.
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertTrue(switcher.findViewById(R.id.delivery_mode).isSelected());
        app.tapGrid("Mains");
        // In delivery mode only Pelmeni is listed, while restaurant mode below also lists Beef
        // Stroganoff, so the chosen mode filters the products.
        assertEquals("[Pelmeni | 450.9 | RUB]", gridRows().toString());

        // Switching modes from the bar reloads the menu, so wait again before tapping a category.
        switcher.findViewById(R.id.restaurant_mode).performClick();
        app.waitForMenu();
        assertTrue(switcher.findViewById(R.id.restaurant_mode).isSelected());
        app.tapGrid("Mains");
        assertEquals("[Pelmeni | 450.9 | RUB, Beef Stroganoff | 590 | RUB]", gridRows().toString());

        // A restaurant serving in-house only goes straight to its menu, in its own currency.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
        app.waitUntil("the restaurants", () -> app.activity.getContent() instanceof RestaurantsListFragment);
        AppHarness.tapRow(app.restaurantList(), RIVER);
        app.waitForMenu();
        // No mode dialog is expected at all, because RIVER has just one mode.
        assertNull(app.dialog(MenuTypeDialog.class));
        assertEquals(View.GONE, switcher.getVisibility());
        app.tapGrid("Starters");
        assertEquals("[Pkhali | 8.4 | EUR, Khachapuri | 11.9 | EUR]", gridRows().toString());

        // The restaurant already selected opens its menu at once, without loading the brand.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
        app.waitUntil("the restaurants", () -> app.activity.getContent() instanceof RestaurantsListFragment);
        // The latest dialog is saved so a later check can prove no new dialog, such as a loading
        // one, was opened.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        AppHarness.tapRow(app.restaurantList(), RIVER);
        // Idling the main looper runs only the work already posted; no waitUntil is used, so the
        // menu must appear without any further loading.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.getContent() instanceof ProductListFragment);
        // The same dialog object is still the latest, so tapping the selected restaurant opened no
        // dialog.
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void browseTheMenuAndTheProductCard() throws Exception {
        app.openMenu(SQUARE);
        assertEquals("Menu", app.title());
        List<String> root = gridRows();
        // The root grid lists Favourites first, followed by categories and products.
        assertEquals("Favourites", root.get(0));
        // The root mixes categories and products, so contains() is used here rather than an exact
        // list.
        assertTrue(root.toString(), root.contains("Syrniki | 310.75 | RUB"));
        app.tapGrid("Soups");
        assertEquals("Soups", app.title());
        assertEquals("[Borscht | 320.5 | RUB, Mushroom soup | 280 | RUB]", gridRows().toString());
        // Back pops the category and must restore exactly the same root rows.
        app.activity.onBackPressed();
        app.waitUntil("the root menu", () -> "Menu".equals(app.title()));
        assertEquals(root, gridRows());

        app.tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View card = app.activity.getContent().getView();
        assertEquals("Syrniki", text(card, R.id.product_name));
        assertEquals("310.75 RUB", text(card, R.id.product_price));
        assertEquals("Cottage cheese pancakes with sour cream", text(card, R.id.product_description));
        assertEquals("[Vegetarian]", AppHarness.texts(card.findViewById(R.id.filters_layout)).toString());
        // The share and review items sit in the options menu; review stays hidden on this card.
        assertFalse("review needs a connected order", app.optionsItem(R.id.action_review).isVisible());

        app.selectOptionsItem(R.id.action_share);
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject joins product and restaurant as "name@restaurant".
        assertEquals("Syrniki@" + SQUARE, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Syrniki 310.75 RUB\nCottage cheese pancakes with sour cream", share.getStringExtra(Intent.EXTRA_TEXT));

        card.findViewById(R.id.product_image).performClick();
        Intent preview = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Only the end of the URL is checked, leaving the server base out of the assertion.
        assertTrue(preview.getStringExtra("image_url").endsWith("/images/dessert.png"));
        // Robolectric only records started intents, so the preview screen is built from the intent
        // by hand to check what it shows.
        ActivityController<ImagePreviewActivity> previewScreen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
        assertEquals("Syrniki", String.valueOf(previewScreen.get().getSupportActionBar().getTitle()));
        assertEquals(View.VISIBLE, previewScreen.get().findViewById(R.id.image_preview).getVisibility());
        // Tear down in lifecycle order so the extra activity does not stay alive into later steps.
        previewScreen.pause().stop().destroy();

        // Add to order: the specificities screen confirms, and the order total shows the price with its cents.
        card.findViewById(R.id.to_order).performClick();
        // The specificities screen is started for a result, so its intent is taken from the
        // for-result queue.
        Intent specs = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<SpecificitiesActivity> specScreen = Robolectric.buildActivity(SpecificitiesActivity.class, specs).setup();
        specScreen.get().findViewById(R.id.button_confirm).performClick();
        ShadowActivity specShadow = shadowOf(specScreen.get());
        // Robolectric does not route results back on its own; feeding the confirm result in lets
        // the order total update.
        shadowOf(app.activity).receiveResult(specs, specShadow.getResultCode(), specShadow.getResultIntent());
        View total = app.activity.findViewById(R.id.content_frame_bottom);
        app.waitUntil("the order total", () -> total.getVisibility() == View.VISIBLE);
        // 310.75 keeps its cents in the total, matching the price on the card.
        assertEquals("310.75 RUB", text(total, R.id.total_sum));
    }

    @Test
    public void searchByKeywordsAndTagFilters() throws Exception {
        app.openMenu(SQUARE);
        app.selectOptionsItem(R.id.action_search);
        SearchDialogFragment search = waitForSearchDialog();
        ListView tags = (ListView) search.getView().findViewById(R.id.filters_listview);
        // Each row reads "tag | state", and an empty state means the tag is not used.
        assertEquals("[Vegetarian | , Meat | , Hot | , Drinks | ]", AppHarness.rows(tags).toString());
        // Taps cycle a tag through With, Without and unused: Hot once gives With, Meat twice gives
        // Without, Drinks three times comes back to blank.
        AppHarness.tapRow(tags, "Hot");
        AppHarness.tapRow(tags, "Meat");
        AppHarness.tapRow(tags, "Meat");
        for (int i = 0; i < 3; i++) {
            AppHarness.tapRow(tags, "Drinks");
        }
        assertEquals("[Vegetarian | , Meat | Without, Hot | With, Drinks | ]", AppHarness.rows(tags).toString());
        ((EditText) search.getView().findViewById(R.id.keywords_edittext)).setText("soup");
        search.getView().findViewById(R.id.button_ok).performClick();
        // The title switch marks the moment the results list has replaced the menu.
        app.waitUntil("the search results", () -> "Search results".equals(app.title()));
        View list = app.activity.getContent().getView();
        assertEquals("[Mushroom soup | 280 | RUB]", gridRows().toString());
        assertEquals("Products found: 1. Keywords: soup.", text(list, R.id.search_title));
        // The active filters are shown as chips, the With tag as its name and the Without tag
        // prefixed by "not".
        assertEquals("[Hot, not Meat]", AppHarness.texts(list.findViewById(R.id.filters_layout)).toString());

        // The search header reopens the dialog with the same choices; no match says so.
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment again = waitForSearchDialog();
        tags = (ListView) again.getView().findViewById(R.id.filters_listview);
        // The reopened dialog keeps the states from the last search: Meat Without, Hot With.
        assertEquals("[Vegetarian | , Meat | Without, Hot | With, Drinks | ]", AppHarness.rows(tags).toString());
        ((EditText) again.getView().findViewById(R.id.keywords_edittext)).setText("pizza");
        again.getView().findViewById(R.id.button_ok).performClick();
        // The results fragment is reused, so the wait is on its header text rather than on a new
        // fragment.
        app.waitUntil("nothing found", () -> text(list, R.id.search_title).startsWith("Nothing found."));
        assertEquals(0, app.grid().getCount());

        // A tag is matched by its whole id: Vegetarian (1) does not match Drinks (14).
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment vegetarian = waitForSearchDialog();
        tags = (ListView) vegetarian.getView().findViewById(R.id.filters_listview);
        // From Meat Without and Hot With: Meat once goes to unused, Hot twice goes Without then
        // unused, and Vegetarian once goes to With, leaving only Vegetarian With.
        for (String tag : new String[]{"Meat", "Hot", "Hot", "Vegetarian"}) {
            AppHarness.tapRow(tags, tag);
        }
        ((EditText) vegetarian.getView().findViewById(R.id.keywords_edittext)).setText("");
        vegetarian.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("the vegetarian products", () -> text(list, R.id.search_title).startsWith("Products found: 3"));
        assertEquals("[Mushroom soup | 280 | RUB, Cranberry mors | 150.25 | RUB, Syrniki | 310.75 | RUB]", gridRows().toString());
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment notVegetarian = waitForSearchDialog();
        // One more tap moves Vegetarian from With to Without, so the search now returns the other
        // five products.
        AppHarness.tapRow((ListView) notVegetarian.getView().findViewById(R.id.filters_listview), "Vegetarian");
        notVegetarian.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("the other products", () -> text(list, R.id.search_title).startsWith("Products found: 5"));
        assertEquals("[Borscht | 320.5 | RUB, Kvass 0.3 l | 120 | RUB, Pelmeni | 450.9 | RUB, Beef Stroganoff | 590 | RUB,"
                + " Kvass 0.5 l | 180 | RUB]", gridRows().toString());
    }

    @Test
    public void favouritesAreMarkedListedSentAndComeBackWithTheBrand() throws Exception {
        app.openMenu(SQUARE);
        app.tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View star = app.activity.getContent().getView().findViewById(R.id.toggle_favorite_product);
        // The star starts unselected; its selected state is the favourite mark.
        assertFalse(star.isSelected());
        star.performClick();
        assertTrue(star.isSelected());
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // The favourite reaches the server asynchronously, so poll the device's stored favourites
        // until exactly one is there.
        app.waitUntil("the favourite on the server", () -> serverDevice("favorites").size() == 1);
        JSONObject sent = (JSONObject) serverDevice("favorites").values().iterator().next();
        assertEquals(1030, sent.getLong("object_id"));
        assertEquals(1, sent.getLong("restaurant_key"));
        assertEquals(DBHelper.FAVORITE_TYPE_PRODUCT, sent.getLong("object_type"));
        // The date must be in seconds: a millisecond value would be far more than 600 off the
        // current time in seconds.
        assertTrue("date in seconds: " + sent, Math.abs(sent.getLong("date") - System.currentTimeMillis() / 1000) < 600);

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_FAVORITES);
        app.waitUntil("the favourites", () -> "Favourites".equals(app.title()));
        assertEquals("[Syrniki | 310.75 | RUB]", gridRows().toString());

        // A sync while the list is shown: the mark comes back with the brand and the list refreshes on the main thread.
        SyncWatcher watcher = new SyncWatcher();
        // Registered with priority -1 so it is handed each event after the app's own subscribers.
        EventBus.getDefault().register(watcher, -1);
        // Repeats the reload command until the server's reply no longer reports "sent to 0", that
        // is, until it has reached a connected device.
        app.waitUntil("the device socket", () -> !app.server.command("reload").contains("sent to 0"));
        app.waitUntil("the brand reload", () -> watcher.updates > 0);
        // Runs the main-thread deliveries the reload posted, including the list fragment's
        // refresh, before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // Only exceptions thrown by ProductListFragment subscribers are collected, so an empty
        // list means the refresh did not throw.
        assertEquals("[]", watcher.failedSubscribers.toString());
        assertEquals("[Syrniki | 310.75 | RUB]", gridRows().toString());

        // Unmarking from the card removes it from the list and from the server.
        app.tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View starAgain = app.activity.getContent().getView().findViewById(R.id.toggle_favorite_product);
        // The star opens selected, since the mark survived the reload.
        assertTrue(starAgain.isSelected());
        starAgain.performClick();
        // Unmarking sends a removal, so wait until the server's favourites map is empty.
        app.waitUntil("the server forgetting it", () -> serverDevice("favorites").isEmpty());
        app.activity.onBackPressed();
        app.waitUntil("the favourites", () -> app.activity.getContent() instanceof ProductListFragment);
        // Back returns to the favourites list, which is now empty.
        assertEquals(0, app.grid().getCount());
    }

    @Test
    public void restaurantInfoFromTheDrawer() throws Exception {
        app.openMenu(RIVER);
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_RESTAURANT);
        app.waitUntil("the restaurant info", () -> app.activity.getContent() instanceof RestaurantFragment);
        View info = app.activity.getContent().getView();
        assertEquals(RIVER, text(info, R.id.title));
        assertEquals("[Caucasian]", AppHarness.texts(info.findViewById(R.id.layout_cuisines)).toString());
        assertEquals("12 River Embankment", text(info, R.id.address));
        assertEquals("A quiet dining hall on the embankment. In-house only.", text(info, R.id.description));
        // The picture loads asynchronously, so wait until the ImageView holds a drawable.
        app.waitUntil("the picture", () -> ((ImageView) info.findViewById(R.id.restaurant_image)).getDrawable() != null);

        info.findViewById(R.id.address).performClick();
        Intent map = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The address opens as a geo query centred on 0,0 with the address as its search text.
        assertEquals("geo:0,0?q=12 River Embankment", map.getData().toString());
        // With no maps app the address is copied instead.
        shadowOf(app.app).checkActivities(true);
        info.findViewById(R.id.address).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12 River Embankment", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Switched back off so later intents are only recorded again.
        shadowOf(app.app).checkActivities(false);

        app.selectOptionsItem(R.id.action_share);
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        // The restaurant share subject is the name prefixed by "#".
        assertEquals("#" + RIVER, share.getStringExtra(Intent.EXTRA_SUBJECT));
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the name on its own line, includes the address and cuisine,
        // and ends with the description.
        assertTrue(shared, shared.startsWith(RIVER + "\n") && shared.contains("12 River Embankment")
                && shared.contains("Caucasian") && shared.endsWith("In-house only."));
    }

    /** Sees each brand load the app posts and any app subscriber that throws on one. */
    public static class SyncWatcher {
        /**
         * Counted by the main-thread handler and read by the waitUntil poll, so the field is
         * volatile.
         */
        volatile int updates;
        /**
         * Holds the throwables from ProductListFragment subscribers; additions lock on the list
         * itself.
         */
        final List<Object> failedSubscribers = new ArrayList<>();

        /**
         * EventBus finds handlers by the onEvent prefix; the MainThread suffix delivers the event
         * on the main thread.
         */
        public void onEventMainThread(DatabaseUpdatedEvent event) {
            updates++;
        }

        /**
         * EventBus posts this event when a subscriber throws; any subscriber other than
         * ProductListFragment is ignored.
         */
        public void onEvent(SubscriberExceptionEvent event) {
            if (event.causingSubscriber instanceof ProductListFragment) {
                synchronized (failedSubscribers) {
                    failedSubscribers.add(event.throwable);
                }
            }
        }
    }

    /**
     * Polls for a resumed SearchDialogFragment among the current content's child fragments and
     * returns it.
     */
    private SearchDialogFragment waitForSearchDialog() throws Exception {
        // The content fragment is read once up front, because the dialog is its child and the
        // content could change while polling.
        Fragment list = app.activity.getContent();
        app.waitUntil("the search dialog", () -> {
            List<Fragment> children = list.getChildFragmentManager().getFragments();
            // The null check covers a fragment manager that returns no list; only a resumed dialog
            // counts, so one still opening or already dismissed is skipped.
            return children != null && children.stream().anyMatch(f -> f instanceof SearchDialogFragment && f.isResumed());
        });
        return (SearchDialogFragment) list.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchDialogFragment && f.isResumed()).findFirst().get();
    }

    /**
     * Turns every adapter item into a string: "title | price | currency", or just the title when
     * the row has no visible price.
     */
    private List<String> gridRows() {
        GridView grid = app.grid();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than the grid's children, so items outside
            // the laid-out area are included too.
            View row = grid.getAdapter().getView(i, null, grid);
            View price = row.findViewById(R.id.product_price);
            // Category rows such as "Favourites" have no visible price, so they yield only their
            // title.
            rows.add(text(row, R.id.product_title) + (price == null || price.getVisibility() != View.VISIBLE ? ""
                    : " | " + text(row, R.id.product_price) + " | " + text(row, R.id.currency)));
        }
        return rows;
    }

    /**
     * Assumes the view with that id exists and is a TextView; otherwise the cast or getText fails
     * and the test errors.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the server replacement holds for this device: its "favorites". */
    @SuppressWarnings("unchecked")
    private Map<String, ?> serverDevice(String what) throws Exception {
        // Reads the server object's private data field and locks on it while reading, so the copy
        // is taken in one step under that lock.
        Object data = field(app.server, "data");
        synchronized (data) {
            Object devices = field(data, "devices");
            // The devices container's get(String) is a declared method reached by reflection,
            // opened with setAccessible.
            Method get = devices.getClass().getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            // The device map is copied into a LinkedHashMap, so callers keep a snapshot that later
            // server changes do not alter.
            return new LinkedHashMap<>((Map<String, ?>) field(get.invoke(devices, AppHarness.DEVICE_ID), what));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
