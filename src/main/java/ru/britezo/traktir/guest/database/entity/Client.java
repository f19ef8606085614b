/*
 * Holds a guest's name, contact fields, card and bonus values, and phone and address lists. The
 * lists are filled from semicolon-joined strings or JSON arrays and read back through Utils. The
 * copy constructor and merge both run setData, which copies the scalar fields and sets
 * syncRequired to true. merge also takes serverId and unions the lists, keeping local entries
 * first. equals(Client, boolean) matches by name and then either fully or by the other client's
 * first phone and address, while shrinkPhones removes phones whose digits repeat.
 */
package ru.britezo.traktir.guest.database.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.britezo.traktir.guest.helpers.Utils;

public class Client extends DBEntity implements Serializable {
    public ArrayList<String> address = new ArrayList<String>();
    public String name = "";
    public String password = "";
    public ArrayList<String> phones = new ArrayList<String>();
    public String comment = "";
    public String email = "";
    public String cardNumber = "";
    public String bonus = "";
    public int message = 0;
    public int bonusSum = 0;
    public String discount = "";
    public String cash;
    public long serverId = 0;
    public String photoPath = "";
    /**
     * Every setData call sets this to true, so it is true after both the copy constructor and
     * merge; nothing in this class sets it back to false.
     */
    public boolean syncRequired;
    public long traktirId = 0;

    public Client() {

    }

    public Client(Client client) {
        setData(client);
        // New lists, so later edits to the copy's phones or addresses leave the source lists as
        // they were; serverId is not copied here and stays 0.
        phones = new ArrayList<String>(client.phones);
        address = new ArrayList<String>(client.address);
    }

    private void setData(Client client) {
        name = client.name;
        email = client.email;
        cardNumber = client.cardNumber;
        bonus = client.bonus;
        bonusSum = client.bonusSum;
        discount = client.discount;
        cash = client.cash;
        // A null photoPath from the source becomes "", keeping this field non-null after a copy or
        // merge.
        photoPath = client.photoPath == null ? "" : client.photoPath;
        message = client.message;
        traktirId = client.traktirId;
        syncRequired = true;
    }

    public void setAddress(String address) {
        // String.split drops trailing empty parts, so "a;b;" gives [a, b], while an empty string
        // gives a list with one empty entry.
        this.address = new ArrayList<String>(Arrays.asList(address.split(";")));
    }

    public void setPhones(String phones) {
        this.phones = new ArrayList<String>(Arrays.asList(phones.split(";")));
    }

    public String getAddressString() {
        return Utils.convertArrayToString(address);
    }

    public String getPhonesString() {
        return Utils.convertArrayToString(phones);
    }

    public void setPhones(JSONArray phones) throws JSONException {
        this.phones = Utils.getArrayFromJson(phones);
    }

    public void setAddress(JSONArray addresses) throws JSONException {
        address = Utils.getArrayFromJson(addresses);
    }

    public void merge(Client clientFromServer) {
        setData(clientFromServer);
        serverId = clientFromServer.serverId;
        // Local entries stay first and in their order, and server entries not already present are
        // appended after them.
        address = new ArrayList<String>(addNewFieldToList(address, clientFromServer.address));
        phones = new ArrayList<String>(addNewPhonesToList(phones, clientFromServer.phones));
    }

    /**
     * Addresses match when they are equal after trimming and ignoring case: local ["Main St 1"]
     * with server [" main st 1", "Park 2"] gives ["Main St 1", "Park 2"].
     */
    private ArrayList<String> addNewFieldToList(ArrayList<String> localField,
            ArrayList<String> serverField) {
        ArrayList<String> list = new ArrayList<String>(localField);
        for (String string : serverField) {
            boolean alreadyExist = false;
            for (String str : localField) {
                if (str.trim().equalsIgnoreCase(string.trim())) {
                    alreadyExist = true;
                    break;
                }
            }
            // Server entries are checked only against the local list, so two equal server entries
            // are both added; empty ones are skipped.
            if (!alreadyExist && !TextUtils.isEmpty(string)) {
                list.add(string);
            }
        }
        return list;
    }

    /**
     * Phones match by their digits alone: local ["+7 (900) 123"] and server ["7900123"] both
     * reduce to "7900123", so nothing is added.
     */
    private ArrayList<String> addNewPhonesToList(ArrayList<String> localField,
            ArrayList<String> serverField) {
        ArrayList<String> list = new ArrayList<String>(localField);
        for (String string : serverField) {
            boolean alreadyExist = false;
            for (String str : localField) {
                if (isDigitalEquals(str, string)) {
                    alreadyExist = true;
                    break;
                }
            }
            if (!alreadyExist && !TextUtils.isEmpty(string)) {
                list.add(string);
            }
        }
        return list;
    }

    private boolean isDigitalEquals(String str1, String str2) {

        // Strings with no digits both reduce to "" and so count as equal, for example "n/a" and
        // "none".
        return str1.trim().replaceAll("[^0-9]", "").equals(str2.trim().replaceAll("[^0-9]", ""));
    }

    /**
     * Overloads rather than overrides Object.equals; the name must match exactly and
     * case-sensitively before any other field is looked at.
     */
    public boolean equals(Client otherClient, boolean fullEqual) {
        boolean isEquals = true;
        // The && binds tighter than ?:, so each such line works out to isEquals && condition.
        isEquals = isEquals && (name.equals(otherClient.name)) ? true : false;
        if (isEquals) {
            if (fullEqual) {
                isEquals = isEquals && (email.equals(otherClient.email)) ? true : false;
                isEquals = isEquals && (Utils.isArrayEqual(otherClient.phones, phones)) ? true : false;
                isEquals = isEquals && Utils.isArrayEqual(otherClient.address, address) ? true : false;
            } else {
                // Partial match only checks that the other client's first phone and first address
                // appear here; get(0) throws IndexOutOfBoundsException if either of its lists is
                // empty.
                isEquals = isEquals && (Utils.isArrayContains(phones, otherClient.phones.get(0))) ? true : false;
                isEquals = isEquals && (Utils.isArrayContains(address, otherClient.address.get(0))) ? true : false;
            }
        }
        return isEquals;
    }

    @Override
    public String toString() {
        // Each part present is followed by " ,": name "Ann", phones [123] and no address or email
        // give "Ann ,[123] ,".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(name + " ,");
        if (address.size() > 0) {
            stringBuilder.append(address.toString() + " ,");
        }
        if (phones.size() > 0) {
            stringBuilder.append(phones.toString() + " ,");
        }
        if (!TextUtils.isEmpty(email)) {
            stringBuilder.append(email + " ,");
        }

        return stringBuilder.toString();
    }

    /**
     * A phone is dropped when any later entry has the same digits, so the last of each group
     * survives: ["+7 900", "7900", "123"] becomes ["7900", "123"].
     */
    public void shrinkPhones() {
        if (phones == null || phones.size() == 0) {
            return;
        }
        List<String> uniquePhones = new ArrayList<>();
        for (int i = 0; i < phones.size(); i++) {
            boolean isUnique = true;
            String checkedPhone = phones.get(i);
            for (int j = i + 1; j < phones.size(); j++) {
                if (isDigitalEquals(phones.get(i), phones.get(j))) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                uniquePhones.add(checkedPhone);
            }
        }
        phones = new ArrayList<>(uniquePhones);
    }
}
