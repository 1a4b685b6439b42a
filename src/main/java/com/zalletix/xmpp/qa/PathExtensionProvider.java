/*
 * Reads a path element into a Path wrapped in PathExtension. All attributes are taken before
 * nextText moves the parser to the element's end tag.
 */
package com.zalletix.xmpp.qa;

import android.graphics.Color;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PathExtensionProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        Path path = new Path();
        try {
            // A missing or non-integer stroke-width falls back to 0 and is logged rather than
            // thrown.
            path.strokeWidth = Integer.parseInt(parser.getAttributeValue("", "stroke-width"));
        } catch (Exception e) {
            e.printStackTrace();
            path.strokeWidth = 0;
        }
        try {
            // An absent or unparseable stroke color falls back to red.
            path.color = Color.parseColor(parser.getAttributeValue("", "stroke"));
        } catch (Exception e) {
            e.printStackTrace();
            path.color = Color.RED;
        }
        path.id = parser.getAttributeValue("", "id");
        path.boardId = parser.getAttributeValue("", "page-id");
        path.value = parser.nextText();

        return new PathExtension(path);
    }

}
