/*
 * Keeps a WebSocket to MELON_WS_URL, authenticated by the "melon_token" preference, and keeps it
 * in step with the local messages table. Outgoing texts arrive as MELON_MESSAGE_TO_SERVER
 * broadcasts and go out as JSON with "to", "text" and "uuid". Each new connection first resends
 * this user's messages still marked unseen by the server. Incoming JSON either stores a new
 * message or marks a sent one as seen, then broadcasts MELON_MESSAGE_TO_CLIENT. onStart may run
 * many times but reconnects only when the token changed or the last connection was lost; onStop
 * ends the wrapper for good.
 */
package com.lanvelor.myanmardatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class MelonClientWrapper {

    private final Context mContext;
    private final SimpleSqliteHelper mSqliteHelper;
    private WebSocket mWebSocket = null;
    /**
     * Token of the connection that is open or being opened; null means the next onStart should
     * connect.
     */
    private String mToken = null;
    /**
     * Read together with the token in onStart, and used by sendPending to select only messages
     * this user sent.
     */
    private String mUsername;
    private final BroadcastReceiver mReceiver;
    private volatile boolean mStopped = false;

    public MelonClientWrapper(Context context) {
        mContext = context;
        mSqliteHelper = new SimpleSqliteHelper(context);
        // Forwards each broadcast straight to send, which drops it while no socket is open. The
        // row the sender stored beforehand still lets sendPending deliver it later.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                send(intent.getStringExtra("to"), intent.getStringExtra("text"), intent.getStringExtra("uuid"));
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_SERVER));
    }

    public void onStop() {
        // Once set, this is never cleared, so a connection that completes afterwards is closed at
        // once. The receiver must also be unregistered only once.
        mStopped = true;
        mContext.unregisterReceiver(mReceiver);
        if (mWebSocket != null) {
            mWebSocket.close();
        }
    }

    public void onStart() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String token = sharedPref.getString("melon_token", "");
        // No token means there is nothing to authenticate with. The same token means a connection
        // already exists or is pending, so nothing is done.
        if (TextUtils.isEmpty(token) || token.equals(mToken)) {
            return;
        }
        // A changed token replaces any open socket before the new connection is made.
        if (mWebSocket != null) {
            mWebSocket.close();
            mWebSocket = null;
        }
        // Set before the asynchronous connect so that calls made while it is pending are ignored.
        mToken = token;
        mUsername = sharedPref.getString("username", "");
        AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL + "?token=" + token, null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, final WebSocket webSocket) {
                if (ex != null) {
                    Log.d("MELON", "connect error", ex);
                    // Clearing the token lets the next onStart retry.
                    mToken = null;
                    return;
                }
                if (mStopped) {
                    webSocket.close();
                    return;
                }
                mWebSocket = webSocket;
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        // The identity check stops a socket closed by a token change from wiping
                        // the state of the newer connection that replaced it.
                        if (mWebSocket == webSocket) {
                            mWebSocket = null;
                            mToken = null;
                        }
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        onMessage(s);
                    }
                });
                // Called after mWebSocket is set, because send does nothing while it is null.
                sendPending();
            }
        });
    }

    /**
     * Selects messages from mUsername whose MESSAGE_IS_SEEN_BY_SERVER is "0", lowest id first, and
     * sends each again. Their rows stay "0" until an acknowledgement with the same uuid arrives.
     */
    private void sendPending() {
        Cursor cursor = mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, SimpleSqliteHelper.MESSAGE_TEXT, SimpleSqliteHelper.MESSAGE_UUID},
                SimpleSqliteHelper.MESSAGE_FROM_USER + "=? and " + SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER + "=?",
                new String[]{mUsername, "0"}, null, null, SimpleSqliteHelper.MESSAGE_ID);
        while (cursor.moveToNext()) {
            // Column indexes follow the projection order: peer, text, uuid.
            send(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
        cursor.close();
    }

    private void send(String to, String text, String uuid) {
        if (mWebSocket == null) {
            return;
        }
        try {
            mWebSocket.send(new JSONObject().put("to", to).put("text", text).put("uuid", uuid).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMessage(String s) {
        try {
            JSONObject jo = new JSONObject(s);
            String uuid = jo.getString("uuid");
            // A "from" field marks a message from another user. The sender is passed as both of
            // the first two arguments, where ConversationActivity passes its own username and the
            // peer, and the last argument is "1". Without "from", the JSON is treated as an
            // acknowledgement, and the row with that uuid is marked seen by the server.
            if (jo.has("from")) {
                String from = jo.getString("from");
                mSqliteHelper.addMessage(from, from, jo.getString("text"), uuid, "1");
            } else {
                ContentValues values = new ContentValues();
                values.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
                mSqliteHelper.getWritableDatabase().update(SimpleSqliteHelper.TABLE_MESSAGES, values,
                        SimpleSqliteHelper.MESSAGE_UUID + "=?", new String[]{uuid});
            }
            // Broadcast in both cases; ConversationActivity ignores the uuid and simply requeries.
            Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_CLIENT);
            intent.putExtra("uuid", uuid);
            mContext.sendBroadcast(intent);
        } catch (JSONException e) {
            // Malformed JSON or a missing "uuid" is only logged, so nothing is stored or
            // broadcast.
            Log.d("MELON", "bad message " + s, e);
        }
    }
}
