package com.zalletix.xmpp.qa;

import java.io.Serializable;

/**
 * WebRTC signal carried by the wrtc element: its type and an optional value (e.g. an SDP).
 */
public class WRTC implements Serializable {
    public enum Type {
        offer, answer, candidate, bye
    }

    /**
     * Written by name as the type attribute; null leaves it out.
     */
    Type type;
    String value;

    public void setType(Type type) {
        this.type = type;
    }
}
