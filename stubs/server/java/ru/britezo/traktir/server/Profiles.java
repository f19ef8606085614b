/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guests' profiles ("clients"): the loyalty-card holders from the seed and the profiles that
 * devices save. A device is linked to at most one profile. Profiles are written out as the app's
 * parseClient reads them: {"fo_client": {...}}.
 */
final class Profiles {

    static final class Client {
        long id;
        long trClientId;
        String name = "";
        String email = "";
        String password = "";
        String comment = "";
        String discountCard = "";
        String discount = "";
        String bonuses = "";
        int bonusSum;
        String accountSum = "";
        List<String> phones = new ArrayList<>();
        List<String> addresses = new ArrayList<>();
        final Set<String> devices = new LinkedHashSet<>();
    }

    private final Map<Long, Client> byId = new LinkedHashMap<>();
    private long nextId = 1;

    Profiles(JSONArray seedClients) throws JSONException {
        for (int i = 0; i < seedClients.length(); i++) {
            JSONObject json = seedClients.getJSONObject(i);
            Client client = new Client();
            client.id = json.getLong("id");
            client.trClientId = json.optLong("tr_client_id");
            client.discountCard = json.optString("discount_card");
            client.discount = json.optString("discount");
            client.bonuses = json.optString("bonuses");
            client.bonusSum = json.optInt("bonus_sum");
            client.accountSum = json.optString("account_sum");
            applyGuestFields(client, json);
            byId.put(client.id, client);
            nextId = Math.max(nextId, client.id + 1);
        }
    }

    Client create() {
        Client client = new Client();
        client.id = nextId++;
        byId.put(client.id, client);
        return client;
    }

    Client byId(long id) {
        return byId.get(id);
    }

    Client ofDevice(String device) {
        for (Client client : byId.values()) {
            if (client.devices.contains(device)) {
                return client;
            }
        }
        return null;
    }

    Client byCard(String card) {
        for (Client client : byId.values()) {
            if (!client.discountCard.isEmpty() && client.discountCard.equals(card)) {
                return client;
            }
        }
        return null;
    }

    Client byEmail(String email) {
        for (Client client : byId.values()) {
            if (!client.email.isEmpty() && client.email.equalsIgnoreCase(email.trim())) {
                return client;
            }
        }
        return null;
    }

    List<Client> all() {
        return new ArrayList<>(byId.values());
    }

    /** Links the device to this profile only, dropping its link to any other. */
    void link(String device, Client client) {
        for (Client other : byId.values()) {
            other.devices.remove(device);
        }
        client.devices.add(device);
    }

    /** Moves everything of the other profile (devices, new phones and addresses) into this one. */
    void absorb(Client client, Client other) {
        if (other == null || other == client) {
            return;
        }
        for (String phone : other.phones) {
            if (!client.phones.contains(phone)) {
                client.phones.add(phone);
            }
        }
        for (String address : other.addresses) {
            if (!client.addresses.contains(address)) {
                client.addresses.add(address);
            }
        }
        client.devices.addAll(other.devices);
        byId.remove(other.id);
    }

    /** Takes the fields a guest edits, as clientToJson sends them (absent keys are kept). */
    static void applyGuestFields(Client client, JSONObject json) {
        client.name = json.optString("name", client.name);
        client.email = json.optString("email", client.email);
        client.password = json.optString("password", client.password);
        client.comment = json.optString("comment", client.comment);
        if (json.optJSONArray("phone") != null) {
            client.phones = strings(json.optJSONArray("phone"));
        }
        if (json.optJSONArray("address") != null) {
            client.addresses = strings(json.optJSONArray("address"));
        }
    }

    /**
     * Clears one property by its JSON key. Returns false for a key that is not a guest's own
     * property.
     */
    static boolean clear(Client client, String property) {
        switch (property) {
            case "name": client.name = ""; return true;
            case "email": client.email = ""; return true;
            case "password": client.password = ""; return true;
            case "comment": client.comment = ""; return true;
            case "phone": client.phones = new ArrayList<>(); return true;
            case "address": client.addresses = new ArrayList<>(); return true;
            default: return false;
        }
    }

    /**
     * Sets one property from the staff console. Lists take ';'-separated values. Returns false for
     * an unknown key or a bonus sum that is not a number.
     */
    static boolean set(Client client, String property, String value) {
        switch (property) {
            case "name": client.name = value; return true;
            case "email": client.email = value; return true;
            case "comment": client.comment = value; return true;
            case "phone": client.phones = split(value); return true;
            case "address": client.addresses = split(value); return true;
            case "discount_card": client.discountCard = value; return true;
            case "discount": client.discount = value; return true;
            case "bonuses": client.bonuses = value; return true;
            case "account_sum": client.accountSum = value; return true;
            case "bonus_sum":
                try {
                    client.bonusSum = Integer.parseInt(value.trim());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            default: return false;
        }
    }

    static String toJson(Client client) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", client.id);
        json.put("tr_client_id", client.trClientId);
        json.put("name", client.name);
        json.put("email", client.email);
        json.put("password", client.password);
        json.put("phone", new JSONArray(client.phones));
        json.put("address", new JSONArray(client.addresses));
        json.put("discount_card", client.discountCard);
        json.put("discount", client.discount);
        json.put("bonuses", client.bonuses);
        json.put("bonus_sum", client.bonusSum);
        json.put("account_sum", client.accountSum);
        json.put("comment", client.comment);
        return new JSONObject().put("fo_client", json).toString();
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i).trim();
            if (!value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        for (String part : value.split(";")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }
}
