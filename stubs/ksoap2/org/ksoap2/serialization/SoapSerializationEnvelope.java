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
 * the single child of the response element back into a String, Integer or Boolean by its
 * xsi:type.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Set by the app; the body element always declares its namespace as the default one, so the
     * properties are in it too (as .NET services expect).
     */
    public boolean dotNet;

    private Object response;

    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The result of the last call.
     */
    public Object getResponse() {
        return response;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject rpc = (SoapObject) bodyOut;
        xml.append('<').append(rpc.name).append(" xmlns=\"").append(escape(rpc.namespace)).append("\">");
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
        xml.append("</").append(rpc.name).append('>');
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
        parser.nextTag();
        String type = parser.getAttributeValue(XSI, "type");
        type = type.substring(type.indexOf(':') + 1);
        String text = parser.nextText();

        if ("int".equals(type)) {
            response = Integer.valueOf(text);
        } else if ("boolean".equals(type)) {
            response = Boolean.valueOf(text);
        } else {
            response = text;
        }
    }
}
