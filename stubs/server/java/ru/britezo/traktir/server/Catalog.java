/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The brand's published data from the seed: accounts, restaurants, menu, specificities, waiter
 * requests, product tags and news. Objects are kept in the brand JSON's own keys and handed out
 * as copies, with image paths such as "/images/x.png" turned into URLs on this server.
 */
final class Catalog {
    /** Newest news items sent with the brand; get_news pages the older ones. */
    static final int NEWS_IN_BRAND = 10;

    private final JSONArray accounts;
    private final JSONArray restaurants;
    private final JSONArray menu;
    private final JSONArray specificities;
    private final JSONArray requests;
    private final JSONArray tags;
    private final List<JSONObject> news = new ArrayList<>();

    Catalog(JSONObject seed) throws JSONException {
        accounts = seed.getJSONObject("brand").getJSONArray("accounts");
        restaurants = seed.getJSONArray("restaurants");
        menu = seed.getJSONArray("menu");
        specificities = seed.getJSONArray("specificities");
        requests = seed.getJSONArray("requests");
        tags = seed.getJSONArray("tags");
        JSONArray seedNews = seed.getJSONArray("news");
        for (int i = 0; i < seedNews.length(); i++) {
            news.add(seedNews.getJSONObject(i));
        }
        news.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("date")).reversed());
    }

    boolean allows(String login, String password) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("login").equals(login) && account.optString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    JSONObject restaurant(long key) {
        return find(restaurants, key, "restaurant_key");
    }

    String waiterOf(long restaurantKey) {
        JSONObject restaurant = restaurant(restaurantKey);
        return restaurant == null ? "" : restaurant.optString("waiter");
    }

    /** A product of that restaurant by its fo_code, or null. */
    JSONObject product(long restaurantKey, long foCode) {
        for (int i = 0; i < menu.length(); i++) {
            JSONObject product = menu.optJSONObject(i);
            if (product.optLong("restaurant_key") == restaurantKey && product.optLong("fo_code") == foCode) {
                return product;
            }
        }
        return null;
    }

    /** A waiter request of that restaurant by its fo_code, or null. */
    JSONObject request(long restaurantKey, int code) {
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request.optLong("restaurant_key") == restaurantKey && request.optInt("fo_code") == code) {
                return request;
            }
        }
        return null;
    }

    JSONArray restaurantsJson(String baseUrl) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < restaurants.length(); i++) {
            JSONObject restaurant = withUrls(restaurants.getJSONObject(i), baseUrl);
            restaurant.remove("waiter");
            result.put(restaurant);
        }
        return result;
    }

    /** The whole brand's menu: the app keeps products per restaurant, whichever one is chosen. */
    JSONArray menuJson(String baseUrl) throws JSONException {
        return ofRestaurant(menu, 0, baseUrl);
    }

    /** Key 0 (no restaurant chosen yet) gives every restaurant's entries. */
    JSONArray specificitiesJson(long restaurantKey) throws JSONException {
        return ofRestaurant(specificities, restaurantKey, null);
    }

    JSONArray requestsJson(long restaurantKey) throws JSONException {
        return ofRestaurant(requests, restaurantKey, null);
    }

    JSONArray tagsJson() throws JSONException {
        return new JSONArray(tags.toString());
    }

    /**
     * Up to count news items, newest first. A positive before (seconds) keeps only items strictly
     * older than it: the app passes the date of the last item it already shows.
     */
    JSONArray newsPage(long before, int count, String baseUrl) throws JSONException {
        JSONArray page = new JSONArray();
        for (JSONObject item : news) {
            if (page.length() >= count) {
                break;
            }
            if (before <= 0 || item.getLong("date") < before) {
                page.put(withUrls(item, baseUrl));
            }
        }
        return page;
    }

    private JSONArray ofRestaurant(JSONArray all, long restaurantKey, String baseUrl) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (restaurantKey == 0 || entry.getLong("restaurant_key") == restaurantKey) {
                result.put(baseUrl == null ? new JSONObject(entry.toString()) : withUrls(entry, baseUrl));
            }
        }
        return result;
    }

    private static JSONObject find(JSONArray all, long id, String key) {
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.optJSONObject(i);
            if (entry.optLong(key) == id) {
                return entry;
            }
        }
        return null;
    }

    /** A copy whose image paths point at this server. */
    private static JSONObject withUrls(JSONObject entry, String baseUrl) throws JSONException {
        JSONObject copy = new JSONObject(entry.toString());
        for (String key : new String[]{"image_url", "preview_url"}) {
            String value = copy.optString(key);
            if (value.startsWith("/")) {
                copy.put(key, baseUrl + value);
            }
        }
        return copy;
    }
}
