/*
 * Shows the chat with the one user named by the "talking_to" extra, and sends messages to that
 * user. Messages are read from the local messages table, filtered by that peer and ordered by id,
 * and shown as sender and text rows. Sending stores the message first and then broadcasts it as
 * MELON_MESSAGE_TO_SERVER with "to", "text" and "uuid", which are the extras MelonClientWrapper's
 * receiver reads. A receiver on MELON_MESSAGE_TO_CLIENT requeries on every incoming message or
 * acknowledgement, so the list also shows rows written by that wrapper.
 */
package com.lanvelor.myanmardatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.UUID;

public class ConversationActivity extends ActionBarActivity {

    private SimpleSqliteHelper mSqliteHelper;
    private SimpleCursorAdapter mAdapter;
    private String talkingTo;

    /**
     * Requeries the whole conversation instead of using the broadcast's uuid; changeCursor closes
     * the previous cursor.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.changeCursor(queryMessages());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talkingTo = getIntent().getStringExtra("talking_to");
        setTitle(talkingTo);
        // The helper must exist before queryMessages is first called just below, because that
        // method reads through it.
        mSqliteHelper = new SimpleSqliteHelper(this);

        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, queryMessages(),
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ((ListView) findViewById(R.id.listView)).setAdapter(mAdapter);

        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);
        Button sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                // An empty field sends nothing and stores nothing.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // The random uuid ties the stored row to the server's acknowledgement, which
                // MelonClientWrapper matches on MESSAGE_UUID.
                String uuid = UUID.randomUUID().toString();
                String username = PreferenceManager.getDefaultSharedPreferences(ConversationActivity.this).getString("username", "");
                // The last argument is "0", the MESSAGE_IS_SEEN_BY_SERVER value that sendPending
                // selects. If no socket is open the broadcast is dropped, the row stays pending,
                // and it is sent again on the next connection.
                mSqliteHelper.addMessage(username, talkingTo, text, uuid, "0");
                Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                intent.putExtra("to", talkingTo);
                intent.putExtra("text", text);
                intent.putExtra("uuid", uuid);
                sendBroadcast(intent);
                messageEditText.setText("");
                // Refreshes at once so the new message appears without waiting for the server.
                mAdapter.changeCursor(queryMessages());
            }
        });

        registerReceiver(mReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration at the end of onCreate, so the receiver lives for the whole
        // activity and not only while it is visible.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Returns every message whose MESSAGE_CONVERSATION_WITH equals talkingTo, lowest id first. The
     * cursor is handed to the adapter, which closes it when it is replaced.
     */
    private Cursor queryMessages() {
        return mSqliteHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES, null,
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", new String[]{talkingTo},
                null, null, SimpleSqliteHelper.MESSAGE_ID);
    }
}
