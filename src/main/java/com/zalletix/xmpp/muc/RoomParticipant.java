package com.zalletix.xmpp.muc;

/**
 * A room occupant, as handed to RoomParticipantListener.
 */
public class RoomParticipant {
}
