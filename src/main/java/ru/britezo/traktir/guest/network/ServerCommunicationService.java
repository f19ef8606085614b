/*
 * Runs in the background to keep the app in step with the server: it registers the device, keeps
 * one websocket connection open, pushes unposted favorites and reviews, and pulls brand and guest
 * profile data into the local database. Work is queued on single-thread executors made in
 * onCreate. Three sources feed them: EventBus events from the app, the two update broadcasts, and
 * typed websocket messages dispatched by wsHandler. The periodic connection check opens the socket
 * only once AppManager reports the device registered, and each successful open reloads brand and
 * profile data. The connection field is shared across these threads and is replaced only through
 * toggleWSConnection, while online state goes out as a sticky ServerConnectionChangedEvent.
 */
package ru.britezo.traktir.guest.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.database.helpers.RegistrationInfo;
import ru.britezo.traktir.guest.events.ClientConfirmedEvent;
import ru.britezo.traktir.guest.events.ClientDiscardEvent;
import ru.britezo.traktir.guest.events.ClientSyncRequiredEvent;
import ru.britezo.traktir.guest.events.NewClientEvent;
import ru.britezo.traktir.guest.events.OrderConnectedEvent;
import ru.britezo.traktir.guest.events.PushTokenEvent;
import ru.britezo.traktir.guest.events.RegistrationUpdatedEvent;
import ru.britezo.traktir.guest.events.ServerConnectionChangedEvent;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;
import ru.britezo.traktir.guest.parse.JSONParser;

public class ServerCommunicationService extends Service {
    /**
     * Every websocket message is a JSON object whose integer type sits under this key;
     * wsHandler.onMessage switches on it.
     */
    private static final String WS_KEY_TYPE = "type";

    /**
     * Each executor has one thread, so tasks of one kind never overlap and run in submission
     * order; profile sync, card lookup, discard and confirm all share loadProfileExecutor and
     * queue behind one another.
     */
    private ExecutorService loadBrandExecutor, loadProfileExecutor;
    private ScheduledExecutorService registerDeviceExecutor, checkWSConnectionExecutor;
    private ExecutorService sendFavoriteExecutor;
    private ExecutorService sendReviewsExecutor;

    /**
     * Values of the type field that wsHandler acts on; any other value is ignored.
     */
    private static final int WS_MESSAGE_LOAD_BRAND = 1;
    private static final int WS_MESSAGE_CARD = 5;
    private static final int WS_MESSAGE_PROFILE_CHANGE = 9;
    private static final int WS_MESSAGE_ORDER_CANCELED = 11;
    private static final int WS_MESSAGE_CALL_WAITER_FAIL = 21;
    private static final int WS_MESSAGE_ASK_BILL_FAIL = 31;

    private DBHelper dbHelper;
    private WebServiceCommunication ws = new WebServiceCommunication();
    /**
     * Starts without a client, so isConnectionActive is false and the first check after
     * registration opens a connection.
     */
    private ServerConnection connection = new ServerConnection();
    /**
     * Holds the lookup queued by onOpen, so a reopened socket does not queue a second one while
     * the first is still pending or running.
     */
    private Future<?> futureProfile;

    /**
     * Each broadcast queues one more send run; runs cannot overlap, and each picks only rows still
     * marked is_posted=0, so repeated broadcasts do not resend rows already posted.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent in){
            switch (in.getAction()) {
                case "caramel.ru.britezo.traktir.guest.update_review":
                    sendReviewsExecutor.submit(sendReviewsRunnable);
                    break;
                case "caramel.ru.britezo.traktir.guest.update_favorites":
                    sendFavoriteExecutor.submit(sendFavoritesRunnable);
                    break;
                default:
                    break;
            }
        }
    };

    public ServerCommunicationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The database helper must exist before initExecutors, which at once submits the send
        // runnables that read it, and receivers come after the executors because onReceive submits
        // to them.
        initDatabaseHelper();
        initExecutors();
        initBroadcastReceivers();
        // Registered last, so no onEvent handler can reach an executor before it exists.
        EventBus.getDefault().register(this);
    }

    private void initExecutors(){
        loadBrandExecutor = Executors.newSingleThreadExecutor();
        loadProfileExecutor = Executors.newSingleThreadExecutor();

        registerDeviceExecutor = Executors.newSingleThreadScheduledExecutor();
        // The first attempt runs after 3 seconds, then again POOLING_SERVER_DEVICE_REGISTRATION
        // seconds after each run ends, until registerDeviceRunnable shuts this executor down.
        registerDeviceExecutor.scheduleWithFixedDelay(registerDeviceRunnable, 3, AppManager.POOLING_SERVER_DEVICE_REGISTRATION, TimeUnit.SECONDS);

        checkWSConnectionExecutor = Executors.newSingleThreadScheduledExecutor();
        // Checks from the start at a fixed rate, so the socket is reopened within one period after
        // it drops.
        checkWSConnectionExecutor.scheduleAtFixedRate(checkWSConnectionRunnable, 0, AppManager.POOLING_CHECK_WS_CONNECTION, TimeUnit.SECONDS);

        sendFavoriteExecutor = Executors.newSingleThreadExecutor();
        // Flushes favorites and reviews left unposted, without waiting for the first broadcast.
        sendFavoriteExecutor.submit(sendFavoritesRunnable);

        sendReviewsExecutor = Executors.newSingleThreadExecutor();
        sendReviewsExecutor.submit(sendReviewsRunnable);
    }

    private void initBroadcastReceivers(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("caramel.ru.britezo.traktir.guest.update_favorites");
        intentFilter.addAction("caramel.ru.britezo.traktir.guest.update_review");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initDatabaseHelper(){
        dbHelper = DBHelper.get(this);
    }

    /**
     * An executor that is shut down rejects tasks, so a new one is made. Like the start's schedule
     * it repeats until registerDeviceRunnable shuts the executor down.
     */
    private void startDeviceRegistrationExecutor(){
        if(registerDeviceExecutor == null || registerDeviceExecutor.isShutdown())
            registerDeviceExecutor = Executors.newSingleThreadScheduledExecutor();
        registerDeviceExecutor.scheduleWithFixedDelay(registerDeviceRunnable, 5, AppManager.POOLING_SERVER_DEVICE_REGISTRATION, TimeUnit.SECONDS);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        getApplicationContext().sendBroadcast(intent);
    }

    public void onEvent(ClientSyncRequiredEvent event) {
        // Queued behind any profile task already waiting on the same thread.
        loadProfileExecutor.submit(syncProfileRunnable);
    }

    public void onEvent(ClientDiscardEvent event) {
        loadProfileExecutor.submit(new DiscardClientRunnable(event.getServerOrderId()));
    }

    public void onEvent(ClientConfirmedEvent event) {
        loadProfileExecutor.submit(new ConfirmClientRunnable(event.getServerOrderId(), event.getClient()));
    }

    public void onEvent(RegistrationUpdatedEvent event) {
        // Reconnects so the socket opens again with the URI from AppManager.getWSURI read afresh.
        toggleWSConnection();
    }

    public void onEvent(PushTokenEvent event) {
        // A new push token makes the old registration stale: clearing the flags makes
        // registerDeviceRunnable register again rather than shut itself down, and stops the
        // connection check from reconnecting until it succeeds.
        AppManager.setPushToken(event.getPushToken());
        AppManager.setPushTokenRegistered(false);
        AppManager.setDeviceRegistered(false);
        startDeviceRegistrationExecutor();
    }

    public void onEvent(OrderConnectedEvent event) {
        startLoadBrand();
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first stops new events from submitting work while the executors below are
        // shut down.
        EventBus.getDefault().unregister(this);
        stopServerConnection();
        unregisterReceivers();
        shutdownExecutors();

        super.onDestroy();
    }

    private void shutdownExecutors(){
        shutdownExecutor(registerDeviceExecutor);
        shutdownExecutor(checkWSConnectionExecutor);
        shutdownExecutor(loadBrandExecutor);
        shutdownExecutor(loadProfileExecutor);
        shutdownExecutor(sendFavoriteExecutor);
        shutdownExecutor(sendReviewsExecutor);
    }

    private void unregisterReceivers(){
        unregisterReceiver(broadcastReceiver);
    }

    // стопим экзекутор
    private void shutdownExecutor(ExecutorService executor){
        // shutdown lets queued and running tasks finish but rejects new ones; the null check
        // covers an executor never created.
        if (executor != null && !executor.isShutdown())
            executor.shutdown();
    }

    Runnable checkWSConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                // isConnectionActive stays false until the handshake completes, so a connection
                // still opening when the check fires is closed and replaced.
                if (AppManager.isDeviceRegistered() && ( connection == null || !connection.isConnectionActive()) )
                    toggleWSConnection();

            } catch (Exception exception){
                // Any exception is reported as lost connection; catching it also keeps the
                // fixed-rate schedule alive, since an exception escaping run would cancel all
                // later runs.
                internetConnection(false);
                exception.printStackTrace();
            }

        }
    };

    Runnable registerDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                //если девайс еще не зарегистирован регистрируем
                if (!AppManager.isDeviceRegistered()) {
                    if (!AppManager.isOnline()) {
                        internetConnection(false);
                    } else {
                        RegistrationInfo regInfo = ws.registerDevice(
                                AppManager.getAndroidId(),
                                AppManager.getOS(),
                                AppManager.getDeviceName(),
                                AppManager.getPushToken()
                        );
                        // On success the registration is stored and the schedule stops; on failure
                        // offline is reported and the next scheduled run retries.
                        if (regInfo.regSuccessful) {
                            AppManager.setPushTokenRegistered(true);
                            AppManager.setRegistration(regInfo);
                            shutdownExecutor(registerDeviceExecutor);
                        } else
                            internetConnection(false);

                        // Reconnects after every online attempt, successful or not.
                        toggleWSConnection();
                    }
                } else
                    shutdownExecutor(registerDeviceExecutor);

            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    };

    /**
     * Closing before opening keeps a single connection in the field; the old one is silenced
     * first.
     */
    private void toggleWSConnection(){
        stopServerConnection();
        startServerConnection();
    }

    Runnable sendFavoritesRunnable = new Runnable() {
        @Override
        public void run() {
            Cursor favorites = null;
            try {
                // Offline runs leave rows at is_posted=0, so they go out on the next broadcast or
                // service start.
                if (!AppManager.isOnline())
                    return;

                //получаем только непереданные избранные
                String selection = "is_posted=0";
                favorites = dbHelper.getFavoritesCursor(null, selection, null, null, null, null);
                String favoritesJSON = new JSONParser().favoritesToJSON(favorites);

                // Rows are marked posted from the same cursor only when the server returns true,
                // so rows inserted after the query stay unposted for the next run.
                if (ws.sendFavorite(AppManager.getBrandName(), AppManager.getBrandPassword(), AppManager.getAndroidId(), favoritesJSON))
                    dbHelper.setFavoritesPosted(favorites, true);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Closed after setFavoritesPosted, which takes the same cursor, and on a failure.
                if (favorites != null)
                    favorites.close();
            }
        }
    };

    Runnable sendReviewsRunnable = new Runnable() {
        @Override
        public void run() {
            Cursor reviews = null;
            try {
                if (!AppManager.isOnline())
                    return;

                //получаем только неотправленные отзывы
                String selection = "is_posted=0";
                reviews = dbHelper.query("reviews", null, selection, null, null, null, null);
                String reviewJSON = new JSONParser().reviewToJSON(reviews);
                // Same flow as favorites: reviews are marked posted only after the server accepts
                // them.
                if (ws.sendReviews(AppManager.getBrandName(), AppManager.getBrandPassword(), AppManager.getAndroidId(), reviewJSON))
                    dbHelper.setReviewPosted(reviews, true);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Closed after setReviewPosted, which takes the same cursor, and on a failure.
                if (reviews != null)
                    reviews.close();
            }
        }
    };

    Runnable loadBrandRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!AppManager.isOnline())
                    return;

                Map<String, List<DBEntity>> brandData = ws.getBrand(
                        AppManager.getBrandName(),
                        AppManager.getBrandPassword(),
                        AppManager.getAndroidId(),
                        AppManager.getRestId(),
                        AppManager.getDeviceType(),
                        AppManager.getDateLastUpdate()
                );

                // A null result leaves the stored brand data unchanged.
                if ( brandData != null)
                    dbHelper.loadBrand(brandData);

            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    };

    /**
     * One shared instance is reused by card messages and by onOpen, so its orderId carries over
     * between runs.
     */
    private LoadProfileRunnable loadProfileRunnable = new LoadProfileRunnable();
    private class LoadProfileRunnable implements Runnable {
        /**
         * Zero means the order is not known yet and is read from the opened order in the database.
         */
        private int orderId;

        public int getOrderId() {
            return orderId;
        }

        /**
         * Locked with the block in run, so a value set here is not lost to the database fallback.
         */
        public synchronized void setOrderId(int orderId) {
            this.orderId = orderId;
        }

        @Override
        public void run() {
            try {
                if (!AppManager.isOnline())
                    return;

                // Locked with setOrderId, so a card message's id set meanwhile is not overwritten.
                synchronized (this) {
                    if(orderId == 0)
                        orderId = (int) dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery()).serverId;
                }
                // For example, a card message with messages=42 sets orderId to 42, and this run
                // asks the server for the client of order 42.
                if(orderId > 0){
                    String result = ws.getFoClient(AppManager.getBrandName(), AppManager.getBrandPassword(), orderId);

                    if (!TextUtils.isEmpty(result)) {
                        Client appClient = dbHelper.getClient();
                        Client foClient = new JSONParser().parseClient(result);
                        // The client parsed from the server takes the local client's serverId
                        // before it is posted.
                        foClient.serverId = appClient.serverId;
                        NewClientEvent newClientEvent = new NewClientEvent(foClient, orderId);
                        // Sticky, so a subscriber that registers later still receives the last
                        // new-client event.
                        EventBus.getDefault().postSticky(newClientEvent);
                    }
                }

            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    Runnable syncProfileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!AppManager.isOnline())
                    return;

                // получаем из БД
                Client appClient = dbHelper.getClient();

                // Saving before fetching lets local edits reach the server before its copy is read
                // back and written over the local row.
                if (appClient.syncRequired) {
                    // сохраняем на сервере
                    ws.saveClient(AppManager.getBrandName(), AppManager.getBrandPassword(),
                            new JSONParser().clientToJson(appClient));
                }

                // получаем значение с сервера
                String client = ws.getClient(AppManager.getBrandName(), AppManager.getBrandPassword(),
                        AppManager.getAndroidId());

                // преобразуем json в сущность и сохраняем в бд
                Client serverClient = new JSONParser().parseClient(client);
                dbHelper.updateClient(serverClient);

            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    };

    private void stopServerConnection() {
        // A connection still connecting is closed too, so it cannot open beside the next one.
        if (connection != null) {
            connection.close();
            // Cleared so the connection check sees no connection until a new one is started.
            connection = null;
        }
    }

    private void startServerConnection() {
        try {
            connection = new ServerConnection();
            // Callbacks in wsHandler arrive on the socket's thread, not the main thread.
            connection.connect(AppManager.getWSURI(), wsHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServerConnection.ConnectionHandler wsHandler = new ServerConnection.ConnectionHandler() {
        @Override
        public void onMessage(String message) {
            try {
                // Any message received counts as proof the server is reachable.
                internetConnection(true);

                JSONObject jObject = new JSONObject(message);
                // A message without an integer type throws here, and the catch drops it.
                int type = jObject.getInt(WS_KEY_TYPE);
                switch (type) {
                    case WS_MESSAGE_PROFILE_CHANGE:
                        loadProfileExecutor.submit(syncProfileRunnable);
                        break;
                    case WS_MESSAGE_LOAD_BRAND:
                        startLoadBrand();
                        break;
                    case WS_MESSAGE_CARD:
                        // For card messages the messages field holds the order id used by
                        // loadProfileRunnable.
                        loadProfileRunnable.setOrderId( jObject.getInt("messages") );
                        loadProfileExecutor.submit(loadProfileRunnable);
                        break;
                    case WS_MESSAGE_ORDER_CANCELED:
                        // A cancelled order also reloads brand data.
                        showToast(R.string.order_not_accepted);
                        startLoadBrand();
                        break;
                    case WS_MESSAGE_CALL_WAITER_FAIL:
                        showToast(R.string.waiter_call_error);
                        break;
                    case WS_MESSAGE_ASK_BILL_FAIL:
                        showToast(R.string.check_request_error);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {
            // ServerConnection closes the client after this call, so the next periodic check finds
            // it inactive and reconnects.
            internetConnection(false);
        }

        @Override
        public void onOpen() {
            internetConnection(true);

            // Every successful open refreshes brand and profile data, and the first open also
            // fetches any changes missed while offline.
            startLoadBrand();
            loadProfileExecutor.submit(syncProfileRunnable);

            if(futureProfile == null || futureProfile.isDone()){
                futureProfile = loadProfileExecutor.submit(loadProfileRunnable);
            }
        }

        @Override
        public void onClose(int code) {
        }
    };

    private class DiscardClientRunnable implements Runnable{
        private long orderId;

        private DiscardClientRunnable(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void run() {
            try {
                // Offline runs are dropped with no retry.
                if (AppManager.isOnline()) {
                    ws.saveTempPerson(
                            AppManager.getBrandName(),
                            AppManager.getBrandPassword(),
                            orderId,
                            AppManager.getAndroidId(),
                            false
                    );
                }
            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    private class ConfirmClientRunnable implements Runnable{
        private long orderId;
        private Client client;

        private ConfirmClientRunnable(long orderId, Client client) {
            this.orderId = orderId; this.client = client;
        }

        @Override
        public void run() {
            try {
                if (AppManager.isOnline()) {
                    // Sends the local client's serverId for the order the guest tried to join.
                    ws.changeClientData(
                            AppManager.getBrandName(),   // данные текущего бренда
                            AppManager.getBrandPassword(),
                            orderId, // номер заказа, за который клиент пытается зайти
                            AppManager.getAndroidId(),
                            client.serverId
                    );
                }
            } catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    // The socket's thread has no Looper, so the toast is shown on the main thread.
    private void showToast(final int messageId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServerCommunicationService.this, messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sticky, so components that subscribe later still get the latest connection state.
     */
    private void internetConnection(boolean t_connected){
        EventBus.getDefault().postSticky(new ServerConnectionChangedEvent(t_connected));
    }

    private void startLoadBrand(){
        // Skips the load if executors have not been created yet.
        if( loadBrandExecutor != null ) {
            loadBrandExecutor.submit(loadBrandRunnable);
        }
    }

}
