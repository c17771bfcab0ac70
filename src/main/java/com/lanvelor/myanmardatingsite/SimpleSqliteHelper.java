/*
 * Manages the local SQLite store for chat: a messages table, a conversations table with one row
 * per partner, and a name/value configs table. onCreate builds the tables and their indexes.
 * onUpgrade drops everything and rebuilds, so any version change discards stored chat history.
 * addMessage is the write path: it finds or creates the conversation for the partner, refreshes
 * that conversation's timestamp, then inserts the message linked to it by id.
 */
package com.lanvelor.myanmardatingsite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SimpleSqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * deletes all tables and their data.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String TABLE_MESSAGES = "messages";
    public static final String MESSAGE_ID = "_id";
    public static final String MESSAGE_FROM_USER = "from_user";
    public static final String MESSAGE_TEXT = "text";
    public static final String MESSAGE_CONVERSATION_WITH = "conversation_with";
    public static final String MESSAGE_CONVERSATION_ID = "conversation_id";
    /**
     * The column is filled by the SQL default, strftime('%s','now'), which gives seconds since the
     * epoch. CONVERSATION_UPDATED_AT, by contrast, is written in milliseconds by addMessage.
     */
    public static final String MESSAGE_UNIX_TIME = "unix_time";
    public static final String MESSAGE_UUID = "uuid";
    public static final String MESSAGE_IS_SEEN_BY_SERVER = "is_seen_by_server";
    public static final String MESSAGE_IS_SEEN_BY_PERSON = "is_seen_by_person";

    public static final String TABLE_CONVERSATIONS = "conversations";
    public static final String CONVERSATION_ID = "_id";
    public static final String CONVERSATION_WITH_USER = "with_user";
    public static final String CONVERSATION_UPDATED_AT = "updated_at";
    /**
     * Defaults to 0, and addMessage never changes it.
     */
    public static final String CONVERSATION_IS_SEEN = "is_seen";

    public static final String TABLE_CONFIGS = "configs";
    public static final String CONFIG_ID = "_id";
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_VALUE = "value";

    private static final String TABLE_CREATE_MESSAGES =
            "create table "
            + TABLE_MESSAGES
            + "("
            + MESSAGE_ID
            + " integer primary key autoincrement, "
            + MESSAGE_FROM_USER + " text,"
            + MESSAGE_TEXT + " text not null,"
            + MESSAGE_CONVERSATION_WITH + " text,"
            + MESSAGE_UNIX_TIME + " timestamp default (strftime('%s', 'now')),"
            + MESSAGE_CONVERSATION_ID + " integer,"
            + MESSAGE_UUID + " text,"
            + MESSAGE_IS_SEEN_BY_SERVER + " text,"
            + MESSAGE_IS_SEEN_BY_PERSON + " text"
            + " );";

    private static final String TABLE_CREATE_CONVERSATIONS =
            "create table "
            + TABLE_CONVERSATIONS
            + "("
            + CONVERSATION_ID
            + " integer primary key autoincrement, "
            + CONVERSATION_WITH_USER + " text,"
            + CONVERSATION_UPDATED_AT + " integer, "
            + CONVERSATION_IS_SEEN + " integer default 0 "+ " );";

    private static final String TABLE_CREATE_CONFIGS =
            "create table "
            + TABLE_CONFIGS
            + "("
            + CONFIG_ID
            + " integer primary key autoincrement, "
            + CONFIG_NAME + " text not null,"
            + CONFIG_VALUE + " text "
            + " );";

    public SimpleSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE_MESSAGES);
        database.execSQL(TABLE_CREATE_CONVERSATIONS);
        database.execSQL(TABLE_CREATE_CONFIGS);
        // The unique index on config name makes a second row with an existing name fail to insert.
        database.execSQL("CREATE UNIQUE INDEX index_config "+" on " + TABLE_CONFIGS + " (" + CONFIG_NAME + ")" + ";");
        // This index covers lookups by partner ordered by time, and the uuid index covers lookups
        // of a single message by its uuid.
        database.execSQL("CREATE INDEX common_index_on_messages "+" on " + TABLE_MESSAGES+ " (" + MESSAGE_CONVERSATION_WITH + ","+ MESSAGE_UNIX_TIME + ")" + ";");
        database.execSQL("CREATE INDEX uuid_index_on_messages "+" on " + TABLE_MESSAGES+ " (" + MESSAGE_UUID + ")" + ";");
        database.execSQL("CREATE INDEX common_index_on_conversations "+" on " + TABLE_CONVERSATIONS+ " (" + CONVERSATION_WITH_USER + ","+ CONVERSATION_UPDATED_AT + ")" + ";");


    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SimpleSqliteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                                                  + newVersion + ", which will destroy all old data");
        // Tables are dropped without copying rows, and IF EXISTS keeps this from failing when a
        // table is already gone.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIGS);

        onCreate(db);
    }

    public void addMessage(String fromUser, String withUser, String text, String uuid, String isSeenByServer) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues conversation = new ContentValues();
        conversation.put(CONVERSATION_WITH_USER, withUser);
        conversation.put(CONVERSATION_UPDATED_AT, System.currentTimeMillis());
        // Conversations are matched only by partner name. Nothing enforces one row per partner, so
        // if duplicates exist, moveToFirst simply takes the first one returned.
        Cursor cursor = db.query(TABLE_CONVERSATIONS, new String[]{CONVERSATION_ID},
                CONVERSATION_WITH_USER + "=?", new String[]{withUser}, null, null, null);
        long conversationId;
        if (cursor.moveToFirst()) {
            conversationId = cursor.getLong(0);
            // For an existing conversation only updated_at is refreshed, because with_user is
            // rewritten with the same value. For example, a second message to "user1" keeps
            // conversation id 1 and moves its updated_at forward.
            db.update(TABLE_CONVERSATIONS, conversation, CONVERSATION_ID + "=?", new String[]{String.valueOf(conversationId)});
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is stored
            // as the message's conversation_id without being checked.
            conversationId = db.insert(TABLE_CONVERSATIONS, null, conversation);
        }
        cursor.close();

        // unix_time and is_seen_by_person are not set here, so the message gets the current time
        // in seconds and a null seen flag.
        ContentValues message = new ContentValues();
        message.put(MESSAGE_FROM_USER, fromUser);
        message.put(MESSAGE_TEXT, text);
        message.put(MESSAGE_CONVERSATION_WITH, withUser);
        message.put(MESSAGE_CONVERSATION_ID, conversationId);
        message.put(MESSAGE_UUID, uuid);
        message.put(MESSAGE_IS_SEEN_BY_SERVER, isSeenByServer);
        db.insert(TABLE_MESSAGES, null, message);
    }
}
