/*
 * Turns a command element back into a CommandExtension, mapping tutorRequestId to queueId so the
 * result matches what CommandExtension writes.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a command element: its type and the responderId, tutorRequestId and teacherUsername children.
 */
public class CommandExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        Command cmd = new Command();
        // Read first, while the parser is still on the command start tag, because attributes are
        // only available there.
        cmd.type = parser.getAttributeValue("", "type");
        boolean done = false;
        // Unknown children are skipped, and a repeated child overwrites the earlier value. The
        // loop ends on the end tag named command.
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if (elementName.equals("responderId"))
                    cmd.responderId = parser.nextText();
                else if (elementName.equals("tutorRequestId"))
                    cmd.queueId = parser.nextText();
                else if (elementName.equals("teacherUsername"))
                    cmd.teacherUsername = parser.nextText();
            } else if (eventType == XmlPullParser.END_TAG)
                if (parser.getName().equals(Command.ELEMENT))
                    done = true;
        }
        return new CommandExtension(cmd);
    }
}
