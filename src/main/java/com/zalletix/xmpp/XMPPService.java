/*
 * Runs an Android background service that owns one Smack XMPP TCP connection and turns it into
 * app-level operations and broadcasts. onCreate starts InitThread, which loads ClientConfig,
 * builds the connection, and registers extension providers and stanza listeners; only then does it
 * connect and log in, and only when a user name and password are stored. Incoming stanzas are
 * routed by message type and extension to listeners that either hand them to MessageProcessor or
 * re-emit their payloads as Intents, and connection state changes are broadcast under
 * XMPP_CONNECTION_ACTION. Outgoing calls from bound clients or onStartCommand first go through
 * checkConnection, which reports readiness and, when automatic reconnection is off, starts a
 * ReconnectionThread. release tears everything down and is reached from onDestroy or from an
 * interrupted worker thread.
 */
package com.zalletix.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalletix.xmpp.muc.XMPPRoom;
import com.zalletix.xmpp.qa.AttachExtension;
import com.zalletix.xmpp.qa.AttachExtensionProvider;
import com.zalletix.xmpp.qa.Command;
import com.zalletix.xmpp.qa.CommandExtension;
import com.zalletix.xmpp.qa.PathExtension;
import com.zalletix.xmpp.qa.PathExtensionProvider;
import com.zalletix.xmpp.qa.SVG;
import com.zalletix.xmpp.qa.SVGExtension;
import com.zalletix.xmpp.qa.ServerMsg;
import com.zalletix.xmpp.qa.ServerMsgExtension;
import com.zalletix.xmpp.qa.ServerMsgExtensionProvider;
import com.zalletix.xmpp.qa.SlideExtension;
import com.zalletix.xmpp.qa.SlideExtensionProvider;
import com.zalletix.xmpp.qa.Tutor;
import com.zalletix.xmpp.qa.TutorExtension;
import com.zalletix.xmpp.qa.TutorExtensionProvider;
import com.zalletix.xmpp.qa.TutorNotify;
import com.zalletix.xmpp.qa.TutorProvider;
import com.zalletix.xmpp.qa.WRTCExtension;
import com.zalletix.xmpp.qa.WRTCExtensionProvider;
import com.zalletix.xmpp.sqlite.DBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.util.XmppStringUtils;

public class XMPPService extends Service {
    private final String TAG = "==.ZALLETIX.XMPPSERVICE.==";
    /**
     * Values of the ACTION_TYPE extra read by onStartCommand: 1 re-checks the connection, and 2
     * sends the Serializable CMD extra as a command message.
     */
    public final static int ACTION_RECONNECT = 1;
    public final static int ACTION_MSG = 2;
    public static final String CATEGORY_TEACHER = "com.velnovo.dayicall.teacher";
    public static final String ACTION_MAKECALL = "com.velnovo.makecall";
    public static final String ACTION_QUEUE = "com.velnovo.queue";
    /**
     * Key of the int extra in the start Intent that selects the onStartCommand branch; a missing
     * key or any other value does nothing.
     */
    public static String ACTION_TYPE = "action_type";
    /**
     * Action of every connection-state broadcast; the state extra holds a ReconnectionTask.State
     * name, and some states add an error or value extra.
     */
    public static String XMPP_CONNECTION_ACTION = "com.zalletix.xmpp.connection";
    /**
     * Actions of the ordered broadcasts for incoming tutor notifications and commands, built from
     * ClientConfig.PACKAGE_NAME.
     */
    public final static String ACTION_CALL =ClientConfig.PACKAGE_NAME+".call";
    public final static String ACTION_CMD =ClientConfig.PACKAGE_NAME+".cmd";
    /**
     * Created in initSmack and set back to null by release; ReconnectionThread treats null as a
     * request to rebuild everything through a fresh InitThread.
     */
    private AbstractXMPPConnection connection;
    private ClientConfig clientConfig;
    /**
     * The project's reconnection helper, distinct from Smack's class of the same name, which
     * initSmack names in full; its enabled flag decides whether checkConnection leaves recovery to
     * it.
     */
    private ReconnectionManager reconnectionManager;
    private final IBinder mBinder = new XMPPBinder();
    private InitThread initThread;
    private ReconnectionThread reconnectionThread;
    /**
     * Consumes every incoming chat message; it must exist before the connection receives stanzas,
     * because msgPacketListener dereferences it without a check.
     */
    private MessageProcessor messageProcessor;
    private ConnectionListener connectionListener;
    private ReceiptReceivedListener receivedListener;
    private StanzaListener msgPacketListener;
    private ParticipantStatusListener roomPresenceListener;
    private StanzaListener tutorListener;
    private StanzaListener cmdListener;
    private StanzaListener rtcListener;
    private StanzaListener svgListener;
    private StanzaListener dataListener;
    /**
     * Bare JID that every Tutor IQ built by the call methods is addressed to.
     */
    private String DAYICOMPONENT = "service@im.tutoring.example";
    private StanzaListener serverMsgListener;


    /**
     * All listeners are built here, before any connection exists; they read connection,
     * clientConfig and messageProcessor from fields when they fire, so they follow whatever
     * connection initSmack created last.
     */
    public XMPPService() {
        clientConfig = null;
        connectionListener = new ConnectionListener() {
            @Override
            public void connected(XMPPConnection xmppConnection) {
                // Once the socket is up, the helper's automatic reconnection is switched off, so
                // the next time the link is found down, checkConnection falls through to starting
                // a ReconnectionThread.
                reconnectionManager.disableAutomaticReconnection();
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean b) {
                Log.d(TAG, "authenticated");
                Intent intent = new Intent(XMPP_CONNECTION_ACTION);
                // Sent on every successful login, including the one after a reconnect, with the
                // state login.
                intent.putExtra("state", ReconnectionTask.State.login.name());
                sendBroadcast(intent);
            }

            @Override
            public void connectionClosed() {
                Log.d(TAG, "connectionClosed");
                // A normal close re-enables automatic reconnection and asks the helper to
                // reconnect at once; release removes this listener before disconnecting, so a
                // deliberate shutdown does not land here.
                reconnectionManager.enableAutomaticReconnection();
                reconnectionManager.reconnect();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // Passes the current time to XMPPRoom as the moment the link was lost; unlike
                // connectionClosed, this path does not re-enable automatic reconnection.
                XMPPRoom.getInstanceFor(connection).loseConnection(System.currentTimeMillis());
                Intent intent = new Intent(XMPP_CONNECTION_ACTION);
                intent.putExtra("state", ReconnectionTask.State.disconnect.name());

                // A stream conflict, which the server sends when another session takes over the
                // same resource, is reported as the fixed string conflict; other stream errors add
                // no error extra, and non-stream failures pass their exception message.
                if (e instanceof XMPPException.StreamErrorException) {
                    XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
                    StreamError error = xmppEx.getStreamError();
                    if (StreamError.Condition.conflict == error.getCondition()) {
                        intent.putExtra("error", "conflict");
                    }
                } else {
                    intent.putExtra("error", e.getMessage());
                }
                sendBroadcast(intent);
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d(TAG, "reconnectionSuccessful");
                // Hands the restored session's full JID to XMPPRoom.reConnection before announcing
                // reSuccess.
                XMPPRoom.getInstanceFor(connection).reConnection(connection.getUser());
                Intent intent = new Intent(XMPP_CONNECTION_ACTION);
                intent.putExtra("state", ReconnectionTask.State.reSuccess.name());
                sendBroadcast(intent);
            }

            @Override
            public void reconnectingIn(int i) {
                Log.d(TAG, "reconnectingIn" + i);
                Intent intent = new Intent(XMPP_CONNECTION_ACTION);
                intent.putExtra("state", ReconnectionTask.State.reconnect.name());
                // value carries the seconds until the next attempt, as given by Smack's callback.
                intent.putExtra("value", i);
                sendBroadcast(intent);
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d(TAG, "reconnectionFailed");
                e.printStackTrace();
                // Only the reFail state is broadcast; the exception is logged, not forwarded.
                Intent intent = new Intent(XMPP_CONNECTION_ACTION);
                intent.putExtra("state", ReconnectionTask.State.reFail.name());
                sendBroadcast(intent);
            }
        };
        connection = null;
        receivedListener = new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza stanza) {
                // receiptId is the stanza id of the acknowledged message; sendMessage sets that id
                // from XMessage.getId, so this marks the matching stored row RECEIVED.
                Map<String, String> map = new HashMap<String, String>();
                map.put("status", XMessage.Status.RECEIVED.getV() + "");
                DBHelper.getInstance(getApplicationContext()).
                        updateMessage(receiptId, map);
            }
        };
        msgPacketListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Registered for every chat-type message, including those that cmdListener also
                // receives; it runs on Smack's async listener threads.
                messageProcessor.process(packet);
            }
        };
        roomPresenceListener = new ParticipantStatusListener() {
            @Override
            public void joined(String s) {
                Log.e(TAG, s + "joined" + " category:" + XmppStringUtils.parseBareJid(s));
                // The occupant JID's bare part, the room without the /nickname, becomes the Intent
                // category, so a receiver only sees presence for rooms whose category it filters
                // on; FROM keeps the full occupant JID.
                Intent intent = new Intent(XMPPRoom.PRESENCE_ACTION);
                intent.addCategory(XmppStringUtils.parseBareJid(s));
                intent.putExtra("FROM", s);
                intent.putExtra("TYPE", "JOIN");
                sendBroadcast(intent);
            }

            @Override
            public void left(String s) {
                Log.e(TAG, s + "joined" + " category:" + XmppStringUtils.parseBareJid(s));
                Intent intent = new Intent(XMPPRoom.PRESENCE_ACTION);
                intent.addCategory(XmppStringUtils.parseBareJid(s));
                intent.putExtra("FROM", s);
                intent.putExtra("TYPE", "LEFT");
                sendBroadcast(intent);
            }

            // The remaining room events are received but ignored.
            @Override
            public void kicked(String s, String s2, String s3) {

            }

            @Override
            public void voiceGranted(String s) {

            }

            @Override
            public void voiceRevoked(String s) {

            }

            @Override
            public void banned(String s, String s2, String s3) {

            }

            @Override
            public void membershipGranted(String s) {

            }

            @Override
            public void membershipRevoked(String s) {

            }

            @Override
            public void moderatorGranted(String s) {

            }

            @Override
            public void moderatorRevoked(String s) {

            }

            @Override
            public void ownershipGranted(String s) {

            }

            @Override
            public void ownershipRevoked(String s) {

            }

            @Override
            public void adminGranted(String s) {

            }

            @Override
            public void adminRevoked(String s) {

            }

            @Override
            public void nicknameChanged(String s, String s2) {

            }
        };
        serverMsgListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Stanzas carrying the legacy jabber:x:delay element are delayed copies, such as
                // those held while offline, and are dropped so only live server notices are
                // broadcast.
                DelayInformation delayInfo = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
                if (delayInfo == null) {
                    ServerMsgExtension serverMsg = (ServerMsgExtension) packet.getExtension("server", "http://www.velnovo.com#server_message");

                    if (serverMsg != null) {
                        // Only the text value of the server message is forwarded, under the
                        // message extra.
                        Intent intent = new Intent(ServerMsg.SERVER_MSG_ACTION);
                        intent.putExtra("message", serverMsg.getMsg().getValue());
                        sendBroadcast(intent);
                    }
                }


            }
        };
        tutorListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                TutorExtension tutorExtension = (TutorExtension) stanza.getExtension("tutor", "tutor:iq");
                if (tutorExtension != null) {
                    TutorNotify tutorNotify = tutorExtension.getTutorNotify();
                    Intent intent = new Intent(ACTION_CALL);
                    intent.putExtra("tutor", tutorNotify);
                    // The second argument is a receiver permission, so only receivers holding the
                    // permission named by ClientConfig.PACKAGE_NAME get it; being ordered,
                    // receivers run one at a time by priority and can stop it.
                    sendOrderedBroadcast(
                            intent,
                            ClientConfig.PACKAGE_NAME);

                }
            }
        };
        cmdListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                CommandExtension cmdE = (CommandExtension) stanza.getExtension("command", "http://zalletix.net/protocol/zalletix#command");
                if (cmdE != null) {
                    final Command cmd = cmdE.getCommand();
                    Intent intent = new Intent(ACTION_CMD);
                    // Command is put as a Serializable extra, the same form in which
                    // onStartCommand reads CMD.
                    intent.putExtra("cmd", cmd);
                    sendOrderedBroadcast(
                            intent,
                            ClientConfig.PACKAGE_NAME);

                }
            }
        };


        rtcListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                WRTCExtension rtc = (WRTCExtension) stanza.getExtension("wrtc", "http://zalletix.net/protocol/zalletix#wrtc");

                if (rtc != null) {
                    Intent intentRtc = new Intent("com.zalletix.wrtc");
                    // Unlike tutor and command intents, this is a normal broadcast with no
                    // permission, carrying the rtc payload.
                    intentRtc.putExtra("rtc", rtc.getRtc());
                    sendBroadcast(intentRtc);

                }
            }
        };
        svgListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                SVGExtension svgExtension = (SVGExtension) stanza.getExtension("svg", "http://zalletix.net/protocol/zalletix#svg");
                SVG svg = svgExtension.getSvg();
                if (svg != null && !XmppStringUtils.parseResource(stanza.getFrom()).equals(clientConfig.userName)) {
                    Intent intentRtc = new Intent("com.zalletix.svg");
                    svg.setFrom(stanza.getFrom());
                    intentRtc.addCategory(XmppStringUtils.parseBareJid(stanza.getFrom()));
                    intentRtc.putExtra("svg", svg);
                    Log.d(TAG, "broadcast svg message" + intentRtc.getCategories().iterator().next());
                    sendBroadcast(intentRtc);
                }
            }
        };
        dataListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // Stanzas whose from resource equals the own user name are skipped, so the client
                // does not replay its own path or slide data; in group chat that resource is the
                // sender's room nickname.
                if (!XmppStringUtils.parseResource(stanza.getFrom()).equals(clientConfig.userName)) {
                    Intent intentRtc = new Intent("com.zalletix.svg");
                    // The category is the bare room JID, letting receivers filter by room.
                    intentRtc.addCategory(XmppStringUtils.parseBareJid(stanza.getFrom()));
                    // path is looked up first and slide only when path is absent, so a stanza
                    // carrying both yields only a PATH extra.
                    ExtensionElement extension = stanza.getExtension("path", "http://zalletix.net/protocol/zalletix#path");
                    if (extension == null) {
                        extension = stanza.getExtension("slide", "http://zalletix.net/protocol/zalletix#slide");
                    }

                    if (extension != null) {
                        if (extension instanceof PathExtension) {
                            intentRtc.putExtra("PATH", ((PathExtension) extension).getPath());
                        }
                        if (extension instanceof SlideExtension) {
                            intentRtc.putExtra("SLIDE", ((SlideExtension) extension).getSlide());
                        }
                    }

                    Log.d(TAG, "broadcast svg message" + intentRtc.getCategories().iterator().next());
                    sendBroadcast(intentRtc);
                }
            }
        };
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same XMPPBinder, through which clients in this process call the
        // public methods directly.
        Log.d(TAG, "#service bind...");
        return mBinder;

    }


    private void initService() {
        initSmack();
        Log.d(TAG, "#service ready...");
    }

    public void release() {
        if (connection != null) {
            // Removing connectionListener first keeps the disconnect below from reaching
            // connectionClosed, which would otherwise start a reconnect.
            connection.removeConnectionListener(connectionListener);
            XMPPRoom.getInstanceFor(connection).destroyRoom();
            connection.disconnect();
            // A null connection tells a later ReconnectionThread to rebuild from scratch.
            connection = null;
        }
        if (messageProcessor != null) {
            // MessageProcessor is stopped and dropped; startRichContentChat creates a new one on
            // the next init.
            messageProcessor.shutDown();
            messageProcessor = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "#service create...");
        // Connection setup does network I/O, which Android does not allow on the main thread where
        // onCreate runs, so it happens on InitThread.
        initThread = this.new InitThread();
        initThread.start();
    }

    private class InitThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "#service init...");
            initService();
            // onDestroy interrupts this thread if it is still running, but the flag is only
            // checked after initService returns, so a destroyed service finishes connecting and
            // then releases.
            if (this.isInterrupted()) {
                release();
            }


        }
    }

    /**
     * Returns true only when the connection exists, is connected and is authenticated, and false
     * in every other case. When the helper's automatic reconnection is enabled, nothing more is
     * done and recovery is left to it; otherwise a ReconnectionThread is started unless the
     * previous one is still alive, so repeated calls do not stack threads.
     */
    public boolean checkConnection() {
        Log.d(TAG, "#checkConnection...");
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            return true;
        } else if (reconnectionManager.isAutomaticReconnectEnabled()) {

        } else {
            Log.d(TAG, "#start reconnection thread..." + (reconnectionThread == null ? "" : reconnectionThread.isAlive()));
            if (reconnectionThread == null || !reconnectionThread.isAlive()) {
                reconnectionThread = new ReconnectionThread();
                reconnectionThread.start();
            }

        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start requests that arrive while InitThread runs are dropped, not queued; a null Intent,
        // as delivered when the system restarts a sticky service, is also ignored.
        if (initThread.isAlive()) {
            Log.d(TAG, "#service not ready...");
        } else if (intent == null) {

        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {

            } else if (bundle.containsKey(ACTION_TYPE)) {
                int action = bundle.getInt(ACTION_TYPE, 0);
                switch (action) {
                    case ACTION_RECONNECT:
                        checkConnection();
                        break;
                    case ACTION_MSG:
                        Command cmd = (Command) bundle.getSerializable("CMD");
                        if (cmd != null) {
                            // The recipient is built as the teacher username, then @, then the
                            // connection's service name; the message goes through
                            // sendNoSqlMessage, so it is not stored.
                            Message message = new Message(cmd.getTeacherUsername() + "@" + connection.getServiceName(), Message.Type.chat);
                            message.addExtension(new CommandExtension(cmd));
                            sendNoSqlMessage(message);
                        }
                        break;
                }
            }
        }
        // START_STICKY has the system recreate the service after it is killed, calling
        // onStartCommand again with a null Intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only one teardown path runs: a live InitThread or ReconnectionThread is interrupted and
        // calls release itself at its next check; otherwise release runs on a new thread, because
        // disconnecting does network I/O.
        if (initThread.isAlive()) {
            initThread.interrupt();
        } else if (reconnectionThread != null && reconnectionThread.isAlive()) {
            reconnectionThread.interrupt();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

    }


    /**
     * Same as checkConnection with the result discarded; it starts a ReconnectionThread only when
     * automatic reconnection is off.
     */
    public void reconnect() {
        checkConnection();
    }


    private void initSmack() {
        try {
            // ClientConfig is read anew on each init, so credentials saved since the last attempt
            // are picked up.
            clientConfig = new ClientConfig(getBaseContext());
            // Requires TLS on the standard XMPP client port, with Smack's debugger enabled.
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setHost("im.tutoring.example")
                    .setPort(5222)
                    .setServiceName("im.tutoring.example")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setDebuggerEnabled(true);
            // Turns on Smack's own reconnection manager for new connections; this is separate from
            // the project helper built below.
            org.jivesoftware.smack.ReconnectionManager.setEnabledPerDefault(true);
            connection = new XMPPTCPConnection(builder.build());
            Log.e("", "new re manager");
            // The helper receives connectionListener, and the same listener is then added to the
            // connection for state callbacks.
            reconnectionManager = new ReconnectionManager(connection, connectionListener);
            connection.addConnectionListener(connectionListener);

            ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts", new DeliveryReceipt.Provider());
            ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts", new DeliveryReceiptRequest.Provider());
            // In always mode, every received message that asks for a receipt is acknowledged, and
            // acknowledgements for sent messages reach receivedListener.
            DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
            DeliveryReceiptManager drm = DeliveryReceiptManager.getInstanceFor(connection);
            drm.addReceiptReceivedListener(receivedListener);
            // 开始点答组件
            startDayiModel();
            startMUC();
            startRichContentChat();
            // Connecting and logging in come last, once every provider and listener is in place;
            // with no stored user name or password, the connection is built but left unconnected,
            // and ReconnectionThread needs both values as well.
            if (!TextUtils.isEmpty(clientConfig.userName) && !TextUtils.isEmpty(clientConfig.pwd)) {
                connection.connect();
                connection.login(clientConfig.userName, clientConfig.pwd, clientConfig.resource);
            }
        } catch (Exception e) {
            // Any failure is only logged; connection may already be non-null but unconnected,
            // which checkConnection then reports as not ready.
            e.printStackTrace();

        }
    }

    /**
     * Called from initSmack before connect; MessageProcessor is created and started here, so it
     * exists before the first chat message reaches msgPacketListener.
     */
    public void startRichContentChat() {
        ProviderManager.addExtensionProvider("attach", "http://zalletix.net/protocol/zalletix#attach", new AttachExtensionProvider());
        connection.addAsyncStanzaListener(msgPacketListener, MessageTypeFilter.CHAT);
        messageProcessor = new MessageProcessor(getApplicationContext());
        messageProcessor.start();
    }

    private void startMUC() {

    }

    public void joinRoom(String roomId) {
        // Does nothing unless checkConnection returns true; the presence listener is attached for
        // this room before joining, so presence events raised during the join reach it.
        if (checkConnection()) {
            XMPPRoom xmppRoom = XMPPRoom.getInstanceFor(connection);
            xmppRoom.addParticipantStatusListener(roomId, roomPresenceListener);
            xmppRoom.joinRoom(roomId, clientConfig.userName, 0L);
        }
    }

    public void leaveRoom(String roomId) {
        // Silently skipped when not connected, apart from the reconnect checkConnection may start.
        if (checkConnection()) {
            XMPPRoom xmppRoom = XMPPRoom.getInstanceFor(connection);
            xmppRoom.leaveRoom(roomId);
        }
    }

    /**
     * Exposes the service instance itself, which works only for clients in the same process.
     */
    public class XMPPBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }


    }

    /**
     * Registers parsers so tutor IQ replies parse into Tutor objects and each custom message
     * extension into the class its listener casts to. It then routes by message type: tutor,
     * server and wrtc notices arrive as normal messages, commands as chat, and path or slide data
     * as group chat.
     */
    public void startDayiModel() {


        ProviderManager.addIQProvider("tutor", "tutor:iq", new TutorProvider());
        ProviderManager.addExtensionProvider("tutor", "tutor:iq", new TutorExtensionProvider());
        ProviderManager.addExtensionProvider("wrtc", "http://zalletix.net/protocol/zalletix#wrtc", new WRTCExtensionProvider());
        ProviderManager.addExtensionProvider("server", "http://www.velnovo.com#server_message", new ServerMsgExtensionProvider());
        ProviderManager.addExtensionProvider("path", "http://zalletix.net/protocol/zalletix#path", new PathExtensionProvider());
        ProviderManager.addExtensionProvider("slide", "http://zalletix.net/protocol/zalletix#slide", new SlideExtensionProvider());

        connection.addAsyncStanzaListener(tutorListener, new AndFilter(MessageTypeFilter.NORMAL, new StanzaExtensionFilter("tutor", "tutor:iq")));
        connection.addAsyncStanzaListener(cmdListener, new AndFilter(MessageTypeFilter.CHAT, new StanzaExtensionFilter("command", "http://zalletix.net/protocol/zalletix#command")));
        connection.addAsyncStanzaListener(serverMsgListener, new AndFilter(MessageTypeFilter.NORMAL, new StanzaExtensionFilter("server", "http://www.velnovo.com#server_message")));
        connection.addAsyncStanzaListener(rtcListener, new AndFilter(MessageTypeFilter.NORMAL, new StanzaExtensionFilter("wrtc", "http://zalletix.net/protocol/zalletix#wrtc")));
        OrFilter filter = new OrFilter();
        filter.addFilter(new StanzaExtensionFilter("path", "http://zalletix.net/protocol/zalletix#path"));
        filter.addFilter(new StanzaExtensionFilter("slide", "http://zalletix.net/protocol/zalletix#slide"));

        connection.addAsyncStanzaListener(dataListener, new AndFilter(MessageTypeFilter.GROUPCHAT, filter));

    }

    /**
     * Role 0 sends the teacher-side action naming the student, and role 1 the student-side action
     * naming the teacher; any other role leaves both unset. Returns null when not connected, and
     * throws ErrorCodeException when the component replies with an error or not at all.
     */
    public Tutor acceptCall(String sendTo, String id, int role) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            switch (role) {
                case 0:
                    request.setActionType("teacher_accept");
                    request.setStudentName(sendTo);
                    break;
                case 1:
                    request.setActionType("student_accept");
                    request.setTeacherName(sendTo);
                    break;
            }
            request.setId(id);
            return sendTutor(request);
        }
        return null;
    }

    /**
     * Same role mapping and return rules as acceptCall, with the reject actions.
     */
    public Tutor rejectCall(String sendTo, String id, int role) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            switch (role) {
                case 0:
                    request.setActionType("teacher_reject");
                    request.setStudentName(sendTo);
                    break;
                case 1:
                    request.setActionType("student_reject");
                    request.setTeacherName(sendTo);
                    break;
            }
            request.setId(id);
            return sendTutor(request);
        }
        return null;
    }

    /**
     * Role 0 cancels a teacher's call back to a student, and role 1 a student's call to a teacher;
     * the null and exception rules are those of acceptCall.
     */
    public Tutor cancelCall(String sendTo, String id, int role) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            switch (role) {
                case 0:
                    request.setActionType("cancel_teacher_call_back");
                    request.setStudentName(sendTo);
                    break;
                case 1:
                    request.setActionType("cancel_call_teacher");
                    request.setTeacherName(sendTo);
                    break;
            }

            request.setId(id);
            return sendTutor(request);
        }
        return null;
    }

    /**
     * Unlike the other call actions, no id is set; grade, subject and question id are sent
     * instead, with the same role mapping.
     */
    public Tutor call(String sendTo, String grade, String subject, String qid, int role) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            switch (role) {
                case 0:
                    request.setActionType("teacher_call_back");
                    request.setStudentName(sendTo);
                    break;
                case 1:
                    request.setActionType("call_teacher");
                    request.setTeacherName(sendTo);
                    break;
            }

            request.setGrade(grade);
            request.setSubject(subject);
            request.setQuestionId(qid);
            return sendTutor(request);
        }


        return null;
    }

    /**
     * Sends the same request as cancelCall with role 1.
     */
    @Deprecated
    public Tutor cancelTeacherCall(String teacherName, String id) throws ErrorCodeException {
        if (checkConnection()) {


            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            request.setActionType("cancel_call_teacher");
            request.setTeacherName(teacherName);
            request.setId(id);
            return sendTutor(request);
        }
        return null;
    }

    /**
     * Sends the same request as call with role 1.
     */
    @Deprecated
    public Tutor callTeacher(String teacherName, String grade, String subject, String qid) throws ErrorCodeException {
        if (checkConnection()) {

            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            request.setActionType("call_teacher");
            request.setTeacherName(teacherName);
            request.setGrade(grade);
            request.setSubject(subject);
            request.setQuestionId(qid);
            return sendTutor(request);
        }


        return null;
    }

    /**
     * Names no party; only qid is set alongside the end_tutor action.
     */
    public Tutor endTutor(String qid) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            request.setActionType(TutorNotify.Action.end_tutor.toString());
            request.setId(qid);
            return sendTutor(request);
        }
        return null;
    }

    /**
     * Sends begin_tutor with the given id and the student name.
     */
    public Tutor beginTutor(String sendTo, String id) throws ErrorCodeException {
        if (checkConnection()) {
            Tutor request = new Tutor();
            request.setType(IQ.Type.set);
            request.setTo(DAYICOMPONENT);
            request.setActionType(TutorNotify.Action.begin_tutor.toString());
            request.setId(id);
            request.setStudentName(sendTo);
            return sendTutor(request);
        }
        return null;
    }


    /**
     * Sends the IQ and blocks the calling thread until a stanza with the same stanza id arrives or
     * Smack's reply timeout passes, in which case nextResult yields null. Not being connected also
     * leaves the answer null; both cases become ErrorCodeException code 6 with the no-response
     * text, while an error reply becomes code 6 with the error generator's text.
     */
    private Tutor sendTutor(Tutor request) throws ErrorCodeException {

        StanzaIdFilter responseFilter = new StanzaIdFilter(request.getStanzaId());
        Tutor answer = null;

        try {
            answer = connection
                    .createPacketCollectorAndSend(responseFilter, request)
                    .nextResult();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        if (answer == null) {

            throw new ErrorCodeException(6, "No response from server.");
        } else if (answer.getError() != null) {
            throw new ErrorCodeException(6, answer.getError().getErrorGenerator());
        }
        return answer;
    }

    /**
     * Skips checkConnection, so it never starts a reconnect; delivery depends on XMPPRoom alone.
     */
    public void sendRoomMessage(Message message) {
        XMPPRoom.getInstanceFor(connection).sendMessage(message);

    }

    /**
     * Sends without writing to the database: the body is replaced by a fixed one-character text
     * and a delivery receipt is requested. When not connected it does nothing, and a send failure
     * is only logged.
     */
    public void sendNoSqlMessage(Message message) {
        if (checkConnection()) {
            message.setBody("X");
            message.addExtension(new DeliveryReceiptRequest());
            try {
                connection.sendStanza(message);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendMessage(XMessage xMessage) {
        // If checkConnection fails, nothing is sent and the stored message is left as it was.
        boolean prepared = checkConnection();
        try {
            if (prepared) {
                Message message = new Message();
                message.setStanzaId(xMessage.getId());//设置消息体的id为message的id,用来回执
                message.setBody(xMessage.getText());
                message.setTo(xMessage.getTo());
                try {
                    // The XMessage type is an index into XMessage.Type whose name must also be a
                    // Smack Message.Type name; an out-of-range index or an unmatched name falls
                    // back to chat.
                    message.setType(Message.Type.valueOf(XMessage.Type.values()[xMessage.getType()].toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    message.setType(Message.Type.chat);
                }
                // Attachments travel as one AttachExtension; a null or empty list adds nothing.
                if (xMessage.getAttaches() != null && xMessage.getAttaches().size() > 0) {
                    AttachExtension ae = new AttachExtension(xMessage.getAttaches());
                    message.addExtension(ae);
                }
                connection.sendStanza(message);
                // The chat list is updated with this message only after the send call returns
                // without throwing.
                List<XMessage> list = new ArrayList<XMessage>();
                list.add(xMessage);
                DBHelper.getInstance(getApplicationContext()).updateChatList(list);
            }
        } catch (Exception e) {
            // Any failure while building or sending marks the message FAILURE, both in memory and
            // in the database row with its id.
            e.printStackTrace();
            xMessage.setStatus(XMessage.Status.FAILURE.getV());

            Map<String, String> map = new HashMap<String, String>();
            map.put("status", XMessage.Status.FAILURE.getV() + "");
            DBHelper.getInstance(getApplicationContext()).
                    updateMessage(xMessage.getId(), map);
        }
    }

    public boolean isPrepared() {
        // Not a pure query: like checkConnection, it may start a ReconnectionThread.
        return checkConnection();
    }

    private class ReconnectionThread extends Thread {
        @Override
        public void run() {
            // A null connection means init never created one or release cleared it, so full
            // initialization reruns on a new InitThread, which onDestroy will then see.
            if (connection == null) {
                initThread = new InitThread();
                initThread.start();
            } else {
                // Credentials are reread, and with either one missing the thread ends without
                // trying.
                clientConfig = new ClientConfig(getBaseContext());
                if (!TextUtils.isEmpty(clientConfig.userName) && !TextUtils.isEmpty(clientConfig.pwd)) {
                    try {


                        // connect and login are each skipped when already done, so a half-finished
                        // session resumes where it stopped.
                        if (!connection.isConnected()) {
                            connection.connect();
                        }

                        // Checking the interrupt between connect and login lets an onDestroy that
                        // arrived during connect release the connection instead of logging in.
                        if (this.isInterrupted()) {
                            release();
                            return;
                        }
                        if (!connection.isAuthenticated()) {
                            connection.login(clientConfig.userName, clientConfig.pwd, clientConfig.resource);
                        }
                    } catch (XMPPException e) {
                        e.printStackTrace();

                    } catch (SmackException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();

                    }


                    // This final check covers an interrupt that arrived during login or while an
                    // exception was being handled.
                    if (this.isInterrupted()) {
                        release();
                    }


                }
            }
        }
    }
}
