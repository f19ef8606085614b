/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 over HTTP POST. The request body holds one element named after the operation, with one
 * child per property typed by xsi:type (xsd:string/int/long/boolean; xsi:nil="true" for null). The
 * answer is "<op>Response" in the request's namespace with a single "return" child typed
 * xsd:string, xsd:int or xsd:boolean; a fault is a soap:Fault with HTTP 500.
 *
 * The JDK's own DOM parser is taken with newDefaultInstance(), without a class-path lookup, so it
 * stays the same when the server runs inside a Robolectric test, where android-all on the class
 * path also carries Android's own parser (which needs native code).
 */
final class SoapEndpoint implements HttpHandler {
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** A SOAP fault: faultcode "soap:Client" for a bad request, "soap:Server" otherwise. */
    static final class Fault extends RuntimeException {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed request: the operation and its properties as String/Integer/Long/Boolean/null. */
    static final class Call {
        final String operation;
        final String namespace;
        final Map<String, Object> properties;

        Call(String operation, String namespace, Map<String, Object> properties) {
            this.operation = operation;
            this.namespace = namespace;
            this.properties = properties;
        }

        /** The property as a string; null when it was sent as nil. */
        String string(String name) {
            Object value = require(name);
            return value == null ? null : value.toString();
        }

        long number(String name) {
            Object value = require(name);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                throw new Fault("soap:Client", "Property " + name + " is not a number");
            }
        }

        boolean flag(String name) {
            Object value = require(name);
            return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim());
        }

        private Object require(String name) {
            if (!properties.containsKey(name)) {
                throw new Fault("soap:Client", "Missing property " + name + " in " + operation);
            }
            return properties.get(name);
        }
    }

    private final Operations operations;
    private final String defaultNamespace;

    SoapEndpoint(Operations operations, String defaultNamespace) {
        this.operations = operations;
        this.defaultNamespace = defaultNamespace;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Call call;
            try (InputStream body = exchange.getRequestBody()) {
                call = parse(body);
            } catch (Exception e) {
                reply(exchange, 500, fault("soap:Client", "Not a SOAP request: " + e.getMessage()));
                return;
            }
            try {
                Object result = operations.perform(call);
                String namespace = call.namespace == null || call.namespace.isEmpty() ? defaultNamespace : call.namespace;
                reply(exchange, 200, response(call.operation, namespace, result));
            } catch (Fault f) {
                reply(exchange, 500, fault(f.code, f.getMessage()));
            } catch (Exception e) {
                reply(exchange, 500, fault("soap:Server", e.toString()));
            }
        } finally {
            exchange.close();
        }
    }

    static Call parse(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(body);
        Element soapBody = firstChild(document.getDocumentElement(), "Body");
        Element operation = soapBody == null ? null : firstChild(soapBody, null);
        if (operation == null) {
            throw new IllegalArgumentException("no operation in the SOAP body");
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        for (Element property : children(operation)) {
            properties.put(property.getLocalName(), value(property));
        }
        return new Call(operation.getLocalName(), operation.getNamespaceURI(), properties);
    }

    private static Object value(Element property) {
        if ("true".equals(property.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        String text = property.getTextContent();
        String type = property.getAttributeNS(XSI, "type");
        switch (type.substring(type.indexOf(':') + 1)) {
            case "int":
            case "short":
                return Integer.valueOf(text.trim());
            case "long":
                return Long.valueOf(text.trim());
            case "boolean":
                return Boolean.valueOf(text.trim());
            default:
                return text;
        }
    }

    static String response(String operation, String namespace, Object result) {
        String type = result instanceof Boolean ? "xsd:boolean" : result instanceof Integer ? "xsd:int" : "xsd:string";
        return envelope("<" + operation + "Response xmlns=\"" + escape(namespace).replace("\"", "&quot;") + "\">"
                + "<return xsi:type=\"" + type + "\">" + escape(String.valueOf(result)) + "</return>"
                + "</" + operation + "Response>");
    }

    static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>"
                + escape(message) + "</faultstring></soap:Fault>");
    }

    private static String envelope(String bodyContent) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\" xmlns:xsi=\"" + XSI + "\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + bodyContent + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element firstChild(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName == null || localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
