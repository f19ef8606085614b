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
import android.view.Window;
import android.widget.AdapterView;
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
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.view.ImagePreviewActivity;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.dialogs.SearchDialogFragment;
import ru.britezo.traktir.guest.view.fragments.ProductFragment;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantsListFragment;

/** Issue 9: choose a restaurant and mode, browse the menu, product card, search, favourites, restaurant info. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RestaurantMenuTest {
    private static final String SQUARE = "Traktir on the Square";
    private static final String RIVER = "Traktir by the River";

    private final AppHarness app = new AppHarness();

    @Before
    public void start() throws Exception {
        app.start();
        app.waitForFirstScreen();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void choosingARestaurantAsksForTheModeOnlyWhereBothAreServed() throws Exception {
        tapRow(app.restaurantList(), SQUARE);
        app.waitUntil("the menu type dialog", () -> menuTypeDialog() != null);
        ListView modes = ((AlertDialog) menuTypeDialog().getDialog()).getListView();
        assertEquals("[In the restaurant, Delivery]", AppHarness.rows(modes).toString());
        tapRow(modes, "Delivery");
        waitForMenu();
        View switcher = app.activity.findViewById(R.id.menu_switcher);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertTrue(switcher.findViewById(R.id.delivery_mode).isSelected());
        tapGrid("Mains");
        assertEquals("[Pelmeni | 450.9 | RUB]", gridRows().toString());

        switcher.findViewById(R.id.restaurant_mode).performClick();
        waitForMenu();
        assertTrue(switcher.findViewById(R.id.restaurant_mode).isSelected());
        tapGrid("Mains");
        assertEquals("[Pelmeni | 450.9 | RUB, Beef Stroganoff | 590 | RUB]", gridRows().toString());

        // A restaurant serving in-house only goes straight to its menu, in its own currency.
        app.openDrawerItem(0);
        app.waitUntil("the restaurants", () -> app.activity.getContent() instanceof RestaurantsListFragment);
        tapRow(app.restaurantList(), RIVER);
        waitForMenu();
        assertNull(menuTypeDialog());
        assertEquals(View.GONE, switcher.getVisibility());
        tapGrid("Starters");
        assertEquals("[Pkhali | 8.4 | EUR, Khachapuri | 11.9 | EUR]", gridRows().toString());

        // The restaurant already selected opens its menu at once, without loading the brand.
        app.openDrawerItem(0);
        app.waitUntil("the restaurants", () -> app.activity.getContent() instanceof RestaurantsListFragment);
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        tapRow(app.restaurantList(), RIVER);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.activity.getContent() instanceof ProductListFragment);
        assertSame(lastDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void browseTheMenuAndTheProductCard() throws Exception {
        openMenu(SQUARE);
        assertEquals("Menu", app.title());
        List<String> root = gridRows();
        assertEquals("Favourites", root.get(0));
        assertTrue(root.toString(), root.contains("Syrniki | 310.75 | RUB"));
        tapGrid("Soups");
        assertEquals("Soups", app.title());
        assertEquals("[Borscht | 320.5 | RUB, Mushroom soup | 280 | RUB]", gridRows().toString());
        app.activity.onBackPressed();
        app.waitUntil("the root menu", () -> "Menu".equals(app.title()));
        assertEquals(root, gridRows());

        tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View card = app.activity.getContent().getView();
        assertEquals("Syrniki", text(card, R.id.product_name));
        assertEquals("310.75 RUB", text(card, R.id.product_price));
        assertEquals("Cottage cheese pancakes with sour cream", text(card, R.id.product_description));
        assertEquals("[Vegetarian]", AppHarness.texts(card.findViewById(R.id.filters_layout)).toString());
        assertFalse("review needs a connected order", app.optionsItem(R.id.action_review).isVisible());

        selectOptionsItem(R.id.action_share);
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Syrniki@" + SQUARE, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Syrniki 310.75 RUB\nCottage cheese pancakes with sour cream", share.getStringExtra(Intent.EXTRA_TEXT));

        card.findViewById(R.id.product_image).performClick();
        Intent preview = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("image_url").endsWith("/images/dessert.png"));
        ActivityController<ImagePreviewActivity> previewScreen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
        assertEquals("Syrniki", String.valueOf(previewScreen.get().getSupportActionBar().getTitle()));
        assertEquals(View.VISIBLE, previewScreen.get().findViewById(R.id.image_preview).getVisibility());
        previewScreen.pause().stop().destroy();

        // Add to order: the specificities screen confirms, and the order total shows the price with its cents.
        card.findViewById(R.id.to_order).performClick();
        Intent specs = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<SpecificitiesActivity> specScreen = Robolectric.buildActivity(SpecificitiesActivity.class, specs).setup();
        specScreen.get().findViewById(R.id.button_confirm).performClick();
        ShadowActivity specShadow = shadowOf(specScreen.get());
        shadowOf(app.activity).receiveResult(specs, specShadow.getResultCode(), specShadow.getResultIntent());
        View total = app.activity.findViewById(R.id.content_frame_bottom);
        app.waitUntil("the order total", () -> total.getVisibility() == View.VISIBLE);
        assertEquals("310.75 RUB", text(total, R.id.total_sum));
    }

    @Test
    public void searchByKeywordsAndTagFilters() throws Exception {
        openMenu(SQUARE);
        selectOptionsItem(R.id.action_search);
        SearchDialogFragment search = waitForSearchDialog();
        ListView tags = (ListView) search.getView().findViewById(R.id.filters_listview);
        assertEquals("[Vegetarian | , Meat | , Hot | , Drinks | ]", AppHarness.rows(tags).toString());
        tapRow(tags, "Hot");
        tapRow(tags, "Meat");
        tapRow(tags, "Meat");
        for (int i = 0; i < 3; i++) {
            tapRow(tags, "Drinks");
        }
        assertEquals("[Vegetarian | , Meat | Without, Hot | With, Drinks | ]", AppHarness.rows(tags).toString());
        ((EditText) search.getView().findViewById(R.id.keywords_edittext)).setText("soup");
        search.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("the search results", () -> "Search results".equals(app.title()));
        View list = app.activity.getContent().getView();
        assertEquals("[Mushroom soup | 280 | RUB]", gridRows().toString());
        assertEquals("Products found: 1. Keywords: soup.", text(list, R.id.search_title));
        assertEquals("[Hot, not Meat]", AppHarness.texts(list.findViewById(R.id.filters_layout)).toString());

        // The search header reopens the dialog with the same choices; no match says so.
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment again = waitForSearchDialog();
        tags = (ListView) again.getView().findViewById(R.id.filters_listview);
        assertEquals("[Vegetarian | , Meat | Without, Hot | With, Drinks | ]", AppHarness.rows(tags).toString());
        ((EditText) again.getView().findViewById(R.id.keywords_edittext)).setText("pizza");
        again.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("nothing found", () -> text(list, R.id.search_title).startsWith("Nothing found."));
        assertEquals(0, grid().getCount());

        // A tag is matched by its whole id: Vegetarian (1) does not match Drinks (14).
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment vegetarian = waitForSearchDialog();
        tags = (ListView) vegetarian.getView().findViewById(R.id.filters_listview);
        for (String tag : new String[]{"Meat", "Hot", "Hot", "Vegetarian"}) {
            tapRow(tags, tag);
        }
        ((EditText) vegetarian.getView().findViewById(R.id.keywords_edittext)).setText("");
        vegetarian.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("the vegetarian products", () -> text(list, R.id.search_title).startsWith("Products found: 3"));
        assertEquals("[Mushroom soup | 280 | RUB, Cranberry mors | 150.25 | RUB, Syrniki | 310.75 | RUB]", gridRows().toString());
        list.findViewById(R.id.search_title_layout).performClick();
        SearchDialogFragment notVegetarian = waitForSearchDialog();
        tapRow((ListView) notVegetarian.getView().findViewById(R.id.filters_listview), "Vegetarian");
        notVegetarian.getView().findViewById(R.id.button_ok).performClick();
        app.waitUntil("the other products", () -> text(list, R.id.search_title).startsWith("Products found: 5"));
        assertEquals("[Borscht | 320.5 | RUB, Kvass 0.3 l | 120 | RUB, Pelmeni | 450.9 | RUB, Beef Stroganoff | 590 | RUB,"
                + " Kvass 0.5 l | 180 | RUB]", gridRows().toString());
    }

    @Test
    public void favouritesAreMarkedListedSentAndComeBackWithTheBrand() throws Exception {
        openMenu(SQUARE);
        tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View star = app.activity.getContent().getView().findViewById(R.id.toggle_favorite_product);
        assertFalse(star.isSelected());
        star.performClick();
        assertTrue(star.isSelected());
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        app.waitUntil("the favourite on the server", () -> serverDevice("favorites").size() == 1);
        JSONObject sent = (JSONObject) serverDevice("favorites").values().iterator().next();
        assertEquals(1030, sent.getLong("object_id"));
        assertEquals(1, sent.getLong("restaurant_key"));
        assertEquals(0, sent.getLong("object_type"));
        assertTrue("date in seconds: " + sent, Math.abs(sent.getLong("date") - System.currentTimeMillis() / 1000) < 600);

        app.openDrawerItem(6);
        app.waitUntil("the favourites", () -> "Favourites".equals(app.title()));
        assertEquals("[Syrniki | 310.75 | RUB]", gridRows().toString());

        // A sync while the list is shown: the mark comes back with the brand and the list refreshes on the main thread.
        SyncWatcher watcher = new SyncWatcher();
        EventBus.getDefault().register(watcher, -1);
        app.waitUntil("the device socket", () -> !app.server.command("reload").contains("sent to 0"));
        app.waitUntil("the brand reload", () -> watcher.updates > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", watcher.failedSubscribers.toString());
        assertEquals("[Syrniki | 310.75 | RUB]", gridRows().toString());

        // Unmarking from the card removes it from the list and from the server.
        tapGrid("Syrniki");
        app.waitUntil("the product card", () -> app.activity.getContent() instanceof ProductFragment);
        View starAgain = app.activity.getContent().getView().findViewById(R.id.toggle_favorite_product);
        assertTrue(starAgain.isSelected());
        starAgain.performClick();
        app.waitUntil("the server forgetting it", () -> serverDevice("favorites").isEmpty());
        app.activity.onBackPressed();
        app.waitUntil("the favourites", () -> app.activity.getContent() instanceof ProductListFragment);
        assertEquals(0, grid().getCount());
    }

    @Test
    public void restaurantInfoFromTheDrawer() throws Exception {
        openMenu(RIVER);
        app.openDrawerItem(7);
        app.waitUntil("the restaurant info", () -> app.activity.getContent() instanceof RestaurantFragment);
        View info = app.activity.getContent().getView();
        assertEquals(RIVER, text(info, R.id.title));
        assertEquals("[Caucasian]", AppHarness.texts(info.findViewById(R.id.layout_cuisines)).toString());
        assertEquals("12 River Embankment", text(info, R.id.address));
        assertEquals("A quiet dining hall on the embankment. In-house only.", text(info, R.id.description));
        app.waitUntil("the picture", () -> ((ImageView) info.findViewById(R.id.restaurant_image)).getDrawable() != null);

        info.findViewById(R.id.address).performClick();
        Intent map = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=12 River Embankment", map.getData().toString());
        // With no maps app the address is copied instead.
        shadowOf(app.app).checkActivities(true);
        info.findViewById(R.id.address).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12 River Embankment", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(app.app).checkActivities(false);

        selectOptionsItem(R.id.action_share);
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("#" + RIVER, share.getStringExtra(Intent.EXTRA_SUBJECT));
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(RIVER + "\n") && shared.contains("12 River Embankment")
                && shared.contains("Caucasian") && shared.endsWith("In-house only."));

        selectOptionsItem(R.id.action_review);
        app.waitUntil("the review dialog", () -> app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog") != null);
        View review = ((ReviewDialog) app.activity.getSupportFragmentManager().findFragmentByTag("ReviewDialog")).getView();
        ((EditText) review.findViewById(R.id.comment)).setText("Quiet and tasty");
        review.findViewById(R.id.button_confirm).performClick();
        app.waitUntil("the review on the server", () -> serverDevice("reviews").size() == 1);
        JSONObject sent = (JSONObject) serverDevice("reviews").values().iterator().next();
        assertEquals(1, sent.getInt("object_type"));
        assertEquals(2, sent.getLong("object_id"));
        assertEquals("Quiet and tasty", sent.getString("comments"));
    }

    /** Sees each brand load the app posts and any app subscriber that throws on one. */
    public static class SyncWatcher {
        volatile int updates;
        final List<Object> failedSubscribers = new ArrayList<>();

        public void onEventMainThread(DatabaseUpdatedEvent event) {
            updates++;
        }

        public void onEvent(SubscriberExceptionEvent event) {
            if (event.causingSubscriber instanceof ProductListFragment) {
                synchronized (failedSubscribers) {
                    failedSubscribers.add(event.throwable);
                }
            }
        }
    }

    private void openMenu(String restaurant) throws Exception {
        tapRow(app.restaurantList(), restaurant);
        app.waitUntil("the menu or the mode dialog", () -> menuTypeDialog() != null || app.activity.getContent() instanceof ProductListFragment);
        if (menuTypeDialog() != null) {
            tapRow(((AlertDialog) menuTypeDialog().getDialog()).getListView(), "In the restaurant");
        }
        waitForMenu();
    }

    private void waitForMenu() throws Exception {
        app.waitUntil("the menu", () -> app.activity.getContent() instanceof ProductListFragment && "Menu".equals(app.title()));
    }

    private MenuTypeDialog menuTypeDialog() {
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MenuTypeDialog && fragment.isAdded()) {
                return (MenuTypeDialog) fragment;
            }
        }
        return null;
    }

    private SearchDialogFragment waitForSearchDialog() throws Exception {
        Fragment list = app.activity.getContent();
        app.waitUntil("the search dialog", () -> {
            List<Fragment> children = list.getChildFragmentManager().getFragments();
            return children != null && children.stream().anyMatch(f -> f instanceof SearchDialogFragment && f.isResumed());
        });
        return (SearchDialogFragment) list.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchDialogFragment && f.isResumed()).findFirst().get();
    }

    private GridView grid() {
        return (GridView) app.activity.findViewById(R.id.listview_menu);
    }

    private List<String> gridRows() {
        GridView grid = grid();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            View price = row.findViewById(R.id.product_price);
            rows.add(text(row, R.id.product_title) + (price == null || price.getVisibility() != View.VISIBLE ? ""
                    : " | " + text(row, R.id.product_price) + " | " + text(row, R.id.currency)));
        }
        return rows;
    }

    private void tapGrid(String name) throws Exception {
        String before = app.title();
        tapRow(grid(), name);
        app.waitUntil(name, () -> !before.equals(app.title()));
    }

    /** Taps the row whose texts start with the given text: the row's own listener if it has one, else the list's. */
    private static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (String.join(" | ", AppHarness.texts(row)).startsWith(text)) {
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                row = shown != null ? shown : row;
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }


    /** What the host does when the user taps an options item: it goes to the activity, then to the fragments. */
    private void selectOptionsItem(int id) throws Exception {
        app.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, app.optionsItem(id));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the server replacement holds for this device: its "favorites" or "reviews". */
    @SuppressWarnings("unchecked")
    private Map<String, ?> serverDevice(String what) throws Exception {
        Object data = field(app.server, "data");
        synchronized (data) {
            Object devices = field(data, "devices");
            Method get = devices.getClass().getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            return new LinkedHashMap<>((Map<String, ?>) field(get.invoke(devices, AppHarness.DEVICE_ID), what));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
