/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All of the server's state, held in memory and seeded from the seed file. The SOAP side and the
 * console both change it while holding this object's lock.
 */
final class ServerData {
    final Catalog catalog;
    final Orders orders;
    final Profiles profiles;
    final Devices devices;

    private ServerData(JSONObject seed) throws JSONException {
        catalog = new Catalog(seed);
        orders = new Orders();
        profiles = new Profiles(seed.getJSONArray("clients"));
        devices = new Devices();
    }

    static ServerData load(Path seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        try {
            return new ServerData(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
