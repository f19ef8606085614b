/*
 * Turns JSON place-search responses into lists for the guest view: place names from "predictions"
 * via parseGeoCode, full descriptions via getDescriptions, and android Address objects from
 * "results" via parseLatLng. Each public entry point pulls one top-level array, walks its items
 * and drops those that come out empty, null or fail to parse. Filtering depends on two static
 * arrays shared by all callers: setExeptions must run before parseGeoCode to exclude places by
 * type, and getDescriptions stores its rules argument before it filters.
 */
package ru.britezo.traktir.guest.view.widgets;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoParser {

    /**
     * Place types that cause parseGeoCode to skip a place; while null, no place is skipped.
     */
    private static String[] mExeptions;
    /**
     * Types a place must all carry to be kept by getDescriptions; it is overwritten on each
     * getDescriptions call and stays set afterwards.
     */
    private static String[] mRules;

    public static void setExeptions(String[] exeptions) {
        mExeptions = exeptions;
    }

    public static List<String> parseGeoCode(JSONObject jObject) {
        JSONArray jPlaces = new JSONArray();
        try {
            // If "predictions" is missing, the empty array made above is kept, so the result is an
            // empty list rather than an exception.
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getPlaces(jPlaces);
    }

    private static List<String> getPlaces(JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        List<String> placesList = new ArrayList<>();
        for (int i = 0; i < placesCount; i++) {
            try {
                String place = getPlace((JSONObject) jPlaces.get(i));
                // Excluded or malformed places come back as "" and are left out here.
                if (place.length() > 0) {
                    placesList.add(place);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;
    }

    private static String getPlace(JSONObject jPlace) {

        String value = "";
        try {

            // An excluded place yields "" at once, before its terms are read.
            if (isError(jPlace)) {
                return value;
            }

            int offset = 0;
            int index = 0;

            // take the term with the largest offset
            JSONArray terms = jPlace.getJSONArray("terms");
            for (int i = 0; i < terms.length(); i++) {
                int curOffset = terms.getJSONObject(i).getInt("offset");

                // The strict comparison keeps the earlier term on a tie, and if every offset is 0,
                // index stays 0 and the first term wins. With offsets 0, 10, 18, for example,
                // index ends at 2.
                if (curOffset> offset) {
                    offset = curOffset;
                    index = i;
                }
            }
            value = terms.getJSONObject(index).getString("value");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;

    }

    private static boolean isError(JSONObject jPlace) {

        // With no exceptions set the place always passes, and a missing "types" array also counts
        // as not excluded.
        if (mExeptions != null) {
            try {
                JSONArray types = jPlace.getJSONArray("types");
                for (int i = 0; i < types.length(); i++) {
                    for (String type : mExeptions) {
                        // A place is excluded when any one of its types equals any one of the
                        // exceptions.
                        if (types.getString(i).equals(type)) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static ArrayList<String> getDescriptions(JSONObject jObject, String[] rules) {
        // The rules are stored before parsing because isRull reads them from the static field, not
        // from a parameter.
        mRules = rules;

        JSONArray jPlaces = new JSONArray();
        try {
            jPlaces = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getDescriptions(jPlaces);
    }

    private static ArrayList<String> getDescriptions(JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        ArrayList<String> descriptionList = new ArrayList<>();
        for (int i = 0; i < placesCount; i++) {
            try {
                String description = getDescription((JSONObject) jPlaces.get(i));

                if (description.length() > 0) {
                    descriptionList.add(description);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return descriptionList;
    }

    private static String getDescription(JSONObject jPlace) {

        String value = "";
        try {

            // A place that fails the rules returns "" and getDescriptions drops it.
            if (!isRull(jPlace)) {
                return value;
            }

            value = jPlace.getString("description");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;

    }

    // true only if the place has every type listed in the rules
    private static boolean isRull(JSONObject jPlace) {
        // While no rules have been set, every place is rejected, so getDescriptions returns an
        // empty list; an empty rules array instead accepts every place.
        if (mRules != null) {
            try {
                JSONArray types = jPlace.getJSONArray("types");

                for (String type : mRules) {
                    boolean ok = false;
                    for (int i = 0; i < types.length(); i++) {
                        if (types.getString(i).equals(type))
                            ok = true;
                    }

                    if (!ok)
                        return false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public static List<Address> parseLatLng(JSONObject jObject) {
        JSONArray jPlaces = new JSONArray();
        try {
            // A response without "results" gives an empty list.
            jPlaces = jObject.getJSONArray("results");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getLatLngPlaces(jPlaces);
    }

    private static List<Address> getLatLngPlaces(JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        List<Address> placesList = new ArrayList<>();
        for (int i = 0; i < placesCount; i++) {
            try {
                // A result whose "address_components" or component fields are missing throws here
                // and is skipped, so the list only holds results that parsed fully.
                Address place = getLatLngPlace((JSONObject) jPlaces.get(i));
                if (place != null) {
                    placesList.add(place);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;
    }

    private static Address getLatLngPlace(JSONObject jPlace) throws JSONException {
        JSONArray jComponents = jPlace.getJSONArray("address_components");

        // The Address takes the device's default locale, and only fields whose types match a
        // constant below get filled.
        Address address = new Address(Locale.getDefault());

        for (int i = 0; i < jComponents.length(); i++) {
            JSONObject item = jComponents.getJSONObject(i);

            JSONArray types = item.getJSONArray("types");
            for (int j = 0; j < types.length(); j++) {
                // A component with several types is offered once per type. For example,
                // ["locality", "political"] sets only the locality, and a later component of the
                // same type overwrites an earlier one.
                insertValueToAddress(address, types.getString(j), item.getString("long_name"));
            }
        }

        return address;

    }

    /**
     * Google-style component type names, kept as constants so they can serve as switch case
     * labels.
     */
    private static final String STREET_NUMBER = "street_number";
    private static final String ROUTE = "route";
    private static final String SUBLOCALITY = "sublocality";
    private static final String LOCALITY = "locality";
    private static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
    private static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";
    private static final String COUNTRY = "country";
    private static final String POSTAL_CODE = "postal_code";

    /**
     * Each recognised type maps to one Address setter, and any other type falls through the switch
     * and changes nothing.
     */
    private static void insertValueToAddress(Address address, String type, String longName) {
        switch (type) {
            case COUNTRY :
                address.setCountryName(longName);
                break;
            case ADMINISTRATIVE_AREA_LEVEL_1:
                address.setAdminArea(longName);
                break;
            case ADMINISTRATIVE_AREA_LEVEL_2 :
                address.setSubAdminArea(longName);
                break;
            case LOCALITY :
                address.setLocality(longName);
                break;
            case SUBLOCALITY :
                address.setSubLocality(longName);
                break;
            case ROUTE :
                address.setThoroughfare(longName);
                break;
            case STREET_NUMBER :
                address.setPremises(longName);
                break;
            case POSTAL_CODE :
                address.setPostalCode(longName);
                break;

        }
    }
}
