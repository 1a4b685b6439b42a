/*
 * Creates a ServerMsg whose value is the element's text and wraps it in ServerMsgExtension.
 * nextText ends on the element's end tag and throws if a child element appears inside.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerMsgExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ServerMsg msg = new ServerMsg();
        msg.value = parser.nextText();
        return new ServerMsgExtension(msg);
    }

}
