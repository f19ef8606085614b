package ru.britezo.traktir.guest.network;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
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

        public TraktirWebSocketClient(URI wsUri, ConnectionHandler handler) {
            super(wsUri, new Draft_17());
            this.handler = handler;
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            connectionActive = true;
            if (handler != null)
                handler.onOpen();
        }

        @Override
        public void onMessage(String s) {
            if (handler != null)
                handler.onMessage(s);
        }

        @Override
        public void onClose(int i, String s, boolean b) {
            connectionActive = false;
            if (handler != null)
                handler.onClose(CLOSE_CODE_DISCONNECT);
        }

        @Override
        public void onError(Exception e) {
            connectionActive = false;
            if (handler != null)
                handler.onError(e);
            // Closes the socket after an error.
            this.close();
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
            // close() leaves a client in its handshake connecting, so its socket is dropped.
            wsClient.getConnection().closeConnection(CloseFrame.NORMAL, "");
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
