/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reachable here serves. Written from the app's
 * callers (network/soap/WebServiceCommunication.java), not from the original library.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation call: the body element (namespace and name) with its properties in the order they
 * were added.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * The value is sent typed by its class: String, Integer, Long or Boolean; null is sent as nil.
     */
    public void addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
    }
}
