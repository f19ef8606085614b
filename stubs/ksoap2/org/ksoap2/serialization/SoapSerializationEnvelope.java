/*
 * Stand-in for ksoap2 (org.ksoap2), which no registry reachable here serves. Written from the app's
 * callers (network/soap/WebServiceCommunication.java), not from the original library.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject as the body, one child element per property with its xsi:type, and reads
 * the single child of the response element back into a String, Integer, Long or Boolean by its
 * xsi:type (a String when it has none, null when it is nil).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * true: the body element declares its namespace as the default one, so the properties are in
     * it too (as .NET services expect); false: only the body element is qualified.
     */
    public boolean dotNet;

    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The result of the last call, or null when the response had none.
     */
    public Object getResponse() {
        return response;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject rpc = (SoapObject) bodyOut;
        String tag = dotNet ? rpc.name : "n0:" + rpc.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(rpc.namespace)).append("\">");
        for (int i = 0; i < rpc.propertyNames.size(); i++) {
            String name = rpc.propertyNames.get(i);
            Object value = rpc.propertyValues.get(i);
            if (value == null) {
                xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            } else {
                xml.append('<').append(name).append(" xsi:type=\"xsd:").append(typeOf(value)).append("\">")
                        .append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        xml.append("</").append(tag).append('>');
    }

    private static String typeOf(Object value) {
        if (value instanceof Integer)
            return "int";
        if (value instanceof Long)
            return "long";
        if (value instanceof Boolean)
            return "boolean";
        return "string";
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        response = null;
        // an empty Body, or a response element without a child, has no result
        if (parser.getEventType() != XmlPullParser.START_TAG || parser.nextTag() != XmlPullParser.START_TAG)
            return;

        String nil = parser.getAttributeValue(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            skip(parser);
            return;
        }
        String type = parser.getAttributeValue(XSI, "type");
        if (type != null)
            type = type.substring(type.indexOf(':') + 1);
        String text = parser.nextText();

        if ("int".equals(type)) {
            response = Integer.valueOf(text.trim());
        } else if ("long".equals(type)) {
            response = Long.valueOf(text.trim());
        } else if ("boolean".equals(type)) {
            text = text.trim();
            response = Boolean.valueOf("true".equals(text) || "1".equals(text));
        } else {
            response = text;
        }
    }
}
