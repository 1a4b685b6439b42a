/*
 * Holds the text of a server element. ServerMsgExtensionProvider fills value directly, since the
 * field is package-private and has no setter.
 */
package com.zalletix.xmpp.qa;

import com.zalletix.xmpp.ClientConfig;

public class ServerMsg {

    public static final String ELEMENT = "server";
    public static final String NAMESPACE = "http://www.velnovo.com#server_message";
    public static final String SERVER_MSG_ACTION = ClientConfig.PACKAGE_NAME + ".smsg";

    String value;

    public String getValue() {
        return value;
    }

}
