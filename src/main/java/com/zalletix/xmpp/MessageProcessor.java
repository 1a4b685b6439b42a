/*
 * Message stanzas pass from the caller's thread to this worker through an unbounded queue. run
 * takes them one at a time and turns each kept message into an unread XMessage. It writes that
 * message and the chat-list update through DBHelper, then rebuilds one notification from
 * DBHelper's notify query. The thread must be started before any queued stanza is handled, and
 * shutDown ends it.
 */
package com.zalletix.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zalletix.xmpp.qa.AttachExtension;
import com.zalletix.xmpp.qa.Command;
import com.zalletix.xmpp.sqlite.DBHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * Worker that stores incoming chat messages (text and attachments) as unread XMessages, updates
 * the chat list and shows notification 546 for the latest sender. Messages without body or
 * attachment (receipts) and command messages are skipped.
 */
public class MessageProcessor extends Thread {
    /**
     * A single fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 546;
    private final Context context;
    /**
     * Unbounded, so offer never drops a stanza; stanzas still queued when shutDown runs are not
     * handled.
     */
    private final BlockingQueue<Stanza> queue = new LinkedBlockingQueue<Stanza>();

    public MessageProcessor(Context context) {
        this.context = context;
    }

    public void process(Stanza stanza) {
        if (stanza instanceof Message)
            queue.offer(stanza);
    }

    public void shutDown() {
        interrupt();
    }

    @Override
    public void run() {
        try {
            // The flag check catches an interrupt that arrives while save is running; one that
            // arrives during take ends the loop through the exception.
            while (!isInterrupted())
                save((Message) queue.take());
        } catch (InterruptedException e) {
            // shut down
        }
    }

    private void save(Message message) {
        AttachExtension ae = message.getExtension("attach", "http://zalletix.net/protocol/zalletix#attach");
        if (message.getBody() == null && ae == null)
            return;
        for (ExtensionElement e : message.getExtensions())
            if (Command.ELEMENT.equals(e.getElementName()))
                return;
        XMessage xm = new XMessage();
        // Stanzas without an id get a fresh one, so the stored message always has an id.
        xm.setId(message.getStanzaId() != null ? message.getStanzaId() : StanzaIdUtil.newStanzaId());
        xm.setType(XMessage.Type.chat.ordinal());
        xm.setFrom(message.getFrom());
        xm.setTo(message.getTo());
        xm.setText(message.getBody());
        xm.setRemote(true);
        xm.setStatus(XMessage.Status.UNREAD.getV());
        // A delay element gives the original send time; without one the arrival time is used.
        DelayInformation delay = DelayInformation.from(message);
        xm.setTime(delay != null ? delay.getStamp().getTime() : System.currentTimeMillis());
        if (ae != null)
            xm.setAttaches(ae.getAttachs());
        // Both DBHelper calls take a list, so the single message is wrapped.
        List<XMessage> list = Collections.singletonList(xm);
        DBHelper db = DBHelper.getInstance(context);
        db.saveMessage(list);
        db.updateChatList(list);
        notifyUnread(db);
    }

    private void notifyUnread(DBHelper db) {
        Cursor c = db.queryNotify();
        try {
            // An empty result shows nothing; the finally block still closes the cursor.
            if (!c.moveToFirst())
                return;
            // Columns 0 to 3 of the notify query are read as chat id, title, the CHATS extra and
            // the unread count.
            Intent intent = new Intent("com.zalletix.xmpp.message");
            intent.putExtra("CHATID", c.getString(0));
            intent.putExtra("CHATN", c.getString(1));
            intent.putExtra("CHATS", c.getString(2));
            // FLAG_UPDATE_CURRENT makes the one pending intent carry this chat's extras instead of
            // an earlier notification's; auto-cancel removes the notification when it is tapped.
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(c.getString(1))
                    .setContentText(c.getInt(3) + "条新消息")
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } finally {
            c.close();
        }
    }
}
