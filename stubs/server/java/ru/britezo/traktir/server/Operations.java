/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.britezo.traktir.server.Orders.GuestRequest;
import ru.britezo.traktir.server.Orders.Item;
import ru.britezo.traktir.server.Orders.Order;
import ru.britezo.traktir.server.Profiles.Client;
import ru.britezo.traktir.server.SoapEndpoint.Call;
import ru.britezo.traktir.server.SoapEndpoint.Fault;

/**
 * The SOAP operations, one method each, with the properties and answers of the app's
 * WebServiceCommunication. Every operation but device_registration checks the brand login. What
 * the staff should see (new items, calls, requests) is printed on the console.
 */
final class Operations {
    // answer codes of add_order_positions / add_delivery / order_connection
    static final int ERROR = 0;
    static final int OK = 1;
    static final int CLOSED = 2;
    static final int OPENED_BY_OTHER_DEVICE = 4;
    static final int NOT_PRESENT = 5;
    // ask_bill uses 3 for an order it cannot find
    static final int BILL_ORDER_NOT_FOUND = 3;

    private final ServerData data;
    private final String baseUrl;
    private final String socketHost;
    private final int socketPort;
    private final DeviceSockets sockets;

    Operations(ServerData data, String baseUrl, String socketHost, DeviceSockets sockets) {
        this.data = data;
        this.baseUrl = baseUrl;
        this.socketHost = socketHost;
        this.socketPort = sockets.getPort();
        this.sockets = sockets;
    }

    /** Runs one call; the answer is a String, Integer or Boolean. */
    Object perform(Call call) throws JSONException {
        synchronized (data) {
            if (!call.operation.equals("device_registration")
                    && !data.catalog.allows(call.string("login"), call.string("password"))) {
                throw new Fault("soap:Client", "Wrong brand login or password");
            }
            switch (call.operation) {
                case "device_registration": return registerDevice(call);
                case "get_brand2": return brand(call);
                case "get_news": return news(call);
                case "add_order_positions": return addOrderPositions(call);
                case "add_delivery": return addDelivery(call);
                case "order_connection": return connectToOrder(call);
                case "ask_bill": return askBill(call);
                case "call_waiter": return callWaiter(call);
                case "send_request": return sendRequest(call);
                case "set_review": return setReview(call);
                case "set_favorite": return setFavorite(call);
                case "save_client": return saveClient(call);
                case "get_client": return getClient(call);
                case "link_to_client": return linkToClient(call);
                case "delete_client_property": return deleteClientProperty(call);
                case "get_fo_client": return getFoClient(call);
                case "save_temp_person": return saveTempPerson(call);
                case "change_client_data": return changeClientData(call);
                default: throw new Fault("soap:Client", "Unknown operation " + call.operation);
            }
        }
    }

    private String registerDevice(Call call) throws JSONException {
        Devices.Device device = data.devices.get(call.string("device_hash"));
        device.pushToken = Objects.toString(call.string("device_token"), "");
        device.osType = Objects.toString(call.string("os_type"), "");
        device.name = Objects.toString(call.string("device_name"), "");
        device.osVersion = Objects.toString(call.string("os_version"), "");
        return new JSONObject().put("host", socketHost).put("port", socketPort).toString();
    }

    private String brand(Call call) throws JSONException {
        long key = call.number("key");
        String deviceHash = call.string("device_hash");
        Devices.Device device = data.devices.get(deviceHash);
        JSONObject brand = new JSONObject();
        brand.put("restaurants", data.catalog.restaurantsJson(baseUrl));
        brand.put("news", data.catalog.newsPage(0, Catalog.NEWS_IN_BRAND, baseUrl));
        brand.put("menu", data.catalog.menuJson(baseUrl));
        brand.put("specificities", data.catalog.specificitiesJson(key));
        brand.put("requests", data.catalog.requestsJson(key));
        brand.put("tags", data.catalog.tagsJson());
        brand.put("reviews", Devices.values(device.reviews));
        brand.put("favorites", Devices.values(device.favorites));
        brand.put("orders", ordersJson(deviceHash, false));
        brand.put("delivery_orders", ordersJson(deviceHash, true));
        return new JSONObject().put("last_update", ServerData.nowSeconds()).put("brand", brand).toString();
    }

    private JSONArray ordersJson(String deviceHash, boolean delivery) throws JSONException {
        JSONArray orders = new JSONArray();
        for (Order order : data.orders.ofDevice(deviceHash, delivery)) {
            orders.put(Orders.toJson(order));
        }
        return orders;
    }

    private String news(Call call) throws JSONException {
        int count = (int) call.number("count");
        JSONArray page = data.catalog.newsPage(call.number("time"), count, baseUrl);
        return new JSONObject().put("news", page).toString();
    }

    /** Items for a table order that staff opened; the order is named by "tr_id", its sync id. */
    private Integer addOrderPositions(Call call) throws JSONException {
        JSONObject sent = new JSONObject(call.string("order_json"));
        String deviceHash = call.string("device_hash");
        Order order = data.orders.bySyncId(sent.optString("tr_id", null), sent.getLong("rest_id"));
        if (order == null) {
            return NOT_PRESENT;
        }
        int refusal = refusal(order, deviceHash);
        if (refusal != OK) {
            return refusal;
        }
        order.device = deviceHash;
        if (sent.has("d_comment")) {
            order.comment = sent.getString("d_comment");
        }
        int added = takeItems(order, sent.getJSONArray("items"));
        log("Order " + order.foId + " (table " + order.table + "): " + added + " new item(s) from the guest");
        return OK;
    }

    /**
     * A delivery order: a new one, or more items for the device's open one when "tr_id" names it.
     * The device is the "devicehash" inside client_json.
     */
    private Integer addDelivery(Call call) throws JSONException {
        JSONObject sent = new JSONObject(call.string("order_json"));
        JSONObject client = new JSONObject(call.string("client_json"));
        String deviceHash = client.optString("devicehash");
        long restaurantKey = sent.getLong("rest_id");
        JSONObject restaurant = data.catalog.restaurant(restaurantKey);
        if (restaurant == null || restaurant.optInt("delivery_mode") == 1) {
            return ERROR;
        }
        // The app rewrites the order's date before sending, so only the fo_id part can be matched.
        Order order = data.orders.byFoId(Orders.foIdOf(sent.optString("tr_id", null)));
        if (order != null && order.delivery && order.restaurantKey == restaurantKey) {
            int refusal = refusal(order, deviceHash);
            if (refusal != OK) {
                return refusal;
            }
        } else {
            order = data.orders.open(restaurantKey, true, sent.optLong("date", ServerData.nowSeconds()));
        }
        order.device = deviceHash;
        order.comment = sent.optString("d_comment", order.comment);
        order.deliveryTime = sent.optLong("time");
        order.deliveryName = client.optString("name");
        JSONArray phones = client.optJSONArray("phone");
        JSONArray addresses = client.optJSONArray("address");
        order.deliveryPhone = phones == null ? "" : phones.optString(0);
        order.deliveryAddress = addresses == null ? "" : addresses.optString(0);
        int added = takeItems(order, sent.getJSONArray("items"));
        log("Delivery order " + order.foId + " for " + order.deliveryName + ", " + order.deliveryAddress
                + ", " + order.deliveryPhone + ": " + added + " new item(s)");
        return OK;
    }

    private Integer connectToOrder(Call call) {
        String deviceHash = call.string("device_hash");
        Order order = data.orders.bySyncId(call.string("order_id"), call.number("restaurant_key"));
        if (order == null) {
            return NOT_PRESENT;
        }
        int refusal = refusal(order, deviceHash);
        if (refusal == OK) {
            order.device = deviceHash;
            log("Order " + order.foId + " (table " + order.table + "): a guest's device connected");
        }
        return refusal;
    }

    /** OK when the device may work with the order, else CLOSED or OPENED_BY_OTHER_DEVICE. */
    private static int refusal(Order order, String deviceHash) {
        if (order.isClosed()) {
            return CLOSED;
        }
        if (order.device != null && !order.device.equals(deviceHash)) {
            return OPENED_BY_OTHER_DEVICE;
        }
        return OK;
    }

    /**
     * Stores the posted items under the order, priced from the menu. Drafts (and items the app
     * sends again after "not available") are accepted by the cash register or marked not
     * available; status 80 (hidden by the guest) is recorded for an item already known. Returns
     * how many items were added.
     */
    private int takeItems(Order order, JSONArray sentItems) throws JSONException {
        int added = 0;
        for (int i = 0; i < sentItems.length(); i++) {
            JSONObject sent = sentItems.getJSONObject(i);
            String uniqId = sent.getString("id");
            Item item = order.item(uniqId);
            if (sent.optInt("status") == Orders.ITEM_HIDDEN) {
                if (item != null) {
                    item.status = Orders.ITEM_HIDDEN;
                }
                continue;
            }
            if (item == null) {
                item = new Item();
                item.id = uniqId;
                order.items.add(item);
                added++;
            }
            item.foCode = sent.getLong("item_id");
            item.count = sent.getDouble("count");
            item.orderIndex = sent.optInt("order_index");
            item.specificities = new JSONArray();
            JSONArray specificities = sent.optJSONArray("specificities");
            for (int s = 0; specificities != null && s < specificities.length(); s++) {
                JSONObject specificity = specificities.getJSONObject(s);
                item.specificities.put(new JSONObject()
                        .put("spec_count", specificity.getInt("spec_count"))
                        .put("fo_code", specificity.getString("spec_code")));
            }
            JSONObject product = data.catalog.product(order.restaurantKey, item.foCode);
            item.name = product == null ? "#" + item.foCode : product.optString("name");
            item.price = product == null ? sent.optDouble("price", 0) : product.getDouble("price");
            item.total = Math.round(item.price * item.count * 100) / 100.0;
            item.status = availability(product, order.delivery);
        }
        return added;
    }

    private static int availability(JSONObject product, boolean delivery) {
        if (product == null || product.optInt("active") != 1 || product.optInt("is_group") > 0) {
            return Orders.ITEM_NOT_AVAILABLE;
        }
        if (product.optInt("stop_list") > 0) {
            return Orders.ITEM_STOP_LIST;
        }
        int where = product.optInt("delivery", 3);
        boolean offered = delivery ? where == 2 || where == 3 : where == 1 || where == 3;
        return offered ? Orders.ITEM_ACCEPTED : Orders.ITEM_NOT_AVAILABLE;
    }

    /** ask_bill names the order by its fo_id (the app's traktirId). */
    private Integer askBill(Call call) {
        Order order = data.orders.byFoId(call.number("order_id"));
        if (order == null || order.restaurantKey != call.number("restaurant_key")) {
            return BILL_ORDER_NOT_FOUND;
        }
        if (order.isClosed()) {
            return CLOSED;
        }
        record(order, "bill requested");
        return OK;
    }

    private Boolean callWaiter(Call call) {
        Order order = data.orders.bySyncId(call.string("order_id"), call.number("restaurant_key"));
        if (order == null || order.isClosed()) {
            return false;
        }
        record(order, "waiter called");
        return true;
    }

    private Boolean sendRequest(Call call) {
        long restaurantKey = call.number("restaurant_key");
        Order order = data.orders.bySyncId(call.string("order_id"), restaurantKey);
        JSONObject request = data.catalog.request(restaurantKey, (int) call.number("request_code"));
        if (order == null || order.isClosed() || request == null) {
            return false;
        }
        record(order, "request: " + request.optString("name"));
        return true;
    }

    private void record(Order order, String what) {
        order.requests.add(new GuestRequest(what));
        log("Order " + order.foId + " (table " + order.table + "): " + what);
    }

    private Boolean setReview(Call call) throws JSONException {
        Devices.Device device = data.devices.get(call.string("device_hash"));
        data.devices.addReviews(device, new JSONObject(call.string("review_json")));
        return true;
    }

    private Boolean setFavorite(Call call) throws JSONException {
        Devices.Device device = data.devices.get(call.string("device_hash"));
        data.devices.applyFavorites(device, new JSONObject(call.string("favorites_json")));
        return true;
    }

    /** Saves the profile of the device named by "devicehash"; answers it, or "" when unusable. */
    private String saveClient(Call call) throws JSONException {
        JSONObject sent = new JSONObject(call.string("client_json"));
        String deviceHash = sent.optString("devicehash");
        if (deviceHash.isEmpty()) {
            return "";
        }
        Client client = profileOf(deviceHash);
        Profiles.applyGuestFields(client, sent);
        return Profiles.toJson(client);
    }

    /** The device's profile; a device without one gets an empty profile of its own, as save_client does. */
    private String getClient(Call call) throws JSONException {
        return Profiles.toJson(profileOf(call.string("device_hash")));
    }

    /** The device's profile; a device without one gets an empty profile of its own. */
    private Client profileOf(String deviceHash) {
        Client client = data.profiles.ofDevice(deviceHash);
        if (client == null) {
            client = data.profiles.create();
            data.profiles.link(deviceHash, client);
        }
        return client;
    }

    /** Links the device to the profile with that e-mail and password; "" when none matches. */
    private String linkToClient(Call call) throws JSONException {
        Client client = data.profiles.byEmail(String.valueOf(call.string("email")));
        if (client == null || client.password.isEmpty() || !client.password.equals(call.string("client_password"))) {
            return "";
        }
        data.profiles.link(call.string("device_hash"), client);
        return Profiles.toJson(client);
    }

    /** Clears one property (a fo_client key such as "phone") of the device's profile: 1, else 0. */
    private Integer deleteClientProperty(Call call) {
        Client client = data.profiles.ofDevice(call.string("device_hash"));
        return client != null && Profiles.clear(client, String.valueOf(call.string("property"))) ? OK : ERROR;
    }

    /** The profile whose card is attached to the order (by server order id), or "". */
    private String getFoClient(Call call) throws JSONException {
        Order order = data.orders.byId(call.number("order_id"));
        Client client = order == null ? null : data.profiles.byId(order.clientId);
        return client == null ? "" : Profiles.toJson(client);
    }

    /**
     * The guest's answer to "is this card yours?". save=false (declined) leaves the device's own
     * profile as it is; save=true links the device to the card's profile.
     */
    private Integer saveTempPerson(Call call) {
        Order order = data.orders.byId(call.number("order_id"));
        Client cardClient = order == null ? null : data.profiles.byId(order.clientId);
        if (cardClient == null) {
            return ERROR;
        }
        if (call.flag("save")) {
            data.profiles.link(call.string("device_hash"), cardClient);
        }
        log("Order " + order.foId + ": the guest " + (call.flag("save") ? "accepted" : "declined")
                + " card " + cardClient.discountCard);
        return OK;
    }

    /**
     * The guest confirmed the card's profile as their own: the device's profile (new_client_id,
     * else the one linked to the device) is merged into the card's profile, unless it holds a card
     * of its own, and the device is linked to the card's profile; the device is told that its
     * profile changed (message 9).
     */
    private Integer changeClientData(Call call) throws JSONException {
        Order order = data.orders.byId(call.number("order_id"));
        Client cardClient = order == null ? null : data.profiles.byId(order.clientId);
        if (cardClient == null) {
            return ERROR;
        }
        String deviceHash = call.string("device_hash");
        Client own = data.profiles.byId(call.number("new_client_id"));
        if (own == null) {
            own = data.profiles.ofDevice(deviceHash);
        }
        if (own != null && own.discountCard.isEmpty()) {
            data.profiles.absorb(cardClient, own);
        }
        data.profiles.link(deviceHash, cardClient);
        sockets.notify(deviceHash, new JSONObject().put("type", StaffConsole.MESSAGE_PROFILE));
        log("Order " + order.foId + ": the guest confirmed card " + cardClient.discountCard);
        return OK;
    }

    private static void log(String line) {
        System.out.println("[guest] " + line);
    }
}
