/*
 * Review of a product, restaurant, order or brand, chosen by type, holding a list of named rates
 * that can be iterated over. putRate updates the rate whose criteria name matches, ignoring case,
 * or appends a new one. setCriteriaTexts maps criteria names to string resource ids for the
 * current type. It labels only rates already present, so it must run after putRate and after type
 * is set.
 */
package ru.britezo.traktir.guest.database.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import ru.britezo.traktir.guest.R;

public class Review extends DBEntity implements Iterable<Review.Rate>, Serializable {
    public static final int TYPE_PRODUCT = 0;
    public static final int TYPE_RESTAURANT = 1;
    public static final int TYPE_ORDER = 2;
    public static final int TYPE_BRAND = 3;

    public long date;
    public long restId;

    public long itemId;
    public String comment = "";
    public boolean isPosted;
    public int type;
    /**
     * Private, so rates are added only through putRate and read only through iterator().
     */
    private ArrayList<Rate> rates = new ArrayList<Rate>();

    @Override
    public Iterator<Review.Rate> iterator() {
        return rates.iterator();
    }

    /**
     * putRate("Criteria1", 4) then putRate("criteria1", 5) leaves one rate valued 5 that keeps the
     * name "Criteria1".
     */
    public void putRate(String criteriaName, int rate) {
        for (Rate existingRate : rates) {
            if (existingRate.criteriaName.equalsIgnoreCase(criteriaName)) {
                existingRate.rate = rate;
                return;
            }
        }
        Rate newRate = new Rate();
        newRate.criteriaName = criteriaName;
        newRate.rate = rate;
        addRate(newRate);
    }

    private void addRate(Rate rate) {
        rates.add(rate);
    }

    /**
     * Any other type leaves every criteriaText unchanged, at 0 unless set earlier.
     */
    public void setCriteriaTexts() {
        // Only names listed for the type are labelled, matched ignoring case: a restaurant maps
        // criteria1 to criteria3, while a product maps only criteria1 and criteria2.
        switch (type) {
            case TYPE_PRODUCT:
                setCriteriaTextsProduct();
                break;
            case TYPE_RESTAURANT:
                setCriteriaTextsRestaurant();
                break;
            case TYPE_ORDER:
                setCriteriaTextsOrder();
                break;
            case TYPE_BRAND:
                setCriteriaTextsBrand();
                break;
        }
    }

    private void setCriteriaTextsProduct() {
        for (Rate rate : rates) {
            if (rate.criteriaName.equalsIgnoreCase("criteria1")) {
                rate.criteriaText = R.string.criteria_tasty;
            } else if (rate.criteriaName.equalsIgnoreCase("criteria2")) {
                rate.criteriaText = R.string.criteria_cooking;
            }
        }
    }

    private void setCriteriaTextsRestaurant() {
        for (Rate rate : rates) {
            if (rate.criteriaName.equalsIgnoreCase("criteria1")) {
                rate.criteriaText = R.string.criteria_service;
            } else if (rate.criteriaName.equalsIgnoreCase("criteria2")) {
                rate.criteriaText = R.string.criteria_interior;
            } else if (rate.criteriaName.equalsIgnoreCase("criteria3")) {
                rate.criteriaText = R.string.criteria_cuisines;
            }
        }
    }

    private void setCriteriaTextsOrder() {
        for (Rate rate : rates) {
            if (rate.criteriaName.equalsIgnoreCase("criteria1")) {
                rate.criteriaText = R.string.criteria_service;
            } else if (rate.criteriaName.equalsIgnoreCase("criteria2")) {
                rate.criteriaText = R.string.criteria_speed;
            }
        }
    }

    private void setCriteriaTextsBrand() {
        for (Rate rate : rates) {
            if (rate.criteriaName.equalsIgnoreCase("criteria1")) {
                rate.criteriaText = R.string.criteria_service;
            } else if (rate.criteriaName.equalsIgnoreCase("criteria2")) {
                rate.criteriaText = R.string.criteria_cuisines;
            }
        }
    }

    /**
     * Non-static inner class, so each Rate keeps a reference to its Review, and serializing a Rate
     * also serializes that Review.
     */
    public class Rate implements Serializable {
        public String criteriaName = "";
        /**
         * A string resource id, left at 0 until setCriteriaTexts matches this rate's name.
         */
        public int criteriaText;
        public int rate;
    }
}
