/*
 * Turns an OkHttp web socket into an RxJava 1 Observable of socket events, with one OkHttpClient
 * shared by all calls. Every subscription opens its own socket, buffers its events and hands them
 * to the main looper.
 */
package com.dhh.websocket;

// Stand-in for the com.dhh RxWebSocket library: only the members this app calls, over OkHttp's
// WebSocket and RxJava 1.

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Cancellable;
import rx.schedulers.Schedulers;

/**
 * Web sockets as RxJava 1 Observables.
 */
public class RxWebSocketUtil {

    private static final String TAG = "RxWebSocketUtil";
    private static final RxWebSocketUtil INSTANCE = new RxWebSocketUtil();

    private final OkHttpClient client = new OkHttpClient();
    private volatile boolean showLog;

    public static RxWebSocketUtil getInstance() {
        return INSTANCE;
    }

    /** Logs every socket event when true. */
    public void setShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    /**
     * Opens a socket to url on subscription and emits its events (open, text, bytes) on the main
     * thread. The stream completes when the peer closes, fails when the connection fails, and
     * unsubscribing closes the socket (code 1000).
     */
    public Observable<WebSocketInfo> getWebSocketInfo(final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        return Observable.create(new Action1<Emitter<WebSocketInfo>>() {
            @Override
            public void call(final Emitter<WebSocketInfo> emitter) {
                final WebSocket socket = client.newWebSocket(new Request.Builder().url(url).build(),
                        new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket ws, Response response) {
                                log("open " + url);
                                emitter.onNext(new WebSocketInfo(ws, true, null, null));
                            }

                            @Override
                            public void onMessage(WebSocket ws, String text) {
                                log("text " + text);
                                emitter.onNext(new WebSocketInfo(ws, false, text, null));
                            }

                            @Override
                            public void onMessage(WebSocket ws, ByteString bytes) {
                                log("bytes " + bytes);
                                emitter.onNext(new WebSocketInfo(ws, false, null, bytes));
                            }

                            @Override
                            public void onClosing(WebSocket ws, int code, String reason) {
                                ws.close(code, null);
                            }

                            @Override
                            public void onClosed(WebSocket ws, int code, String reason) {
                                log("closed " + code);
                                emitter.onCompleted();
                            }

                            @Override
                            public void onFailure(WebSocket ws, Throwable t, Response response) {
                                log("failure " + t);
                                emitter.onError(t);
                            }
                        });
                emitter.setCancellation(new Cancellable() {
                    @Override
                    public void cancel() {
                        socket.close(1000, null);
                    }
                });
            }
        }, Emitter.BackpressureMode.BUFFER).observeOn(Schedulers.from(new Executor() {
            @Override
            public void execute(Runnable command) {
                main.post(command);
            }
        }));
    }

    private void log(String message) {
        if (showLog) {
            Log.d(TAG, message);
        }
    }
}
