/*
 * Keeps one room helper per Smack connection and uses it to join and leave multi-user chat rooms
 * and to hold outgoing messages across a connection loss. The static block registers a creation
 * listener, so each new AbstractXMPPConnection gets its helper at once, and getInstanceFor returns
 * that same helper afterwards. loseConnection records a time in loseTime, and while it is nonzero
 * sendMessage queues into cacheMsg instead of sending. reConnection then rejoins every joined
 * room, asking for history since that time, clears loseTime and flushes the queue oldest first.
 * destroyRoom drops both the time and the queue.
 */
package com.zalletix.xmpp.muc;

import android.text.TextUtils;
import android.util.Log;

import com.zalletix.xmpp.ClientConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;

public class XMPPRoom {
    public static String PRESENCE_ACTION = "com.zalletix.roompresence";
    private static final Map<AbstractXMPPConnection, XMPPRoom> INSTANCES = new WeakHashMap<AbstractXMPPConnection, XMPPRoom>();
    /**
     * Zero means no loss is pending. Any other value is the time given to loseConnection, read as
     * milliseconds by new Date and used as the history start when rooms are rejoined.
     */
    private long loseTime = 0;
    /**
     * FIFO queue of held-back messages; a failed send goes back to the head so it keeps its place.
     */
    private LinkedList<Message> cacheMsg = new LinkedList<>();
    private AbstractXMPPConnection connection;

    static {
        // Runs when the class loads, so connections created earlier get a helper only through
        // getInstanceFor.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {

            @Override
            public void connectionCreated(XMPPConnection connection) {
                if (connection instanceof AbstractXMPPConnection)
                    getInstanceFor((AbstractXMPPConnection) connection);
            }
        });
    }

    private XMPPRoom(AbstractXMPPConnection connection) {
        this.connection = connection;
    }

    public static XMPPRoom getInstanceFor(AbstractXMPPConnection connection) {
        XMPPRoom xmppRoom = INSTANCES.get(connection);
        if (null == xmppRoom) {
            xmppRoom = new XMPPRoom(connection);
            INSTANCES.put(connection, xmppRoom);
        }
        return xmppRoom;
    }

    /**
     * Returns true only when join completes. It returns false when there is no connected
     * connection or when join throws one of the three caught exceptions. A time above zero asks
     * the room for history since that instant, while zero or less sends no history request. An
     * empty nickName falls back to ClientConfig.RESOURCE_VALUE.
     */
    public boolean joinRoom(String roomJid, String nickName, long time) {
        boolean suc = false;
        if (null != connection && connection.isConnected()) {
            MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
            MultiUserChat muc = manager.getMultiUserChat(roomJid);
            try {
                DiscussionHistory history = null;
                if (time > 0) {
                    history = new DiscussionHistory();
                    history.setSince(new Date(time));
                }
                muc.join(TextUtils.isEmpty(nickName) ? ClientConfig.RESOURCE_VALUE : nickName,
                        null,
                        history,
                        connection.getPacketReplyTimeout());

                return true;
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            }
        }
        return suc;
    }

    public void addParticipantStatusListener(String roomJid, ParticipantStatusListener listener) {
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
        MultiUserChat muc = manager.getMultiUserChat(roomJid);
        muc.addParticipantStatusListener(listener);
    }

    public void leaveRoom(String roomJid) {
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
        MultiUserChat muc = manager.getMultiUserChat(roomJid);
        try {
            muc.leave();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    public void loseConnection(long time) {
        Log.e("", "loseConnection:" + connection);
        loseTime = time;
    }

    /**
     * Does nothing unless loseConnection set a nonzero time. loseTime must be cleared before
     * sendCache, because sendMessage and sendCache both keep queuing while it is nonzero. The
     * joinRoom results are not checked.
     */
    public void reConnection(String nickName) {
        if (loseTime != 0) {
            MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
            Set<String> rooms = manager.getJoinedRooms();
            Iterator iterator = rooms.iterator();
            while (iterator.hasNext()) {
                String roomJid = (String) iterator.next();
                joinRoom(roomJid, nickName, loseTime);
            }
            loseTime = 0;
            sendCache();
        }
    }

    /**
     * Appends to the tail while a loss is pending or the connection is down, so later flushes keep
     * send order. A send that fails with NotConnectedException is put back at the head.
     */
    public void sendMessage(Message msg) {
        Log.e("", "----------------sendMessage:" + loseTime);
        if (loseTime != 0 || !connection.isConnected())
            cacheMsg.add(msg);
        else
            try {
                connection.sendStanza(msg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                cacheMsg.addFirst(msg);
            }
    }

    /**
     * Sends queued messages oldest first through sendMessage. If the connection drops again
     * mid-flush, the polled message returns to the head and the loop stops, leaving the rest for
     * the next reConnection. Example: a queue of A, B, C with a loss after A is sent leaves B, C
     * queued.
     */
    private void sendCache() {
        Log.e("", "----------------sendCache:" + cacheMsg.size());

        Message msg = cacheMsg.poll();
        while (msg != null) {
            if (loseTime != 0 || !connection.isConnected()) {
                cacheMsg.addFirst(msg);
                break;
            }
            sendMessage(msg);
            msg = cacheMsg.poll();
        }
    }

    /**
     * Returns to the no-loss state and discards unsent messages; it does not leave any room.
     */
    public void destroyRoom() {
        loseTime = 0;
        cacheMsg.clear();
    }
}
