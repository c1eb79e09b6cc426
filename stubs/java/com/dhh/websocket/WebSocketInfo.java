package com.dhh.websocket;

// Stand-in for the com.dhh RxWebSocket library: one event of the socket (opened, text or bytes).

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * One event of a web socket: it opened, or a text or binary message arrived.
 */
public class WebSocketInfo {

    private final WebSocket webSocket;
    private final boolean onOpen;
    private final String string;
    private final ByteString byteString;

    WebSocketInfo(WebSocket webSocket, boolean onOpen, String string, ByteString byteString) {
        this.webSocket = webSocket;
        this.onOpen = onOpen;
        this.string = string;
        this.byteString = byteString;
    }

    public WebSocket getWebSocket() {
        return webSocket;
    }

    public boolean isOnOpen() {
        return onOpen;
    }

    public String getString() {
        return string;
    }

    public ByteString getByteString() {
        return byteString;
    }
}
