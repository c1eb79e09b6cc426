package com.dhh.websocket;

// Stand-in for the com.dhh RxWebSocket library: the subscriber that splits socket events into callbacks.

import android.util.Log;

import okhttp3.WebSocket;
import okio.ByteString;
import rx.Subscriber;

/**
 * Subscriber of {@link RxWebSocketUtil#getWebSocketInfo(String)}: override the callbacks wanted.
 * They run on the main thread.
 */
public abstract class WebSocketSubscriber extends Subscriber<WebSocketInfo> {

    @Override
    public final void onNext(WebSocketInfo info) {
        if (info.isOnOpen()) {
            onOpen(info.getWebSocket());
        } else if (info.getString() != null) {
            onMessage(info.getString());
        } else if (info.getByteString() != null) {
            onMessage(info.getByteString());
        }
    }

    public void onOpen(WebSocket webSocket) {
    }

    public void onMessage(String text) {
    }

    public void onMessage(ByteString bytes) {
    }

    /** The socket was closed by the peer. */
    @Override
    public void onCompleted() {
    }

    /** The connection failed or broke; the socket is gone. */
    @Override
    public void onError(Throwable e) {
        Log.e("WebSocketSubscriber", "web socket failed", e);
    }
}
