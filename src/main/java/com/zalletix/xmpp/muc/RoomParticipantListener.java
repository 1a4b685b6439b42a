/*
 * Declares one callback, newParticipant, that passes a RoomParticipant to its implementer.
 */
package com.zalletix.xmpp.muc;

public interface RoomParticipantListener {
    public void newParticipant(RoomParticipant participant);
}
