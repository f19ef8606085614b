/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table and delivery orders with their items. Each order has a server id ("id") and a
 * cash-register number ("fo_id"); a guest's device names it by its sync id
 * "<fo_id>#<date % 3600>", the same way the app's Order.getSyncId forms it from the brand's data.
 */
final class Orders {
    static final int OPENED = 0;
    static final int CLOSED = 1;

    // item statuses, as the app's DBHelper numbers them
    static final int ITEM_DRAFT = 0;
    static final int ITEM_ACCEPTED = 20;
    static final int ITEM_KITCHEN = 30;
    static final int ITEM_READY = 40;
    static final int ITEM_SERVED = 50;
    static final int ITEM_CANCELLED = 60;
    static final int ITEM_NOT_AVAILABLE = 70;
    static final int ITEM_STOP_LIST = 72;
    static final int ITEM_HIDDEN = 80;

    static final class Item {
        String id;
        long foCode;
        String name = "";
        double count;
        double price;
        double total;
        int status;
        int orderIndex;
        /** Each entry: {"spec_count": int, "fo_code": string}. */
        JSONArray specificities = new JSONArray();
    }

    /** A waiter call, bill request or other request made from a guest's device. */
    static final class GuestRequest {
        final String what;
        boolean failed;

        GuestRequest(String what) {
            this.what = what;
        }
    }

    static final class Order {
        long id;
        long foId;
        long date;
        long restaurantKey;
        int status = OPENED;
        boolean delivery;
        String table = "";
        String waiter = "";
        String comment = "";
        /** The guest's device that owns the order; null until one connects or sends to it. */
        String device;
        /** The profile whose loyalty card is attached to the order, or 0. */
        long clientId;
        long deliveryTime;
        String deliveryName = "";
        String deliveryPhone = "";
        String deliveryAddress = "";
        final List<Item> items = new ArrayList<>();
        final List<GuestRequest> requests = new ArrayList<>();

        String syncId() {
            return foId + "#" + (date % 3600);
        }

        boolean isClosed() {
            return status == CLOSED;
        }

        Item item(String uniqId) {
            for (Item item : items) {
                if (item.id.equals(uniqId)) {
                    return item;
                }
            }
            return null;
        }
    }

    private final Map<Long, Order> byFoId = new LinkedHashMap<>();
    private long nextId = 5001;
    private long nextFoId = 101;

    Order open(long restaurantKey, boolean delivery, long date) {
        Order order = new Order();
        order.id = nextId++;
        order.foId = nextFoId++;
        order.restaurantKey = restaurantKey;
        order.delivery = delivery;
        order.date = date;
        byFoId.put(order.foId, order);
        return order;
    }

    Order byFoId(long foId) {
        return byFoId.get(foId);
    }

    Order byId(long id) {
        for (Order order : byFoId.values()) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    /** The order a sync id names in that restaurant, or null. */
    Order bySyncId(String syncId, long restaurantKey) {
        Order order = byFoId(foIdOf(syncId));
        if (order == null || order.restaurantKey != restaurantKey || !order.syncId().equals(syncId)) {
            return null;
        }
        return order;
    }

    /** The fo_id part of "<fo_id>#<n>", or -1 when it is not a number. */
    static long foIdOf(String syncId) {
        if (syncId == null) {
            return -1;
        }
        try {
            return Long.parseLong(syncId.split("#")[0].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    List<Order> all() {
        return new ArrayList<>(byFoId.values());
    }

    List<Order> ofDevice(String device, boolean delivery) {
        List<Order> result = new ArrayList<>();
        for (Order order : byFoId.values()) {
            if (device != null && device.equals(order.device) && order.delivery == delivery) {
                result.add(order);
            }
        }
        return result;
    }

    /** The order as the brand's "orders" / "delivery_orders" entries carry it. */
    static JSONObject toJson(Order order) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", order.id);
        json.put("fo_id", order.foId);
        json.put("date", order.date);
        json.put("restaurant_key", order.restaurantKey);
        json.put("status", order.status);
        if (!order.comment.isEmpty()) {
            json.put("comment", new JSONObject().put("comment", order.comment));
        }
        if (!order.delivery) {
            json.put("table_name", order.table);
            json.put("waiter", order.waiter);
        }
        JSONArray items = new JSONArray();
        for (Item item : order.items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("id", item.id);
            itemJson.put("fo_code", item.foCode);
            itemJson.put("count", item.count);
            itemJson.put("price", item.price);
            itemJson.put("total", item.total);
            itemJson.put("status", item.status);
            itemJson.put("order_index", item.orderIndex);
            itemJson.put("specificities", new JSONArray(item.specificities.toString()));
            items.put(itemJson);
        }
        json.put("items", items);
        return json;
    }

    static String statusName(int itemStatus) {
        switch (itemStatus) {
            case ITEM_DRAFT: return "draft";
            case ITEM_ACCEPTED: return "accepted";
            case ITEM_KITCHEN: return "kitchen";
            case ITEM_READY: return "ready";
            case ITEM_SERVED: return "served";
            case ITEM_CANCELLED: return "cancelled";
            case ITEM_NOT_AVAILABLE: return "not available";
            case ITEM_STOP_LIST: return "stop list";
            case ITEM_HIDDEN: return "hidden";
            default: return String.valueOf(itemStatus);
        }
    }
}
