/*
 * Declares one callback that hands a single Smack Message to its implementer.
 */
package com.zalletix.xmpp.muc;

import org.jivesoftware.smack.packet.Message;

public interface RoomMessageListener {
    public void onMessage(Message message);
}
