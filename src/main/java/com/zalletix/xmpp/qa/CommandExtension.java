/*
 * Wraps a Command so Smack can send it as a command element in the command namespace, with the
 * type as an attribute and the optional ids as child elements. CommandExtensionProvider reads the
 * same layout back.
 */
package com.zalletix.xmpp.qa;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class CommandExtension implements ExtensionElement {
    Command cmd;

    public Command getCommand() {
        return cmd;
    }

    public CommandExtension(Command cmd) {
        this.cmd = cmd;
    }

    @Override
    public String getElementName() {
        return Command.ELEMENT;
    }

    @Override
    public String getNamespace() {
        return Command.NAMESPACE;
    }

    /**
     * type is always written, so a null type passes null to escapeForXML. Empty optional fields
     * are left out. The output carries the xmlns attribute of getNamespace().
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        // Example: type t with only queueId q gives <command xmlns="..."
        // type="t"><tutorRequestId>q</tutorRequestId></command>. Children always come in the order
        // responderId, tutorRequestId, teacherUsername.
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(StringUtils.escapeForXML(getNamespace())).append("\" type=\"").append(StringUtils.escapeForXML(cmd.type)).append("\">");
        if (!TextUtils.isEmpty(cmd.responderId))
            buf.append("<responderId>").append(StringUtils.escapeForXML(cmd.responderId)).append("</responderId>");
        if (!TextUtils.isEmpty(cmd.queueId))
            buf.append("<tutorRequestId>").append(StringUtils.escapeForXML(cmd.queueId)).append("</tutorRequestId>");
        if (!TextUtils.isEmpty(cmd.teacherUsername))
            buf.append("<teacherUsername>").append(StringUtils.escapeForXML(cmd.teacherUsername)).append("</teacherUsername>");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
