/*
 * Robolectric tests that drive the guest app through an AppHarness, the app together with a local
 * restaurant server, and check order history, the news feed and push notifications. Each test
 * first waits for the app's first screen. It then acts by opening drawer items, sending text
 * commands to the server, posting SOAP calls, or delivering a push to the manifest's push service.
 * The resulting content fragment, its list rows and the local database are read back through small
 * helpers. Those helpers always look inside the activity's current content fragment, so they are
 * called only after waitForContent has seen the expected content type.
 */
package ru.britezo.traktir.guest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.network.gcm.PushListenerService;
import ru.britezo.traktir.guest.network.gcm.RegistrationIntentService;
import ru.britezo.traktir.guest.view.MainActivity_;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;

/** Orders history, news and push messages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HistoryNewsPushTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own harness.
     */
    private final AppHarness app = new AppHarness();

    @Before
    public void start() throws Exception {
        // Every test starts from the first screen being shown, so start must finish it before any
        // test step runs.
        app.start();
        app.waitForFirstScreen();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void historyListsClosedOrdersAndOpensTheirProducts() throws Exception {
        app.openMenu("Traktir on the Square");

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY);
        waitForContent(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY);
        // With no order closed yet, the history list is empty and its empty view shows the
        // placeholder text.
        assertEquals(0, list(R.id.listview_orders).getCount());
        assertEquals(View.VISIBLE, app.activity.getContent().getView().findViewById(R.id.empty_view).getVisibility());
        assertEquals("No orders yet", text(R.id.empty_view));

        // Earlier orders of this device: one at a table, one delivered; the staff close both.
        app.waitUntil("the device's socket", () -> app.server.command("reload").contains("sent to 1"));
        String opened = app.server.command("open 1 5");
        // The reply to "open" contains "sync id: <id>"; the regex keeps the first run of non-space
        // characters after it.
        String syncId = opened.replaceAll("(?s).*sync id: (\\S+).*", "$1");
        // Everything before the first '#' is the order number that "close" takes.
        String foId = syncId.substring(0, syncId.indexOf('#'));
        // soap returns the text inside the response's return element, and "1" is the success reply
        // expected here.
        assertEquals("1", soap("add_order_positions", "{\"rest_id\":1,\"tr_id\":\"" + syncId + "\",\"items\":["
                + "{\"id\":\"h1\",\"item_id\":1030,\"count\":2,\"order_index\":1},"
                + "{\"id\":\"h2\",\"item_id\":1024,\"count\":1,\"order_index\":2}]}"));
        // add_delivery carries no tr_id; the close on the line with foId + 1 relies on this
        // delivery order getting the next number.
        assertEquals("1", soap("add_delivery", "{\"rest_id\":1,\"items\":["
                + "{\"id\":\"d1\",\"item_id\":1011,\"count\":1,\"order_index\":1}]}"));
        // And one at a table of the other restaurant, whose menu the app keeps beside this one's.
        String river = app.server.command("open 2 7").replaceAll("(?s).*sync id: (\\S+).*", "$1");
        assertEquals("1", soap("add_order_positions", "{\"rest_id\":2,\"tr_id\":\"" + river + "\",\"items\":["
                + "{\"id\":\"r1\",\"item_id\":2003,\"count\":1,\"order_index\":1}]}"));
        app.server.command("close " + foId);
        app.server.command("close " + (Long.parseLong(foId) + 1));
        app.server.command("close " + river.substring(0, river.indexOf('#')));
        // All three closed orders must reach the local orders table with order_status 1 before the
        // history can list them.
        app.waitUntil("the closed orders", () -> number("select count(*) from orders where order_status=1") == 3);

        // History is opened again only after the closed orders have been stored.
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY);
        app.waitUntil("the history rows", () -> list(R.id.listview_orders).getCount() == 3);
        ListView orders = list(R.id.listview_orders);
        List<String> rows = AppHarness.rows(orders);
        // The row order is not fixed, so each row is found by its content; if no row matches,
        // indexOf(null) gives -1 and the get below fails.
        int tableRow = rows.indexOf(rows.stream().filter(row -> row.contains("Syrniki")).findFirst().orElse(null));
        int deliveryRow = rows.indexOf(rows.stream().filter(row -> row.contains("450.9")).findFirst().orElse(null));
        // Joda formats today's date in the default locale, matching the date that starts each
        // history row.
        String today = new DateTime().toString("d MMM.");
        assertEquals(today + " | | Traktir on the Square | 771.75 | RUB | Syrniki x 2\nCranberry mors x 1", rows.get(tableRow));
        assertEquals(today + " | | Traktir on the Square | 450.9 | RUB | Pelmeni x 1", rows.get(deliveryRow));
        // The three row indices are 0, 1 and 2, so the river row is the one left over: with the
        // table row at 0 and the delivery row at 2, it is 3 - 0 - 2 = 1.
        assertEquals(today + " | | Traktir by the River | 11.9 | EUR | Khachapuri x 1", rows.get(3 - tableRow - deliveryRow));
        // label compares the resource ids the row badges were built from, one for a table order
        // and one for a delivery.
        assertEquals(R.drawable.bg_history_restaurant, label(orders, tableRow));
        assertEquals(R.drawable.bg_history_delivery, label(orders, deliveryRow));

        // The table order's products: one added to the current order, one opened as a card.
        orders.performItemClick(null, tableRow, orders.getAdapter().getItemId(tableRow));
        waitForContent(TraktirFragment.CONTENT_TYPE_ORDER_HISTORY_DETAIL);
        ListView products = list(R.id.listview_orders);
        assertEquals("[Syrniki, Cranberry mors]", String.valueOf(column(products, R.id.product_title)));
        // A fresh row view is inflated for the Syrniki item, and its buttons act on that adapter
        // item.
        View syrniki = products.getAdapter().getView(0, null, products);
        syrniki.findViewById(R.id.toggle_favorite_product).performClick();
        // type=0 together with rest_id=1 identifies the favorite entry for this restaurant's
        // product 1030.
        assertEquals(1, number("select is_favorite from favorites where _id=1030 and rest_id=1 and type=0"));
        syrniki.findViewById(R.id.to_order).performClick();
        // The app starts the specificities chooser for a result; the test builds it and passes its
        // result code and intent back to the main activity, as the host would.
        Intent specificities = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<SpecificitiesActivity> chooser = Robolectric.buildActivity(SpecificitiesActivity.class, specificities).setup();
        shadowOf(app.activity).receiveResult(specificities, shadowOf(chooser.get()).getResultCode(), shadowOf(chooser.get()).getResultIntent());
        assertEquals("Added to the order", ShadowToast.getTextOfLatestToast());
        // The re-ordered product lands in the open (status 0), in-house (delivery status 0) order
        // of restaurant 1.
        assertEquals(1, number("select count(*) from order_items i join orders o on o._id=i.order_id"
                + " where o.order_status=0 and o.rest_id=1 and o.ord_delivery_status=0 and i.item_id=1030"));

        // The second product, the mors, opens as a card, and the title carries the history order's
        // number.
        products.performItemClick(null, 1, products.getAdapter().getItemId(1));
        waitForContent(TraktirFragment.CONTENT_TYPE_PRODUCT);
        assertEquals("Order \u2116 " + foId, app.title());
    }

    @Test
    public void newsListLoadsOlderNewsAtTheEndAndOpensAnItem() throws Exception {
        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_NEWS);
        waitForContent(TraktirFragment.CONTENT_TYPE_NEWS);
        // The first page holds 10 news items.
        app.waitUntil("the brand's news", () -> list(R.id.listview_news).getCount() == 10);
        ListView news = list(R.id.listview_news);
        // Selecting the last row makes the list load the next page, which brings the count to 12.
        news.setSelection(9);
        app.waitUntil("the older news", () -> list(R.id.listview_news).getCount() == 12);
        List<String> titles = column(list(R.id.listview_news), R.id.title);
        assertEquals("Spring menu is here", titles.get(0));
        assertEquals("Traktir by the River opens", titles.get(11));

        // The list view is looked up again after the load rather than kept from before it.
        news = list(R.id.listview_news);
        news.performItemClick(null, 1, news.getAdapter().getItemId(1));
        waitForContent(TraktirFragment.CONTENT_TYPE_NEWS_DETAILS);
        assertEquals("Live music on Fridays", text(R.id.title));
        assertEquals("Folk band from 8 pm at Traktir on the Square.", text(R.id.description));
        assertEquals("More info", text(R.id.more_info));
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.more_info).getVisibility());
        Spanned link = (Spanned) ((TextView) app.activity.findViewById(R.id.more_info)).getText();
        assertEquals("https://example.com/traktir/news/11", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        // The fragment's own menu handler is called with the share item from the activity's
        // options menu.
        app.activity.getContent().onOptionsItemSelected(shadowOf(app.activity).getOptionsMenu().findItem(R.id.action_share));
        Intent share = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Live music on Fridays\nFolk band from 8 pm at Traktir on the Square.\nhttps://example.com/traktir/news/11",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushTokenIsRegisteredAndAPersonalMessageOpensFromItsNotification() throws Exception {
        // What AppManager.initGCM starts where Play Services answer.
        app.app.startService(new Intent(app.app, RegistrationIntentService.class));
        // The token is asked for with the same sender name and scope, so it can be matched against
        // what the server recorded for this device.
        String token = InstanceID.getInstance(app.app).getToken("traktir_guest", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        app.waitUntil("the registration with the token",
                () -> app.server.command("devices").matches("(?s).*" + AppHarness.DEVICE_ID + " .*, push token " + token + ".*"));

        // Type 3 with tag "pers" is a personal message; push returns the intent its notification
        // would open.
        Intent tap = push("{\"type\":3,\"messages\":[{\"title\":\"Your table is ready\",\"a\":{\"r\":1,\"c\":77,\"t\":\"pers\"}}]}");

        app.openDrawerItem(TraktirFragment.CONTENT_TYPE_NEWS);
        waitForContent(TraktirFragment.CONTENT_TYPE_NEWS);
        // Eleven rows: the ten news items plus the personal message, which comes first.
        app.waitUntil("the news list", () -> list(R.id.listview_news).getCount() == 11);
        assertEquals("Personal message | Your table is ready", AppHarness.rows(list(R.id.listview_news)).get(0));
        // A row still loading a news image, bound anew to the message, keeps the message's icon.
        ListView rows = list(R.id.listview_news);
        // With the memory cache cleared, image loads are still pending when the row views are
        // built.
        ImageLoader.getInstance().clearMemoryCache();
        // Row 1's view is passed as the convertView for row 0, so row 0 reuses a view whose news
        // image may still be loading.
        View reused = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        View other = rows.getAdapter().getView(2, null, rows).findViewById(R.id.image);
        // Once another row's image has loaded, 300 ms more lets any late load aimed at the reused
        // view arrive before its icon is checked.
        app.waitUntil("another row's image", () -> other.getVisibility() == View.VISIBLE);
        app.runFor(300);
        assertEquals(R.drawable.ic_message_small, label(reused, R.id.image));
        assertEquals(View.VISIBLE, reused.findViewById(R.id.image).getVisibility());

        // The notification opens a new MainActivity_ (FLAG_ACTIVITY_CLEAR_TOP) over the first screen.
        restartWith(tap);
        waitForContent(TraktirFragment.CONTENT_TYPE_NEWS_DETAILS);
        assertEquals("Personal message", text(R.id.title));
        assertEquals("Your table is ready", text(R.id.description));
        // Back from the message's details lands on the restaurants list, and then on the first
        // screen.
        app.activity.onBackPressed();
        waitForContent(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
        app.waitForFirstScreen();
    }

    @Test
    public void pushesOfOtherTagsOpenTheOrderTheNewsOrTheFirstScreen() throws Exception {
        app.openMenu("Traktir by the River");
        // Each push carries a tag in "t": food opens the order, news opens the news item whose
        // local _id is in "c", and any other tag opens the first screen.
        Intent food = push("{\"type\":1,\"messages\":[{\"title\":\"Soup is served\",\"a\":{\"r\":2,\"c\":5,\"t\":\"food\"}}]}");
        long newsId = number("select _id from news where title='Live music on Fridays'");
        Intent news = push("{\"type\":1,\"messages\":[{\"title\":\"News\",\"a\":{\"r\":2,\"c\":" + newsId + ",\"t\":\"news\"}}]}");
        Intent other = push("{\"type\":1,\"messages\":[{\"title\":\"Hi\",\"a\":{\"r\":2,\"c\":1,\"t\":\"misc\"}}]}");

        // The food and news taps reach the running activity through newIntent; the other tag needs
        // a fresh activity.
        app.controller.newIntent(food);
        waitForContent(TraktirFragment.CONTENT_TYPE_ORDER);
        app.controller.newIntent(news);
        waitForContent(TraktirFragment.CONTENT_TYPE_NEWS_DETAILS);
        assertEquals("Live music on Fridays", text(R.id.title));

        restartWith(other);
        waitForContent(TraktirFragment.CONTENT_TYPE_RESTAURANTS);
    }

    /**
     * Delivers a push as the push client would, to the service the manifest names for it, and
     * returns the intent its notification opens.
     */
    @SuppressWarnings("unchecked")
    private Intent push(String json) throws Exception {
        // The intent has the push client's receive action plus this package, so resolveService
        // finds whichever service the manifest declares for it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.app.getPackageName())
                .putExtra(PushListenerService.EXTRA_MESSAGE, json);
        String service = app.app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // The service is built under its resolved class name and gets one start command, as it
        // would when a message arrives.
        Robolectric.buildService((Class<Service>) Class.forName(service), intent.setClassName(app.app, service)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted after each push; where a test pushes three
        // times, each new notification takes the place of the previous one.
        assertEquals(1, posted.size());
        // The shadow exposes the intent saved in the notification's PendingIntent, which is the
        // intent a tap would fire.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity_.class.getName(), tap.getComponent().getClassName());
        return tap;
    }

    /** The host's part of a notification tap: the old activity goes, a new one starts with the intent. */
    private void restartWith(Intent intent) {
        // The old activity goes through its full teardown before the new one is set up, and the
        // harness's controller and activity are replaced so later helpers act on the new activity.
        app.controller.pause().stop().destroy();
        app.controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        app.activity = app.controller.get();
    }

    private void waitForContent(int contentType) throws Exception {
        // The content fragment can report its type before its view exists, so the view must be
        // non-null too before any lookup.
        app.waitUntil("content " + contentType, () -> app.activity.getContent() != null
                && app.activity.getContent().getContentType() == contentType && app.activity.getContent().getView() != null);
    }

    private ListView list(int id) {
        return (ListView) app.activity.getContent().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) app.activity.getContent().getView().findViewById(id)).getText().toString();
    }

    private static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh, without a convertView, so every adapter item is read,
            // including those off screen.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static int label(ListView orders, int row) {
        return label(orders.getAdapter().getView(row, null, orders), R.id.label);
    }

    private static int label(View row, int id) {
        // getCreatedFromResId gives the drawable resource the image was built from, so badges and
        // icons compare as ints.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private long number(String sql) {
        try (Cursor cursor = DBHelper.get(app.app).rawQuery(sql, null)) {
            // The query must return at least one row; only the first column of the first row is
            // read.
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** A SOAP call as this device's app makes it, for its orders placed before the test; returns the result. */
    private String soap(String operation, String orderJson) throws Exception {
        // The same URL serves as the SOAP namespace and as the endpoint the request is posted to.
        String ns = app.server.getSoapUrl();
        // The client JSON names this device's hash, so the server files these orders under the
        // app's device.
        String client = "{\"devicehash\":\"" + AppHarness.DEVICE_ID + "\",\"name\":\"Ann\",\"phone\":[\"+100\"],\"address\":[\"Main st 1\"]}";
        String body = "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<v:Body><n0:" + operation + " xmlns:n0=\"" + ns + "\"><login>local</login><password>localpass</password>"
                + "<order_json>" + orderJson + "</order_json><device_hash>" + AppHarness.DEVICE_ID + "</device_hash>"
                + "<client_json>" + client + "</client_json></n0:" + operation + "></v:Body></v:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(ns).openConnection();
        // Enabling output makes HttpURLConnection send the envelope as a POST body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // Only the contents of the return element are kept; if there is no such element, the
            // whole response is returned.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s).*<return[^>]*>(.*)</return>.*", "$1");
        }
    }
}
