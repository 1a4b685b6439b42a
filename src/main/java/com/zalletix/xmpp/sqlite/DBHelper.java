/*
 * Stores XMPP chat messages and a per-conversation summary in a local SQLite database, and serves
 * them back as cursors. Every row carries a clientID made from the hash of the logged-in user
 * name. Each query, update and delete filters on that clientID, so several accounts share one
 * database file without seeing each other's rows. Saving flattens an XMessage and its first
 * attachment into columns, and updateChatList keeps one summary row per peer. The query methods
 * read unread counts, single conversations and the chat list, and registered listeners hear about
 * batch saves of incoming messages.
 */
package com.zalletix.xmpp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalletix.xmpp.XMessage;
import com.zalletix.xmpp.qa.Attach;
import com.zalletix.xmpp.qa.Audio;
import com.zalletix.xmpp.qa.Call;
import com.zalletix.xmpp.qa.Image;
import com.velnovo.laoshibang.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jxmpp.util.XmppStringUtils;

public class DBHelper {

    public static final String TABLE_MESSAGE = "MESSAGE";
    public static final String TABLE_CHAT_LIST = "CHAT_LIST";

    /**
     * Single shared instance; the Context passed to the first getInstance call is the one used for
     * every later database open and user-name lookup.
     */
    private static DBHelper helper = null;
    private SQLHelper sqlHelper;
    /**
     * Observers told through onDataBaseChange; registerDBListener keeps at most one entry per
     * listener as judged by equals.
     */
    private List<DBListener> listeners;
    private Context mContext;

    /**
     * Creates the instance lazily on first use; later calls ignore their context argument and
     * return the same object.
     */
    public static DBHelper getInstance(Context context) {
        if (helper == null) {
            helper = new DBHelper(context);
        }
        return helper;
    }

    private DBHelper(Context context) {
        configDB(context);
        listeners = new ArrayList<DBListener>();
    }

    private void configDB(Context context) {
        // The database file name is fixed, so every instance opens the same database; table
        // creation and upgrades happen in SQLHelper.
        sqlHelper = new SQLHelper(context, "ZALLETIX_IM");
        mContext = context;
    }

    /**
     * Inserts raw column values into any table with no clientID added, so the caller must supply
     * clientID itself if the row is to appear in the scoped queries below.
     */
    public void insert(String tableName, ContentValues values) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        db.insert(tableName, null, values);
    }

    /**
     * Writes one message as a single MESSAGE row, with no transaction and without notifying
     * listeners.
     */
    public void saveMessage(XMessage msg) {
        // rows are scoped to the logged-in user via the hash of the user name
        String clientID = "" + PreferencesUtil.getUserName(mContext).hashCode();
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clientID", clientID);
        values.put("content", msg.getText());
        // contentT: 1 text, 2 image, 3 audio, 4 call, 5 cancelled call, 6 missed call, 7 rejected call
        String contentType = "1";
        // Only the first attachment is stored; with no attachments contentT is not written and the
        // column default of 1 (text) applies.
        if (msg.getAttaches() != null && msg.getAttaches().size() > 0) {
            Attach attach = msg.getAttaches().get(0);
            switch (attach.getType()) {
                case audio:
                    contentType = "3";
                    Audio audio = (Audio) attach;
                    // The attach column gets a hand-built JSON object holding the audio duration,
                    // file type, url, local cache path and id.
                    StringBuffer sb = new StringBuffer();
                    sb.append("{\"duration\":").append(audio.getDuration())
                            .append(",\"fileType\":\"").append(audio.getFileType()).append("\"")
                            .append(",\"url\":\"").append(audio.getUrl()).append("\"")
                            .append(",\"cache\":\"").append(audio.getCache()).append("\"")
                            .append(",\"id\":\"").append(audio.getId()).append("\"}");
                    values.put("attach", sb.toString());
                    // file and cache repeat the url and cache path as plain columns, which
                    // queryChat reads without parsing the JSON.
                    values.put("file", audio.getUrl());
                    values.put("cache", audio.getCache());
                    break;
                case image:
                    contentType = "2";
                    Image image = (Image) attach;
                    sb = new StringBuffer();
                    sb.append("{\"fileType\":\"").append(image.getFileType()).append("\"")
                            .append(",\"url\":\"").append(image.getUrl()).append("\"")
                            .append(",\"cache\":\"").append(image.getCache()).append("\"")
                            .append(",\"id\":\"").append(image.getId()).append("\"}");
                    values.put("attach", sb.toString());
                    values.put("file", image.getUrl());
                    values.put("cache", image.getCache());
                    break;
                case call:
                    // Call records start at 4 and are refined by action. For example, a call with
                    // action reject ends as 7 and a missing one as 6, while any other action stays
                    // 4.
                    contentType = "4";
                    Call call = (Call) attach;
                    switch (call.getAction()) {
                        case cancel:
                            contentType = "5";
                            break;
                        case reject:
                            contentType = "7";
                            break;
                        case missing:
                            contentType = "6";
                            break;
                        default:
                            break;
                    }
                    // For calls, file holds the call's JSON form and cache holds the action name.
                    values.put("file", call.toJson());
                    values.put("cache", call.getAction().toString());
                    break;
                default:
                    break;
            }
            values.put("contentT", contentType);
        }
        values.put("msgID", msg.getId());
        values.put("type", msg.getType());
        values.put("time", msg.getTime());
        values.put("status", msg.getStatus());
        // Each JID is split three ways: the bare JID for matching in queries, the local part and
        // the resource. For example, "alice@host/phone" gives "alice@host", "alice" and "phone";
        // the receiver is split the same way below.
        values.put("sender", XmppStringUtils.parseBareJid(msg.getFrom()));
        values.put("senderN", XmppStringUtils.parseLocalpart(msg.getFrom()));
        values.put("senderS", XmppStringUtils.parseResource(msg.getFrom()));
        values.put("receiver", XmppStringUtils.parseBareJid(msg.getTo()));
        values.put("receiverN", XmppStringUtils.parseLocalpart(msg.getTo()));
        values.put("receiverS", XmppStringUtils.parseResource(msg.getTo()));
        // isRemote marks a message received from the peer rather than sent by this client.
        values.put("isRemote", msg.isRemote());
        db.insert(TABLE_MESSAGE, null, values);
    }

    /**
     * Batch version of saveMessage that inserts all rows in one transaction and then notifies
     * listeners. Unlike the single save, the audio and image JSON here carries no id, and a call
     * row stores the requester in file and always gets contentT 4.
     */
    public void saveMessage(List<XMessage> msgs) {
        String clientID = "" + PreferencesUtil.getUserName(mContext).hashCode();
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // An empty list opens no transaction, writes nothing and notifies nobody.
        if (msgs.size() > 0) {
            try {
                db.beginTransaction();
                for (XMessage msg : msgs) {
                    ContentValues values = new ContentValues();
                    values.put("clientID", clientID);
                    values.put("content", msg.getText());
                    String contentType = "1";
                    if (msg.getAttaches() != null && msg.getAttaches().size() > 0) {
                        Attach attach = msg.getAttaches().get(0);
                        switch (attach.getType()) {
                            case audio:
                                contentType = "3";
                                Audio audio = (Audio) attach;
                                StringBuffer sb = new StringBuffer();
                                sb.append("{\"duration\":").append(audio.getDuration())
                                        .append(",\"fileType\":\"").append(audio.getFileType())
                                        .append("\",\"url\":\"").append(audio.getUrl())
                                        .append("\",\"cache\":\"").append(audio.getCache())
                                        .append("\"}");
                                values.put("attach", sb.toString());
                                values.put("file", audio.getUrl());
                                values.put("cache", audio.getCache());
                                break;
                            case image:
                                contentType = "2";
                                Image image = (Image) attach;
                                sb = new StringBuffer();
                                sb.append("{\"fileType\":\"").append(image.getFileType())
                                        .append("\",\"url\":\"").append(image.getUrl())
                                        .append("\",\"cache\":\"").append(image.getCache())
                                        .append("\"}");
                                values.put("attach", sb.toString());
                                values.put("file", image.getUrl());
                                values.put("cache", image.getCache());
                                break;
                            case call:
                                contentType = "4";
                                Call call = (Call) attach;
                                values.put("file", call.getRequester());
                                values.put("cache", call.getAction().toString());
                                break;
                            default:
                                break;
                        }
                        values.put("contentT", contentType);
                    }
                    values.put("msgID", msg.getId());
                    values.put("type", msg.getType());
                    values.put("time", msg.getTime());
                    values.put("status", msg.getStatus());
                    values.put("sender", XmppStringUtils.parseBareJid(msg.getFrom()));
                    values.put("senderN", XmppStringUtils.parseLocalpart(msg.getFrom()));
                    values.put("senderS", XmppStringUtils.parseResource(msg.getFrom()));
                    values.put("receiver", XmppStringUtils.parseBareJid(msg.getTo()));
                    values.put("receiverN", XmppStringUtils.parseLocalpart(msg.getTo()));
                    values.put("receiverS", XmppStringUtils.parseResource(msg.getTo()));
                    values.put("isRemote", msg.isRemote());
                    db.insert(TABLE_MESSAGE, null, values);
                }

            } catch (Exception e) {
                // An exception inside the loop is printed and swallowed. The finally block still
                // marks the transaction successful, so rows inserted before the exception are
                // committed.
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
        // Listeners are notified with MESSAGE only when the first message in the list is incoming;
        // isRemote of the other messages is not checked.
        if (msgs.size() > 0 && msgs.get(0).isRemote()) {
            Iterator<DBListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                iter.next().onDataBaseChange(MESSAGE);
            }
        }
    }

    /**
     * Applies column/value pairs from the map to the current client's rows with the given msgID.
     * Map keys are used directly as column names and every value is stored as a string; for
     * example, the key "status" with XMessage.Status.READ.getV() as text marks the row read.
     */
    public void updateMessage(String msgId, Map<String, String> cv) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Iterator<Map.Entry<String, String>> iter = cv.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            values.put(entry.getKey().toString(), entry.getValue().toString());
        }
        // A msgID that matches no row for this client leaves the table unchanged and reports
        // nothing.
        db.update(TABLE_MESSAGE, values, "msgID = ? and clientID = ? ", new String[]{
                msgId, "" + PreferencesUtil.getUserName(mContext).hashCode()});
    }

    /**
     * Same as updateMessage but keyed by the autoincrement _id, which is the _id that queryChat
     * returns.
     */
    public void updateMessageByID(String id, Map<String, String> cv) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Iterator<Map.Entry<String, String>> iter = cv.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            values.put(entry.getKey().toString(), entry.getValue().toString());
        }
        db.update(TABLE_MESSAGE, values, "_id = ? and clientID = ? ", new String[]{
                id, "" + PreferencesUtil.getUserName(mContext).hashCode()});
    }

    /**
     * Upserts one CHAT_LIST row per conversation partner in a single transaction. A later message
     * in the list overwrites the history, msgID and time written by an earlier one for the same
     * peer.
     */
    public void updateChatList(List<XMessage> msgs) {
        String clientID = "" + PreferencesUtil.getUserName(mContext).hashCode();
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        if (msgs.size() > 0) {
            db.beginTransaction();
            for (XMessage msg : msgs) {
                String chat = null;
                // For an incoming message the partner is the sender; for an outgoing one it is the
                // receiver.
                if (msg.isRemote()) {
                    chat = msg.getFrom();
                } else {
                    chat = msg.getTo();
                }
                String chatID = XmppStringUtils.parseBareJid(chat);
                ContentValues values = new ContentValues();
                values.put("clientID", clientID);
                values.put("chatID", chatID);
                values.put("chatN", XmppStringUtils.parseLocalpart(chat));
                values.put("chatS", XmppStringUtils.parseResource(chat));
                // An attachment shows a fixed bracketed label for its type instead of text. An
                // attachment of any other type writes no history, so on update the old history is
                // kept.
                if (msg.getAttaches() != null && msg.getAttaches().size() > 0) {
                    Attach attach = msg.getAttaches().get(0);
                    switch (attach.getType()) {
                        case audio:
                            values.put("history", "[录音]");
                            break;
                        case image:
                            values.put("history", "[图片]");
                            break;
                        case call:
                            values.put("history", "[实时答疑]");
                            break;
                        default:
                            break;
                    }
                } else {
                    values.put("history", msg.getText());
                }
                values.put("msgID", msg.getId());
                values.put("time", msg.getTime());
                // update the existing chat entry, insert one if none matched
                int hasValue = db.update(TABLE_CHAT_LIST, values, "chatID =? and clientID = ? ",
                        new String[]{chatID, clientID});
                // The update covers every row with this chatID and clientID; the insert only runs
                // when none exists yet, which keeps one summary row per peer.
                if (hasValue < 1) {
                    db.insert(TABLE_CHAT_LIST, null, values);
                }
            }
            // The transaction is marked successful only after every message is processed, so all
            // the upserts commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes only the current client's rows carrying this msgID.
     */
    public void removeMessage(String msgId) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        db.delete(TABLE_MESSAGE, "msgID = ? and clientID = ? ", new String[]{
                msgId, "" + PreferencesUtil.getUserName(mContext).hashCode()});
    }

    /**
     * Returns one row per sender that has unread messages: the bare JID, local part, resource and
     * the number of unread rows in that sender's group.
     */
    public Cursor queryNotify() {
        String sql = "select sender,senderN,senderS,count(status) from " + TABLE_MESSAGE
                + " where status = ? and clientID = ? group by sender order by time desc";
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        return db.rawQuery(sql, new String[]{
                XMessage.Status.UNREAD.getV() + "",
                "" + PreferencesUtil.getUserName(mContext).hashCode()
        });
    }

    /**
     * Returns the _id of each unread message of the current client, so the cursor's row count is
     * the total unread count.
     */
    public Cursor queryMessageHint() {
        String sql = "select _id from " + TABLE_MESSAGE + " where status = ? and clientID = ?";
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        return db.rawQuery(sql, new String[]{
                XMessage.Status.UNREAD.getV() + "",
                "" + PreferencesUtil.getUserName(mContext).hashCode()
        });
    }

    /**
     * Returns the whole conversation with a peer, oldest first. Both directions match because
     * chatID is compared against the bare sender and receiver JIDs stored by saveMessage.
     */
    public Cursor queryChat(String chatID) {
        String sql = "select _id,file,cache,senderN,content,contentT,isRemote,status,attach from "
                + TABLE_MESSAGE + " where clientID = ? and (sender = ? or receiver = ?) order by time asc";
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        return db.rawQuery(sql, new String[]{
                "" + PreferencesUtil.getUserName(mContext).hashCode(), chatID, chatID
        });
    }

    /**
     * Marks the current client's unread messages from this peer as read; messages the client sent
     * are not matched because the filter is on sender.
     */
    public void clearHint(String chatID) {
        // Text rows pass the contentT filter because the column default of 1 fills contentT when
        // saveMessage leaves it out; a NULL there would fail NOT IN.
        ContentValues values = new ContentValues();
        values.put("status", XMessage.Status.READ.getV() + "");
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // call records (contentT 4..7) keep their unread status
        db.update(TABLE_MESSAGE, values,
                "clientID = ? and sender = ? and status = ? and contentT not in (?,?,?,?)",
                new String[]{"" + PreferencesUtil.getUserName(mContext).hashCode(), chatID,
                        XMessage.Status.UNREAD.getV() + "", "4", "5", "6", "7"});
    }

    public Cursor queryChatList() {
        // chats with unread messages carry their unread count, the others a count of 0
        StringBuffer sb = new StringBuffer();
        // The first branch counts unread messages per chat. The second gives 0 to chats whose
        // lowest joined status is above UNREAD, so a chat shows up in one branch or the other. The
        // join matches on chatID and clientID, and only the current client's chats are listed.
        String clientID = "" + PreferencesUtil.getUserName(mContext).hashCode();
        // chatID is aliased to _id because Android's CursorAdapter requires an _id column. UNION
        // drops identical rows, and the outer select sorts both branches together by the chat's
        // last time, newest first. For example, a chat with two unread rows appears once with hint
        // 2 from the first branch, and the second branch drops it because its minimum status is
        // not above UNREAD.
        sb.append("select hint,chatID as _id,chatN,chatS,history,time from ")
                .append("(select count(status) as hint,chatID,chatN,chatS,history,t.time from ")
                .append(TABLE_CHAT_LIST).append(" as t left join ").append(TABLE_MESSAGE)
                .append(" on (chatID=sender or chatID=receiver) ")
                .append(" and t.clientID=").append(TABLE_MESSAGE).append(".clientID ")
                .append(" where status = ").append(XMessage.Status.UNREAD.getV())
                .append(" and t.clientID = ?")
                .append(" group by chatID union select 0,chatID,chatN,chatS,history,t.time from ")
                .append(TABLE_CHAT_LIST).append(" as t left join ").append(TABLE_MESSAGE)
                .append(" on (chatID=sender or chatID=receiver)")
                .append(" and t.clientID=").append(TABLE_MESSAGE).append(".clientID")
                .append(" where t.clientID = ?")
                .append(" group by chatID having min(status)>")
                .append(XMessage.Status.UNREAD.getV()).append(") ")
                .append("order by time desc");
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        // The same clientID fills both placeholders, one for each branch of the union.
        return db.rawQuery(sb.toString(), new String[]{clientID, clientID});
    }

    /**
     * Change codes passed to DBListener.onDataBaseChange; saveMessage(List) sends MESSAGE, and
     * TABLE is never sent by this class.
     */
    public static final int MESSAGE = 1;
    public static final int TABLE = 2;

    /**
     * Callback for data changes, where opt is one of the codes above.
     */
    public interface DBListener {
        public void onDataBaseChange(int opt);
    }

    /**
     * Duplicate registrations are ignored, so a listener is called once per change.
     */
    public void registerDBListener(DBListener dbl) {
        if (!listeners.contains(dbl)) {
            listeners.add(dbl);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void removeDBListener(DBListener dbl) {
        listeners.remove(dbl);
    }

    /**
     * Opens the database and owns its schema; as an inner class it holds an implicit reference to
     * its DBHelper.
     */
    private class SQLHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the
         * next time it is opened.
         */
        private static final int VERSION = 5;

        public SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
            super(context, name, factory, version);
        }

        public SQLHelper(Context context, String name, int version) {
            this(context, name, null, version);
        }

        public SQLHelper(Context context, String name) {
            this(context, name, VERSION);
        }

        /**
         * Runs only when the database file does not exist yet. _id is an autoincrement key used by
         * updateMessageByID and queryChat, and unset time, contentT and type fall back to 0, 1 and
         * 1.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_MESSAGE)
                    .append("(_id integer primary key autoincrement,")
                    .append("clientID varchar(50),")
                    .append("msgID varchar(50),")
                    .append("contentT integer DEFAULT 1,")
                    .append("attach text,")
                    .append("content text,")
                    .append("type integer DEFAULT 1,")
                    .append("time integer DEFAULT 0,")
                    .append("file varchar(100),")
                    .append("cache varchar(100),")
                    .append("status integer,")
                    .append("sender varchar(50),")
                    .append("senderN varchar(50),")
                    .append("senderS varchar(50) DEFAULT 'unknown',")
                    .append("receiver varchar(50),")
                    .append("receiverN varchar(50),")
                    .append("receiverS varchar(50) DEFAULT 'unknown',")
                    .append("isRemote integer")
                    .append(")");
            db.execSQL(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_CHAT_LIST)
                    .append("(_id integer primary key autoincrement,")
                    .append("clientID varchar(50),")
                    .append("chatID varchar(50),")
                    .append("chatN varchar(50),")
                    .append("chatS varchar(50),")
                    .append("history text,")
                    .append("msgID varchar(50),")
                    .append("time integer DEFAULT 0")
                    .append(")");
            db.execSQL(sb.toString());
            sb.setLength(0);
        }

        /**
         * Drops both tables and recreates them, so any version change discards all stored messages
         * and chat summaries.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_LIST);
            onCreate(db);
        }
    }

}
