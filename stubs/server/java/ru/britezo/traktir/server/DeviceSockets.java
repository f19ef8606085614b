/*
 * Part of the restaurant server replacement, which stands in for the restaurant's own server
 * (see RestaurantServer).
 */
package ru.britezo.traktir.server;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.json.JSONObject;

/**
 * The devices' WebSocket (RFC 6455, Draft_17 like the app's ServerConnection). A device connects
 * to ws://HOST:PORT/device<ANDROID_ID>/ and is then sent one JSON object with an int "type" per
 * message. It listens on the port that RestaurantServer gives it; device_registration tells the
 * app which.
 */
final class DeviceSockets extends WebSocketServer {
    private static final Pattern DEVICE_PATH = Pattern.compile("/device([^/]+)/?");

    private final Map<WebSocket, String> deviceOf = new ConcurrentHashMap<>();
    private volatile Exception startFailure;

    private DeviceSockets(InetSocketAddress address) {
        super(address, DECODERS, Collections.<Draft>singletonList(new Draft_17()),
                Collections.newSetFromMap(new ConcurrentHashMap<WebSocket, Boolean>()));
    }

    /**
     * stop() closes each connection while it holds the connection set, and the library's own
     * removeConnection waits for that set while a closing connection holds itself (a deadlock in
     * this library version); the set is a concurrent one, so it is left unlocked here.
     */
    @Override
    protected boolean removeConnection(WebSocket connection) {
        return connections().remove(connection);
    }

    /** Starts on that port of the host (0: a free one) and returns once it is bound. */
    static DeviceSockets start(String host, int port) throws IOException {
        DeviceSockets sockets = new DeviceSockets(new InetSocketAddress(host, port));
        sockets.start();
        long deadline = System.currentTimeMillis() + 10_000;
        // getPort() turns positive once the selector thread has bound the port.
        while (sockets.getPort() <= 0) {
            if (sockets.startFailure != null) {
                throw new IOException("The WebSocket server did not start", sockets.startFailure);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("The WebSocket server did not start in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while starting the WebSocket server", e);
            }
        }
        return sockets;
    }

    void shutdown() {
        try {
            // The devices' connections are closed and let go first, then the server stops.
            for (WebSocket connection : deviceOf.keySet()) {
                connection.close(CloseFrame.GOING_AWAY);
            }
            long deadline = System.currentTimeMillis() + 2000;
            while (!connections().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            stop();
            // stop() closes the listening channel but not the selector it is registered with, and
            // such a channel keeps listening until its selector lets it go: the selector is closed.
            Field selector = WebSocketServer.class.getDeclaredField("selector");
            selector.setAccessible(true);
            ((Selector) selector.get(this)).close();
        } catch (IOException | InterruptedException | ReflectiveOperationException e) {
            System.out.println("[socket] stop: " + e);
        }
    }

    /** Sends the message to every open connection of the device; returns how many got it. */
    int notify(String device, JSONObject message) {
        int sent = 0;
        for (Map.Entry<WebSocket, String> entry : deviceOf.entrySet()) {
            if (entry.getValue().equals(device) && entry.getKey().isOpen()) {
                entry.getKey().send(message.toString());
                sent++;
            }
        }
        return sent;
    }

    Set<String> connectedDevices() {
        return new LinkedHashSet<>(deviceOf.values());
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Matcher matcher = DEVICE_PATH.matcher(handshake.getResourceDescriptor());
        if (!matcher.matches()) {
            connection.close(CloseFrame.POLICY_VALIDATION, "Expected /device<ANDROID_ID>/");
            return;
        }
        deviceOf.put(connection, matcher.group(1));
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        deviceOf.remove(connection);
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        // The app sends nothing over the socket; anything that arrives is ignored.
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection == null) {
            startFailure = e;
        } else {
            deviceOf.remove(connection);
        }
    }
}
