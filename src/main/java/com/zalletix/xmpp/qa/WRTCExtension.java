/*
 * Serialises a WRTC signal into the wrtc element by hand. The type attribute is left out when no
 * type is set, and the value child is left out when there is no value.
 */
package com.zalletix.xmpp.qa;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * wrtc element: the type attribute and, when set, a value child, as WRTCExtensionProvider reads
 * them.
 */
public class WRTCExtension implements ExtensionElement {
    private WRTC rtc;

    public WRTCExtension(WRTC rtc) {
        this.rtc = rtc;
    }

    public WRTC getRtc() {
        return rtc;
    }

    @Override
    public String getElementName() {
        return "wrtc";
    }

    @Override
    public String getNamespace() {
        return "http://zalletix.net/protocol/zalletix#wrtc";
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        if (rtc.type != null)
            buf.append(" type=\"").append(rtc.type).append("\"");
        buf.append(">");
        if (rtc.value != null)
            buf.append("<value>").append(StringUtils.escapeForXML(rtc.value)).append("</value>");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
