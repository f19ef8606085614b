package ru.britezo.traktir.guest.network;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Wraps one WebSocket client. Codes 1 and 2 are this class's own values passed to the handler, not
 * WebSocket close codes.
 */
public class ServerConnection {
    public static final int CLOSE_CODE_INTERNAL_ERROR = 1;
    public static final int CLOSE_CODE_DISCONNECT = 2;

    private TraktirWebSocketClient wsClient;
    private class TraktirWebSocketClient extends WebSocketClient {
        private ConnectionHandler handler;
        /**
         * True only between the handshake and the next close or error.
         */
        private volatile boolean connectionActive = false;
        private volatile boolean dropped = false;
        private volatile Thread connectThread;

        public TraktirWebSocketClient(URI wsUri, ConnectionHandler handler) {
            super(wsUri, new Draft_17());
            this.handler = handler;
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            connectionActive = true;
            if (handler != null && !dropped)
                handler.onOpen();
        }

        @Override
        public void onMessage(String message) {
            if (handler != null && !dropped)
                handler.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            connectionActive = false;
            if (handler != null && !dropped)
                handler.onClose(CLOSE_CODE_DISCONNECT);
        }

        @Override
        public void onError(Exception e) {
            connectionActive = false;
            if (handler != null && !dropped)
                handler.onError(e);
            // Closes the socket after an error.
            this.close();
        }

        @Override
        public void run() {
            connectThread = Thread.currentThread();
            // A client dropped before its thread started is interrupted too, so its connect fails
            // at once and closes its socket.
            if (dropped)
                connectThread.interrupt();
            super.run();
        }

        /**
         * Silences the handler and interrupts the client's thread, which closes its socket
         * whether it is still in its TCP connect or in its handshake.
         */
        public void drop() {
            dropped = true;
            Thread thread = connectThread;
            if (thread != null)
                thread.interrupt();
        }

        public boolean isConnectionActive() {
            return connectionActive;
        }
    }

    public interface ConnectionHandler {
        void onMessage(String message);
        void onError(Exception e);
        void onOpen();
        void onClose(int code);
    }

    public void connect(String serverUri, ConnectionHandler handler) {
        // Closes the previous client first, also one still in its handshake.
        this.close();
        URI uri;
        try {
            uri = new URI(serverUri);
        } catch (URISyntaxException e) {
            if (handler != null)
                handler.onClose(CLOSE_CODE_INTERNAL_ERROR);
            return;
        }

        wsClient = new TraktirWebSocketClient(uri, handler);
        // Returns at once. onOpen or onError follows on the library's own thread.
        wsClient.connect();
    }

    public void close() {
        if (wsClient != null && wsClient.isConnectionActive())
            wsClient.close();
        else if (wsClient != null)
            // close() leaves a client in its connect or handshake connecting, so it is dropped.
            wsClient.drop();
    }

    public void send(String jsonMessage) {
        // Messages are dropped when connect has never created a client.
        if (wsClient != null)
            wsClient.send(jsonMessage);
    }

    public boolean isConnectionActive() {
        return wsClient != null && wsClient.isConnectionActive();
    }
}
