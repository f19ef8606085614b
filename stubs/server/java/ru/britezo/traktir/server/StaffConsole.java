/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.britezo.traktir.server.Orders.GuestRequest;
import ru.britezo.traktir.server.Orders.Item;
import ru.britezo.traktir.server.Orders.Order;
import ru.britezo.traktir.server.Profiles.Client;

/**
 * The restaurant staff's side, one typed command per line. Each command changes the data and
 * tells the device(s) concerned over the socket with the message type the app handles
 * (ServerCommunicationService): 1 reload, 5 card, 9 profile, 11 order refused, 21 waiter call
 * failed, 31 bill request failed.
 */
final class StaffConsole {
    static final String HELP = "Commands: open <restaurant> <table> [waiter] | orders"
            + " | kitchen|ready|served|unavailable <order> <item> | close <order> | refuse <order>"
            + " | card <order> <card number> | clients | devices | profile <client> <field> <value>"
            + " | nowaiter <order> | nobill <order> | reload [order] | quit"
            + "   (<order>: its number or sync id; <item>: its number in 'orders' or its id)";

    static final int MESSAGE_RELOAD = 1;
    static final int MESSAGE_CARD = 5;
    static final int MESSAGE_PROFILE = 9;
    static final int MESSAGE_ORDER_REFUSED = 11;
    static final int MESSAGE_WAITER_CALL_FAILED = 21;
    static final int MESSAGE_BILL_REQUEST_FAILED = 31;

    /** A command that cannot be carried out; its message is what the console prints. */
    private static final class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private final ServerData data;
    private final DeviceSockets sockets;

    StaffConsole(ServerData data, DeviceSockets sockets) {
        this.data = data;
        this.sockets = sockets;
    }

    String perform(String line) {
        String[] words = line.trim().split("\\s+");
        synchronized (data) {
            try {
                switch (words[0].toLowerCase()) {
                    case "": return "";
                    case "help": return HELP;
                    case "open": return open(words);
                    case "orders": return orders();
                    case "kitchen": return setItemStatus(words, Orders.ITEM_KITCHEN);
                    case "ready": return setItemStatus(words, Orders.ITEM_READY);
                    case "served": return setItemStatus(words, Orders.ITEM_SERVED);
                    case "unavailable": return setItemStatus(words, Orders.ITEM_NOT_AVAILABLE);
                    case "close": return close(words);
                    case "refuse": return refuse(words);
                    case "card": return attachCard(words);
                    case "clients": return clients();
                    case "devices": return devices();
                    case "profile": return changeProfile(words);
                    case "nowaiter": return failRequest(words, false);
                    case "nobill": return failRequest(words, true);
                    case "reload": return reload(words);
                    default: return "Unknown command '" + words[0] + "'. " + HELP;
                }
            } catch (Refused e) {
                return e.getMessage();
            } catch (JSONException e) {
                return "Failed: " + e.getMessage();
            }
        }
    }

    /** open <restaurant> <table> [waiter]: prints the sync id and the text of the table's QR code. */
    private String open(String[] words) throws Refused {
        need(words, 3, "open <restaurant> <table> [waiter]");
        long restaurantKey = number(words[1]);
        JSONObject restaurant = data.catalog.restaurant(restaurantKey);
        if (restaurant == null || restaurant.optInt("delivery_mode") == 4) {
            throw new Refused("No restaurant " + words[1] + " with tables");
        }
        Order order = data.orders.open(restaurantKey, false, ServerData.nowSeconds());
        order.table = words[2];
        order.waiter = words.length > 3 ? String.join(" ", Arrays.copyOfRange(words, 3, words.length))
                : data.catalog.waiterOf(restaurantKey);
        return "Order " + order.foId + " opened at " + restaurant.optString("name") + ", table " + order.table
                + " (waiter " + order.waiter + ")\n"
                + "sync id: " + order.syncId() + "\n"
                + "QR code: qrcode.example?r=" + restaurantKey + "&o=" + order.syncId();
    }

    private String orders() {
        StringBuilder out = new StringBuilder();
        for (Order order : data.orders.all()) {
            out.append(order.delivery ? "Delivery order " : "Order ").append(order.foId)
                    .append(" (id ").append(order.id).append(", sync id ").append(order.syncId()).append(") ")
                    .append("restaurant ").append(order.restaurantKey);
            if (order.delivery) {
                out.append(", for ").append(order.deliveryName).append(", ").append(order.deliveryAddress)
                        .append(", ").append(order.deliveryPhone);
            } else {
                out.append(", table ").append(order.table).append(", waiter ").append(order.waiter);
            }
            out.append(": ").append(order.isClosed() ? "closed" : "open")
                    .append(", device ").append(order.device == null ? "none" : order.device);
            if (order.clientId != 0) {
                out.append(", card of client ").append(order.clientId);
            }
            out.append('\n');
            for (int i = 0; i < order.items.size(); i++) {
                Item item = order.items.get(i);
                out.append("  ").append(i + 1).append(". ").append(item.name).append(" x ").append(item.count)
                        .append(" = ").append(item.total).append(" [").append(Orders.statusName(item.status))
                        .append("] ").append(item.id).append('\n');
            }
            for (GuestRequest request : order.requests) {
                out.append("  - ").append(request.what).append(request.failed ? " (failed)" : "").append('\n');
            }
        }
        return out.length() == 0 ? "No orders" : out.toString().trim();
    }

    /** kitchen|ready|served|unavailable <order> <item> */
    private String setItemStatus(String[] words, int status) throws Refused {
        need(words, 3, words[0] + " <order> <item>");
        Order order = order(words[1]);
        Item item = item(order, words[2]);
        item.status = status;
        return "Order " + order.foId + ": " + item.name + " is " + Orders.statusName(status)
                + notifyOrder(order, message(MESSAGE_RELOAD));
    }

    private String close(String[] words) throws Refused {
        need(words, 2, "close <order>");
        Order order = order(words[1]);
        order.status = Orders.CLOSED;
        return "Order " + order.foId + " closed" + notifyOrder(order, message(MESSAGE_RELOAD));
    }

    /**
     * refuse <order>: the items not yet started are cancelled; a delivery order is refused as a
     * whole and closed.
     */
    private String refuse(String[] words) throws Refused {
        need(words, 2, "refuse <order>");
        Order order = order(words[1]);
        int cancelled = 0;
        for (Item item : order.items) {
            if (item.status <= Orders.ITEM_ACCEPTED) {
                item.status = Orders.ITEM_CANCELLED;
                cancelled++;
            }
        }
        if (order.delivery) {
            order.status = Orders.CLOSED;
        }
        return "Order " + order.foId + " refused, " + cancelled + " item(s) cancelled"
                + notifyOrder(order, message(MESSAGE_ORDER_REFUSED));
    }

    /** card <order> <card number>: attaches a guest's loyalty card to the order. */
    private String attachCard(String[] words) throws Refused, JSONException {
        need(words, 3, "card <order> <card number>");
        Order order = order(words[1]);
        Client client = data.profiles.byCard(words[2]);
        if (client == null) {
            throw new Refused("No client with card " + words[2]);
        }
        order.clientId = client.id;
        return "Order " + order.foId + ": card " + client.discountCard + " of " + client.name + " attached"
                + notifyOrder(order, message(MESSAGE_CARD).put("messages", order.id));
    }

    private String clients() {
        StringBuilder out = new StringBuilder();
        for (Client client : data.profiles.all()) {
            out.append(client.id).append(' ').append(client.name.isEmpty() ? "(no name)" : client.name)
                    .append(client.discountCard.isEmpty() ? "" : ", card " + client.discountCard)
                    .append(", bonus sum ").append(client.bonusSum)
                    .append(", devices ").append(client.devices).append('\n');
        }
        return out.toString().trim();
    }

    /** devices: the guest devices the server knows, with the push token each registered. */
    private String devices() {
        StringBuilder out = new StringBuilder();
        for (Devices.Device device : data.devices.all()) {
            out.append(device.hash).append(' ').append(device.name).append(", push token ")
                    .append(device.pushToken.isEmpty() ? "none" : device.pushToken).append('\n');
        }
        return out.length() == 0 ? "No devices" : out.toString().trim();
    }

    /** profile <client id or card number> <field> <value>: a fo_client key; lists take ';'. */
    private String changeProfile(String[] words) throws Refused {
        need(words, 4, "profile <client> <field> <value>");
        Client client = data.profiles.byCard(words[1]);
        if (client == null) {
            client = data.profiles.byId(number(words[1]));
        }
        if (client == null) {
            throw new Refused("No client " + words[1]);
        }
        String value = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
        if (!Profiles.set(client, words[2], value)) {
            throw new Refused("Cannot set '" + words[2] + "' to '" + value + "'");
        }
        int sent = 0;
        for (String device : client.devices) {
            sent += sockets.notify(device, message(MESSAGE_PROFILE));
        }
        return "Client " + client.id + ": " + words[2] + " = " + value + sentTo(sent);
    }

    /** nowaiter|nobill <order>: the latest waiter call (or request) / bill request failed. */
    private String failRequest(String[] words, boolean bill) throws Refused {
        need(words, 2, words[0] + " <order>");
        Order order = order(words[1]);
        GuestRequest failed = null;
        for (GuestRequest request : order.requests) {
            if (!request.failed && request.what.startsWith("bill") == bill) {
                failed = request;
            }
        }
        if (failed != null) {
            failed.failed = true;
        }
        String what = bill ? "Bill request" : "Waiter call";
        int type = bill ? MESSAGE_BILL_REQUEST_FAILED : MESSAGE_WAITER_CALL_FAILED;
        return "Order " + order.foId + ": " + what + (failed == null ? " (none on record)" : " '" + failed.what + "'")
                + " failed" + notifyOrder(order, message(type));
    }

    /** reload [order]: asks the order's device, or every connected device, to load the brand again. */
    private String reload(String[] words) throws Refused {
        if (words.length > 1) {
            return "Reload" + notifyOrder(order(words[1]), message(MESSAGE_RELOAD));
        }
        int sent = 0;
        for (String device : sockets.connectedDevices()) {
            sent += sockets.notify(device, message(MESSAGE_RELOAD));
        }
        return "Reload" + sentTo(sent);
    }

    private String notifyOrder(Order order, JSONObject message) {
        if (order.device == null) {
            return "; no guest device on this order";
        }
        return sentTo(sockets.notify(order.device, message));
    }

    private static String sentTo(int connections) {
        return "; sent to " + connections + " device connection(s)";
    }

    private static JSONObject message(int type) {
        try {
            return new JSONObject().put("type", type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Order order(String word) throws Refused {
        Order order = data.orders.byFoId(Orders.foIdOf(word));
        if (order == null) {
            throw new Refused("No order " + word);
        }
        return order;
    }

    private static Item item(Order order, String word) throws Refused {
        Item item = order.item(word);
        if (item == null && word.matches("\\d+")) {
            int index = Integer.parseInt(word);
            item = index >= 1 && index <= order.items.size() ? order.items.get(index - 1) : null;
        }
        if (item == null) {
            throw new Refused("Order " + order.foId + " has no item " + word);
        }
        return item;
    }

    private static long number(String word) throws Refused {
        try {
            return Long.parseLong(word);
        } catch (NumberFormatException e) {
            throw new Refused("Not a number: " + word);
        }
    }

    private static void need(String[] words, int count, String usage) throws Refused {
        if (words.length < count) {
            throw new Refused("Usage: " + usage);
        }
    }
}
