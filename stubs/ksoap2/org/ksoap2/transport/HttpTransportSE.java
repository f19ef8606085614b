/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reachable here serves. Written from the app's
 * callers (network/soap/WebServiceCommunication.java), not from the original library.
 */
package org.ksoap2.transport;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 over an HTTP POST to one URL.
 */
public class HttpTransportSE {
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Posts the envelope's request and reads the response into it. A SOAP fault is thrown as
     * SoapFault; a failed connection or an HTTP error other than a fault's 500 as IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.write().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in;
            if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // SOAP 1.1 sends a fault with status 500
                in = connection.getErrorStream();
            } else if (status >= 200 && status < 300) {
                in = connection.getInputStream();
            } else {
                in = null;
            }
            if (in == null)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                envelope.parse(parser);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
