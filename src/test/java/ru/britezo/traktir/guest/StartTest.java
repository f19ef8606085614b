/*
 * Each test drives the app through the shared AppHarness against a RestaurantServer and checks
 * what the screen, toasts and preferences show. Server state is probed with the server's text
 * commands, whose replies are matched by substring, and waitUntil polls until a condition holds.
 * One test skips the app and drives ServerConnection directly against raw sockets. After each
 * test, stop tears down the app, and also the second server when a test started one in other.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.events.PushTokenEvent;
import ru.britezo.traktir.guest.network.ServerConnection;
import ru.britezo.traktir.guest.view.fragments.AboutFragment;
import ru.britezo.traktir.guest.view.fragments.RestaurantsListFragment;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.server.RestaurantServer;

/** The first screen, the server link, the About settings and the server's socket messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {
    private final AppHarness app = new AppHarness();
    /**
     * Only the About settings test sets this; it stays null elsewhere.
     */
    private RestaurantServer other;

    @After
    public void stop() throws Exception {
        // Runs after every test, including failed ones, so no app or server outlives its test.
        app.stop();
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void firstScreenListsTheRestaurantsAndARestaurantScreenAsksForOne() throws Exception {
        app.start().waitForFirstScreen();

        assertEquals(app.activity.getString(R.string.restaurants), app.title());
        assertEquals(Arrays.asList("Traktir by the River | 12 River Embankment | Caucasian",
                "Traktir on the Square | 1 Market Square | Russian"), AppHarness.rows(app.restaurantList()));
        // GONE here means the app considers the server reachable.
        assertEquals(View.GONE, app.activity.findViewById(R.id.internet_indicator).getVisibility());
        ListView drawer = (ListView) app.activity.findViewById(R.id.left_drawer_list);
        // The expected strings show drawer entries with an empty second field, unlike the
        // restaurant rows.
        assertEquals(Arrays.asList("Restaurants | ", "Menu | ", "Order | ", "Profile | ", "Order history | ", "News | ",
                "Favourites | ", "About the restaurant | ", "Exit | "), AppHarness.rows(drawer));

        // A snapshot that fails part-way is rolled back and reported as not loaded.
        Map<String, List<DBEntity>> broken = new LinkedHashMap<>();
        broken.put(DBHelper.TABLE_RESTAURANTS, new ArrayList<>());
        broken.put(DBHelper.TABLE_INFO, new ArrayList<>());
        assertFalse(DBHelper.get(app.app).loadBrand(broken));
        // Restaurant 1 from the earlier load is still there, which shows that the failed load left
        // the stored brand as it was.
        assertEquals("Traktir on the Square", DBHelper.get(app.app).getRestaurantById(1).name);

        // Opening the menu before any restaurant is chosen shows the choose_restaurant hint and
        // keeps the restaurants list as the content.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_MENU);
        app.waitUntil("the hint", () -> app.activity.getString(R.string.choose_restaurant).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.activity.getContent() instanceof RestaurantsListFragment);
    }

    @Test
    public void theIndicatorShowsWhileTheServerIsGoneAndTheAppReconnectsByItself() throws Exception {
        int port;
        // Takes a free port and releases it at once, so the app starts with nothing listening
        // there and shows the indicator.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        app.start("127.0.0.1:" + port);
        View indicator = app.activity.findViewById(R.id.internet_indicator);
        app.waitUntil("the indicator", () -> indicator.getVisibility() == View.VISIBLE);

        // The server comes up, goes away and comes back on its port; the app's 30 s check follows it.
        for (int round = 0; round < 2; round++) {
            // A fresh server on the same port each round. It is stored in app.server, so the later
            // command calls reach the instance that is running.
            app.server = new RestaurantServer();
            app.server.start(port);
            // 40000 ms leaves about 10 s beyond the app's 30 s check.
            app.waitUntil("the reconnection", () -> indicator.getVisibility() == View.GONE, 40000);
            // The reply "sent to 1" means exactly one device socket received the reload.
            app.waitUntil("the device's socket", () -> app.server.command("reload").contains("sent to 1"));
            if (round == 0) {
                app.server.stop();
                app.waitUntil("the indicator", () -> indicator.getVisibility() == View.VISIBLE, 40000);
                // A push token renewed while the server is gone is registered once it is back.
                EventBus.getDefault().post(new PushTokenEvent("renewed-token"));
                // The token is posted while the server is down. runFor lets the app act on it
                // before round 1 brings the server back.
                app.runFor(6000);
            }
        }
        app.waitUntil("the renewed token", () -> app.server.command("devices").contains("push token renewed-token"));
    }

    @Test
    public void connectingAgainDropsTheClientStillInItsHandshake() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            ServerConnection connection = new ServerConnection();
            // The silent server accepts TCP but never answers, so the client stays in its
            // WebSocket handshake.
            connection.connect("ws://127.0.0.1:" + silent.getLocalPort() + "/device/", null);
            Socket first = silent.accept();
            // The 5 s timeout makes a read that hangs fail the test instead of blocking it.
            first.setSoTimeout(5000);
            // More than zero bytes means the client has sent its handshake request.
            assertTrue(first.getInputStream().read(new byte[4096]) > 0);
            connection.connect("ws://127.0.0.1:" + silent.getLocalPort() + "/device/", null);
            // The first client's socket is closed, not left open beside the second.
            assertEquals(-1, first.getInputStream().read());
            connection.close();
        }
        // A server slow to accept: its queue is full, so the client stays in its TCP connect.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket queued1 = new Socket(slow.getInetAddress(), slow.getLocalPort());
             Socket queued2 = new Socket(slow.getInetAddress(), slow.getLocalPort())) {
            List<String> calls = new CopyOnWriteArrayList<>();
            ServerConnection connection = new ServerConnection();
            connection.connect("ws://127.0.0.1:" + slow.getLocalPort() + "/device/", new ServerConnection.ConnectionHandler() {
                public void onMessage(String message) { calls.add("message"); }
                public void onError(Exception e) { calls.add("error"); }
                public void onOpen() { calls.add("open"); }
                public void onClose(int code) { calls.add("close"); }
            });
            // Gives the client time to start its TCP connect before it is closed.
            Thread.sleep(300);
            connection.close();
            // Accepting and closing both queued sockets makes room in the queue for a third
            // connection.
            slow.accept().close();
            slow.accept().close();
            // The dropped client neither connects once the queue has room nor calls its handler.
            slow.setSoTimeout(3000);
            // No third connection arrives within 3 s, so accept times out.
            assertThrows(SocketTimeoutException.class, slow::accept);
            // Not even onClose or onError is called for a connection closed before it opened.
            assertEquals(Collections.emptyList(), calls);
        }
    }

    @Test
    public void aboutSettingsMoveTheAppToAnotherLocalServer() throws Exception {
        app.start().waitForFirstScreen();
        View madeBy = app.activity.findViewById(R.id.made_by);
        // Ten taps show the "almost" hint; six more (sixteen in all) open About.
        for (int i = 0; i < 10; i++) {
            madeBy.performClick();
        }
        assertEquals(app.activity.getString(R.string.almost), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) {
            madeBy.performClick();
        }
        app.waitUntil("About", () -> app.activity.getContent() instanceof AboutFragment);

        other = new RestaurantServer();
        // Port 0 lets the system pick a free port; getHostAndPort reports the one actually bound.
        other.start(0);
        CheckBox local = (CheckBox) app.activity.findViewById(R.id.check_local_server);
        // A click toggles the box, so it is clicked only when unchecked.
        if (!local.isChecked()) {
            local.performClick();
        }
        ((EditText) app.activity.findViewById(R.id.server)).setText(other.getHostAndPort());
        app.activity.findViewById(R.id.confirm).performClick();

        // The device registers with the other server, loads its brand and opens its socket there.
        app.waitUntil("the other server's socket", () -> other.command("reload").contains("sent to 1"));
        assertEquals("http://" + other.getHostAndPort() + "/trguest/devicesoap", AppManager.getSOAPurl());
        assertTrue(AppManager.isDeviceRegistered());

        // The brand's own server is reached over https.
        local.performClick();
        ((EditText) app.activity.findViewById(R.id.brand_login)).setText("samplebrand");
        app.activity.findViewById(R.id.confirm).performClick();
        // The expected URL shows the login becoming part of an https host.
        assertEquals("https://trmsb.samplebrand.example/trguest/devicesoap", AppManager.getSOAPurl());
    }

    @Test
    public void serverMessagesReloadTheBrandAndShowTheirToasts() throws Exception {
        app.start().waitForFirstScreen();
        app.openMenu("Traktir by the River");

        // \S+ captures the sync id up to the next whitespace in the server's reply.
        Matcher opened = Pattern.compile("sync id: (\\S+)").matcher(app.server.command("open 2 5"));
        assertTrue(opened.find());
        String syncId = opened.group(1);
        // The table's QR code as the scanner hands it back.
        app.activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("rest_id", 2L).putExtra("sync_id", syncId));
        app.expectToast(R.string.connection_to_order_success);

        expectReload("reload " + syncId);
        app.server.command("nowaiter " + syncId);
        // Each of these commands leads the app to show its own error toast.
        app.expectToast(R.string.waiter_call_error);
        app.server.command("nobill " + syncId);
        app.expectToast(R.string.check_request_error);
        expectReload("refuse " + syncId);
        // Read directly instead of through expectToast, since expectReload has already waited for
        // the reload to finish.
        assertEquals(app.activity.getString(R.string.order_not_accepted), ShadowToast.getTextOfLatestToast());
    }

    /** The brand's last_update is in seconds, so a reload a second later stores a later one. */
    private void expectReload(String command) throws Exception {
        long before = AppManager.getDateLastUpdate();
        // Waiting over a second makes the next stored last_update strictly greater. A reload
        // within the same second would store an equal value, and waitUntil would then time out.
        app.runFor(1100);
        app.server.command(command);
        app.waitUntil("a brand reload", () -> AppManager.getDateLastUpdate() > before);
    }
}
