package ru.britezo.traktir.guest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.network.gcm.NotificationHandler;
import ru.britezo.traktir.server.RestaurantServer;
import ru.britezo.traktir.guest.view.MainActivity_;
import ru.britezo.traktir.guest.view.dialogs.MenuTypeDialog;
import ru.britezo.traktir.guest.view.fragments.ProductListFragment;

/**
 * Starts the app as Android does, under Robolectric, against the restaurant server replacement:
 * a device id, the About screen's local-server settings pointing at the server, the launcher
 * activity, and every service the app starts created as the host would create it. Test classes
 * using it carry {@code @LazyApplication(LazyLoad.ON)}, so the device id is there before
 * AppManager.onCreate reads it.
 */
public class AppHarness {
    public static final String DEVICE_ID = "robodevice01";

    public RestaurantServer server;
    public Application app;
    public ActivityController<MainActivity_> controller;
    public MainActivity_ activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Starts its own server on a free port, then the app. */
    public AppHarness start() throws Exception {
        server = new RestaurantServer();
        server.start(0);
        return start(server.getHostAndPort());
    }

    /** Starts the app against the server at host:port. */
    public AppHarness start(String hostAndPort) {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, DEVICE_ID);
        // A phone the user touches is in touch mode (a Robolectric device is not by default).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        app = RuntimeEnvironment.getApplication();
        // What the About screen's local-server mode writes.
        AppManager.setLocalServer(true);
        AppManager.setBrandName("local");
        AppManager.setBrandPass("localpass");
        AppManager.setSOAPurl(hostAndPort);
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        activity = controller.get();
        startServices();
        return this;
    }

    /**
     * Hands each start the app asked for to its service as the host does: a running service gets
     * onStartCommand again, one that is not running (or stopped itself) is created first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController running = services.get(name);
            if (running != null && !shadowOf((Service) running.get()).isStoppedBySelf()) {
                running.withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                services.put(name, Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the main looper and the app's own threads run until the condition holds. */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, condition, 20000);
    }

    public void waitUntil(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper and the app's threads for a while. */
    public void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitUntil("time", () -> System.currentTimeMillis() >= end, millis + 5000);
    }

    public void waitForFirstScreen() throws Exception {
        waitUntil("the restaurant list", () -> restaurantList() != null && restaurantList().getCount() > 0, 30000);
    }

    /** Taps a drawer item (its position is its content type, as DrawerAdapter lists them). */
    public void openDrawerItem(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's options menu item, once the menu holds it. */
    public MenuItem optionsItem(int id) throws Exception {
        waitUntil("the options menu", () -> shadowOf(activity).getOptionsMenu() != null
                && shadowOf(activity).getOptionsMenu().findItem(id) != null);
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** What the host does when the user taps a shown options item: it goes to the activity, then to the fragments. */
    public void selectOptionsItem(int id) throws Exception {
        MenuItem item = optionsItem(id);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the restaurant and, where it asks for the mode, "In the restaurant"; returns once the menu shows. */
    public void openMenu(String restaurant) throws Exception {
        tapRow(restaurantList(), restaurant);
        waitUntil("the menu or the mode dialog", () -> dialog(MenuTypeDialog.class) != null
                || activity.getContent() instanceof ProductListFragment);
        if (dialog(MenuTypeDialog.class) != null) {
            tapRow(((AlertDialog) dialog(MenuTypeDialog.class).getDialog()).getListView(), "In the restaurant");
        }
        waitForMenu();
    }

    public void waitForMenu() throws Exception {
        waitUntil("the menu", () -> activity.getContent() instanceof ProductListFragment && "Menu".equals(title()));
    }

    /** The activity's dialog of that type while it is added, else null. */
    @SuppressWarnings("unchecked")
    public <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
        }
        return null;
    }

    public void expectToast(int text) throws Exception {
        String expected = activity.getString(text);
        waitUntil(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    public GridView grid() {
        return (GridView) activity.findViewById(R.id.listview_menu);
    }

    /** Taps the menu's tile (a group or a product) and waits for the screen it opens. */
    public void tapGrid(String name) throws Exception {
        String before = title();
        tapRow(grid(), name);
        waitUntil(name, () -> !before.equals(title()));
    }

    /**
     * Taps the row whose texts start with the given text (the laid-out child where there is one):
     * the row's own listener if it has one, else the list's.
     */
    public static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (String.join(" | ", texts(row)).startsWith(text)) {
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

    public ListView restaurantList() {
        return (ListView) activity.findViewById(R.id.listview_restaurants);
    }

    public String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /** The texts of the TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The texts of a list's rows (header rows included), each row's texts joined by " | ". */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(String.join(" | ", texts(row)));
        }
        return out;
    }

    /** Stops the app and the server and drops the app's static singletons between tests. */
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
        if (app != null) {
            DBHelper.get(app).close();
        }
        setStatic(DBHelper.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(NotificationHandler.class, "notificationHandler", null);
        AppManager.setDelivery(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
