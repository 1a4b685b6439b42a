/*
 * Rebuilds a Slide from a slide element and wraps it in SlideExtension; the action attribute is
 * not read.
 */
package com.zalletix.xmpp.qa;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SlideExtensionProvider extends ExtensionElementProvider {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        Slide slide = new Slide();
        // Attributes are read before the loop moves the parser off the start tag.
        slide.type = parser.getAttributeValue("", "type");
        slide.id = parser.getAttributeValue("", "page-id");
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // A non-numeric width or height makes parseInt throw NumberFormatException out of
                // parse, and a missing child leaves its field at the default. Unknown children are
                // skipped, and the loop ends at the end tag named slide.
                if (elementName.equals("width"))
                    slide.width = Integer.parseInt(parser.nextText());
                else if (elementName.equals("height"))
                    slide.height = Integer.parseInt(parser.nextText());
                else if (elementName.equals("url"))
                    slide.url = parser.nextText();
            } else if (eventType == XmlPullParser.END_TAG)
                if (parser.getName().equals("slide"))
                    done = true;
        }
        return new SlideExtension(slide);
    }
}
