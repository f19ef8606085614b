/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reachable here serves. Written from the app's
 * callers (network/soap/WebServiceCommunication.java), not from the original library.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 envelope: writes the request document around the body that a subclass writes, and
 * reads a response document, throwing its Fault or handing its body to the subclass.
 */
public abstract class SoapEnvelope {
    /** SOAP 1.1, the only version there is here */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** the request body, written by writeBody */
    public Object bodyOut;

    /**
     * The whole request document. Values are typed with the prefixes xsi and xsd declared here.
     */
    public String write() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"").append(XSI)
                .append("\" xmlns:xsd=\"").append(XSD).append("\">");
        xml.append("<soap:Body>");
        writeBody(xml);
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    /**
     * Reads a response document from a namespace-aware parser that has not started yet. A Fault in
     * the body is thrown; anything else is passed to parseBody on the body's first element.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            throw parseFault(parser);
        }
        parseBody(parser);
    }

    protected abstract void writeBody(StringBuilder xml);

    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    /**
     * SOAP 1.1 puts faultcode before faultstring.
     */
    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        String code = parser.nextText();
        parser.nextTag();
        return new SoapFault(code, parser.nextText());
    }

    /**
     * Escapes text for element content and attribute values. A carriage return is escaped too, or
     * the parser on the other side would turn it into a line feed.
     */
    protected static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\r':
                    escaped.append("&#13;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
