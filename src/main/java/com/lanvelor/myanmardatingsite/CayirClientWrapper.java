/*
 * Keeps one WebSocket to the CAYIR_URL room and relays text both ways through broadcasts. The
 * constructor registers a receiver that sends each CAYIR_MESSAGE_TO_SERVER intent's "message"
 * extra on the socket. Every string that arrives on the socket is rebroadcast as
 * CAYIR_MESSAGE_TO_CLIENT with the same extra. onStart opens the connection and onStop closes it
 * and unregisters the receiver. mWebSocket, mConnecting and mStopped are shared between these
 * calls and the library's callbacks.
 */
package com.lanvelor.myanmardatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

public class CayirClientWrapper {

    private final Context mContext;
    private WebSocket mWebSocket = null;
    /**
     * Set while a connection is being opened or is open. It is cleared only on a connect error or
     * when the socket closes, so repeated onStart calls make at most one connection at a time.
     */
    private boolean mConnecting = false;
    private final BroadcastReceiver mReceiver;
    /**
     * Volatile because the connect callback reads it on the HTTP client's thread. Once true it is
     * never reset, so any connection that completes after onStop is closed at once.
     */
    private volatile boolean mStopped = false;

    public CayirClientWrapper(Context context) {
        mContext = context;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Messages broadcast while no socket is open are dropped, not queued.
                if (mWebSocket != null) {
                    mWebSocket.send(intent.getStringExtra("message"));
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_SERVER));
    }

    public void onStop() {
        mStopped = true;
        // The receiver is registered in the constructor and unregistered here, so onStop pairs
        // with construction and must run only once; Android throws when a receiver is unregistered
        // twice.
        mContext.unregisterReceiver(mReceiver);
        if (mWebSocket != null) {
            mWebSocket.close();
        }
    }

    public void onStart() {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        // The room goes in the query string, and the null second argument asks for no subprotocol.
        AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.CAYIR_URL + "?room=" + SimpleConstants.CAYIR_ROOM, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, final WebSocket webSocket) {
                if (ex != null) {
                    Log.d("CAYIR", "connect error", ex);
                    mConnecting = false;
                    return;
                }
                // onStop may have run while the handshake was in flight, and it saw no socket to
                // close, so the new socket is closed here instead.
                if (mStopped) {
                    webSocket.close();
                    return;
                }
                mWebSocket = webSocket;
                // Clearing both fields lets the next onStart reconnect after either side closes
                // the socket.
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        mWebSocket = null;
                        mConnecting = false;
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        Intent intent = new Intent(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT);
                        intent.putExtra("message", s);
                        mContext.sendBroadcast(intent);
                    }
                });
            }
        });
    }
}
