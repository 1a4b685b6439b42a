/*
 * Wraps a ServerMsg as a Smack extension element, taking the element name and namespace from
 * ServerMsg's constants.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * server element whose text is the notice, as ServerMsgExtensionProvider reads it.
 */
public class ServerMsgExtension implements ExtensionElement {
    private ServerMsg msg;

    public ServerMsgExtension(ServerMsg msg) {
        this.msg = msg;
    }

    public ServerMsg getMsg() {
        return msg;
    }

    @Override
    public String getElementName() {
        return ServerMsg.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return ServerMsg.NAMESPACE;
    }

    @Override
    public String toXML() {
        // Escaping keeps characters such as < and & in the notice as text; msg must be set before
        // this is called.
        return "<" + ServerMsg.ELEMENT + " xmlns=\"" + ServerMsg.NAMESPACE + "\">" + StringUtils.escapeForXML(msg.value) + "</" + ServerMsg.ELEMENT + ">";
    }
}
