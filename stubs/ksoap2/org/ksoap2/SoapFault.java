/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reachable here serves. Written from the app's
 * callers (network/soap/WebServiceCommunication.java), not from the original library.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault element of a response, thrown by the transport's call.
 */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
