/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What each guest device (named by its ANDROID_ID, the app's device_hash) has told the server:
 * its registration, its reviews and its favourites. Reviews and favourites are kept in the keys
 * the brand's "reviews" / "favorites" entries use.
 */
final class Devices {

    static final class Device {
        final String hash;
        String pushToken = "";
        String osType = "";
        String name = "";
        String osVersion = "";
        /** One review per reviewed object: "<object_type>/<restaurant_key>/<object_id>". */
        final Map<String, JSONObject> reviews = new LinkedHashMap<>();
        final Map<String, JSONObject> favorites = new LinkedHashMap<>();

        Device(String hash) {
            this.hash = hash;
        }
    }

    private final Map<String, Device> byHash = new HashMap<>();

    /** The device's record, made on first mention. */
    Device get(String hash) {
        return byHash.computeIfAbsent(hash == null ? "" : hash, Device::new);
    }

    Iterable<Device> all() {
        return byHash.values();
    }

    /** Stores the reviews of {"reviews":[...]} as reviewToJSON sends them; returns how many. */
    int addReviews(Device device, JSONObject sent) throws JSONException {
        JSONArray reviews = sent.getJSONArray("reviews");
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject review = reviews.getJSONObject(i);
            JSONObject stored = new JSONObject();
            for (String key : new String[]{"object_id", "restaurant_key", "object_type",
                    "criteria_1", "criteria_2", "criteria_3", "date"}) {
                stored.put(key, review.getLong(key));
            }
            stored.put("comments", review.optString("comments"));
            device.reviews.put(objectKey(review), stored);
        }
        return reviews.length();
    }

    /**
     * Applies {"favorites":[...]} as favoritesToJSON sends them: is_favorite 1 stores the entry,
     * 0 removes it. Returns how many entries were applied.
     */
    int applyFavorites(Device device, JSONObject sent) throws JSONException {
        JSONArray favorites = sent.getJSONArray("favorites");
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject favorite = favorites.getJSONObject(i);
            String key = objectKey(favorite);
            if (favorite.optInt("is_favorite", 1) > 0) {
                JSONObject stored = new JSONObject();
                for (String field : new String[]{"object_id", "restaurant_key", "object_type", "date"}) {
                    stored.put(field, favorite.getLong(field));
                }
                device.favorites.put(key, stored);
            } else {
                device.favorites.remove(key);
            }
        }
        return favorites.length();
    }

    static JSONArray values(Map<String, JSONObject> entries) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject entry : entries.values()) {
            array.put(new JSONObject(entry.toString()));
        }
        return array;
    }

    private static String objectKey(JSONObject entry) throws JSONException {
        return entry.getInt("object_type") + "/" + entry.getLong("restaurant_key") + "/" + entry.getLong("object_id");
    }
}
