/*
 * Tests the chat service WSService against the Backend's websocket servers. Direct messages go
 * over the account socket on 8081. Room messages go over the 8083 socket and pass to and from the
 * app as broadcasts. Each test signs in, starts the service from the intent the activity issued,
 * and then waits until the Backend's online and rooms maps, the app's messages table or a list
 * view shows the expected state.
 */
package com.lanvelor.myanmardatingsite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ChatTest extends AppTest {

    /**
     * Builds the service from the activity's last started-service intent, or reuses the given
     * controller so that a second sign-in restarts the same instance. startCommand(0, 1) passes no
     * flags and start id 1.
     */
    private static ServiceController<WSService> startService(Activity activity, ServiceController<WSService> service) {
        Intent intent = shadowOf(activity).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(WSService.class, intent).create();
        }
        return service.startCommand(0, 1);
    }

    private static WebSocket socket(String url, final List<String> received) throws Exception {
        // Opens a second client socket, as another user or room member would. Its callback runs on
        // another thread, which is why callers pass copy-on-write lists.
        WebSocket webSocket = AsyncHttpClient.getDefaultInstance().websocket(url, null, null).get(10, TimeUnit.SECONDS);
        webSocket.setStringCallback(received::add);
        return webSocket;
    }

    /**
     * column indexes the adapter's cursor, so it depends on the column order of that query. Rows
     * are joined with '|'.
     */
    private static String rows(Activity activity, int column) {
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            rows.append(((Cursor) listView.getAdapter().getItem(i)).getString(column)).append('|');
        }
        return rows.toString();
    }

    /**
     * Reads the app's own SQLite messages table. Returns the first column of the first matching
     * row, or null when no message has that text.
     */
    private static String messages(String select, String text) {
        Cursor cursor = new SimpleSqliteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select " + select + " from messages where text = ?", new String[]{text});
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Test
    public void messageIsAcknowledgedAndReachesTheAddresseeOnSignIn() throws Exception {
        String[] ben = makeUser("ben");
        // Only the sender's service is started. The addressee has an account but no socket, so the
        // Backend must hold the message in pending.
        ServiceController<WSService> service = startService(signIn("amy", makeUser("amy")), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowProfileActivity.class).putExtra("username", "ben");
        ShowProfileActivity profile = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.buttonSendMessage).performClick();
        ConversationActivity conversation = follow(profile, ConversationActivity.class);
        ((EditText) conversation.findViewById(R.id.editTextMessage)).setText("hello ben");
        conversation.findViewById(R.id.buttonSend).performClick();
        // The Backend answers every direct message with its uuid, even when the addressee is
        // offline. The test waits until the app has recorded that reply as is_seen_by_server 1.
        waitFor(() -> "1".equals(messages("is_seen_by_server", "hello ben")));

        MainActivity main = signIn("ben", ben);
        // Signing in as the addressee on the same device and restarting the same service opens a
        // socket with the new token. The Backend then flushes the pending message to that socket.
        startService(main, service);
        // Both users now share one database. The test expects the sender's copy, pointing at the
        // addressee, before the received copy, which points at the sender.
        waitFor(() -> "ben,amy".equals(messages("group_concat(conversation_with)", "hello ben")));
        main.findViewById(R.id.buttonMessages).performClick();
        assertEquals("amy|ben|", rows(main, 1));
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("hello ben|", rows(follow(main, ConversationActivity.class), 2));
    }

    @Test
    public void messageFromAnotherSocketShowsInTheOpenConversation() throws Exception {
        String[] ben = makeUser("ben");
        startService(signIn("amy", makeUser("amy")), null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra("talking_to", "ben");
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // Waiting until the service's socket is in the online map makes the Backend deliver the
        // message straight to it instead of queueing it.
        waitFor(() -> backend.online.containsKey("amy"));
        // Index 0 is the melon token that the 8081 socket authenticates with. The JSON carries to,
        // text and uuid, which are the fields the Backend reads.
        socket(SimpleConstants.MELON_WS_URL + "?token=" + ben[0], new CopyOnWriteArrayList<String>())
                .send("{\"to\": \"amy\", \"text\": \"hi amy\", \"uuid\": \"u1\"}");
        waitFor(() -> rows(conversation, 2).equals("hi amy|"));
    }

    @Test
    public void roomMessagesAreRelayedBothWays() throws Exception {
        startService(signIn("amy", makeUser("amy")), null);
        final List<String> toClient = new CopyOnWriteArrayList<String>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toClient.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));
        List<String> received = new CopyOnWriteArrayList<String>();
        WebSocket other = socket(SimpleConstants.CAYIR_URL + "?room=" + SimpleConstants.CAYIR_ROOM, received);
        // A count of two means both the service's room socket and this one have joined, so a
        // message from either one reaches the other.
        waitFor(() -> backend.rooms.get(SimpleConstants.CAYIR_ROOM).size() == 2);

        other.send("hi room");
        waitFor(() -> toClient.contains("hi room"));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("message", "hi other"));
        waitFor(() -> received.contains("hi other"));
    }

    @Test
    public void stoppingTheServiceClosesBothSockets() throws Exception {
        ServiceController<WSService> service = startService(signIn("amy", makeUser("amy")), null);
        waitFor(() -> backend.online.containsKey("amy") && backend.rooms.containsKey(SimpleConstants.CAYIR_ROOM));
        // Destroying the service must close both sockets. The Backend's onClose removes a socket
        // from online and from its room.
        service.destroy();
        waitFor(() -> !backend.online.containsKey("amy") && backend.rooms.get(SimpleConstants.CAYIR_ROOM).isEmpty());
    }
}
