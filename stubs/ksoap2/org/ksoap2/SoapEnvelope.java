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

    public final int version;

    /** the request body, written by writeBody */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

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
     * the body is thrown; anything else is passed to parseBody on the body's first element, or on
     * the end of the Body when it is empty.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        parser.nextTag();
        if (ENV.equals(parser.getNamespace()) && "Header".equals(parser.getName())) {
            skip(parser);
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG
                && ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            throw parseFault(parser);
        }
        parseBody(parser);
    }

    protected abstract void writeBody(StringBuilder xml);

    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    private SoapFault parseFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String string = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("faultcode".equals(parser.getName())) {
                code = parser.nextText();
            } else if ("faultstring".equals(parser.getName())) {
                string = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return new SoapFault(code, string);
    }

    /**
     * Moves from a start tag to its matching end tag.
     */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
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
